/*
 * Minimal activity that only sets its content view to the testerlayout layout in onCreate; it
 * defines no other behaviour of its own.
 */
package com.lenovo.powercenter.ui.phone.newer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TimePicker;

import com.lenovo.powercenter.R;

public class TesterActivity extends Activity
{
    static final int TIME_DIALOG_ID = 0;
    static final int DATE_DIALOG_ID = 1;
    int yr,month,day,hour, minute;
    TimePicker timePicker,datePicker;
   
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.testerlayout);
    }
}
