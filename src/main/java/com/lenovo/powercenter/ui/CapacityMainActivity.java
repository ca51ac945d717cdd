/*
 * Hosts the main capacity screen with no title bar and the one-key button hidden, and forwards
 * pause and resume to the PowerLPSReaper singleton. On the first resume of each instance it checks
 * for an upgrade, but only if the intro-learned flag is set and no update is already running.
 */
package com.lenovo.powercenter.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.commonui.BaseActivity;
import com.lenovo.powercenter.reaper.PowerLPSReaper;
import com.lenovo.powercenter.upgrade.UpgradeManager;

public class CapacityMainActivity extends BaseActivity {


    private boolean isWorkedOnce = false;
    private Button mOneKeyExam = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_capacity_main);
        mOneKeyExam = (Button) findViewById(R.id.oneKey_exam);
        mOneKeyExam.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        PowerLPSReaper.getInstance().onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        PowerLPSReaper.getInstance().onResume(this);
        showUpgradeIfNeeded();
    }

    private void showUpgradeIfNeeded() {
        // The flag is per instance, so later resumes skip the check while a recreated activity
        // checks again.
        if (!isWorkedOnce) {
            isWorkedOnce = true;
            SharedPreferences pref = getSharedPreferences("smartPrefs", Context.MODE_PRIVATE);
            // Defaults to false, so no update check starts until the flag is stored. isWorkedOnce
            // is already set by then, so a later resume does not retry even after the flag becomes
            // true.
            boolean isShown = pref.getBoolean("isCompletelyLearnedIntro", false);
            if (isShown && !UpgradeManager.isUpdateStarted()) {
                UpgradeManager.checkUpdate(this, 0);
            }
        }
    }
}
