package com.lenovo.powercenter.ui.phone.newer;

import android.os.Bundle;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.commonui.BaseActivity;

/**
 * ClassName: ModeChoosingActivity
 * Description: UI for user to choose smart mode or common mode
 * Reason: choose mode
 */
public class ModeChoosingActivity extends BaseActivity {

    /**
     * Only sets the mode_choosen layout. No views are looked up or wired here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mode_choosen);
    }
}
