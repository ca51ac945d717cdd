/*
 * Shows whether the two recalibration conditions hold, a battery level below 15% and charging, and
 * lets the user start a check. onResume starts BatteryRecalibrateService and registers a receiver
 * for battery changes and for the service's status broadcast; onPause unregisters it. The receiver
 * stores the level and charging state in static fields and posts messages to mHandler, which
 * refreshes the indicators and the button text on the main thread. A confirmed start sets the
 * check flag in the preference file shared with the service, and the service later uses that flag
 * to decide whether to report success or an error.
 */
package com.lenovo.powercenter.battery.status;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.powercenter.reaper.PowerLPSReaper;

public class BatteryStatusActivity extends BatteryActivity {

    
    private TextView whatisit;
    private TextView r1, r2;
    private Button go_btn;
    private ImageView i1 , i2 ;
    private LinearLayout second_title;
    private ImageView backbtn_layout;
    private Context mContext;
    
    
    /**
     * Static, so the values survive a new activity instance. They start at 100 and false until the
     * first battery broadcast, so the "below 15" test fails until real data arrives.
     */
    private static int finallevel = 100 ;
    private static boolean bCharging = false;
    
    
    /**
     * Created on the main thread with the activity, so messages run there. A message with what 0
     * refreshes the indicators from battery data; what 1 carries the service's status value in
     * arg1.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {
                
                case 0:
                    if (r1 != null && r2 != null) {
                        updateView(r1, r2);
                    }
                    break;
                case 1:
                    updateBatteryCalistatus(msg.arg1);
                    break;

                default:
                    break;
            }

        }

    };
    
    private BatteryInfoReceiver mBatteryInfoReceiver = new BatteryInfoReceiver();
    
    /**
     * Sets only what, which is enough for case 0 of mHandler.
     */
    private void sendmsg(int msg) {
        Message m = new Message();
        m.what = msg;
        mHandler.sendMessage(m);
    }
    
    
    /**
     * i1/r1 turn active when the level is below 15 and i2/r2 when charging. The method then
     * re-reads the system setting, so the status-based text from updateBatteryCalistatus wins over
     * the text set here.
     */
    private void updateView(TextView r1, TextView r2) {

        if (finallevel < 15) {
            i1.setImageResource(R.drawable.select);
            r1.setFocusable(true);  
            r1.setClickable(true);  
            r1.setActivated(true);  
        } else {
            i1.setImageResource(R.drawable.unselect);
            r1.setClickable(false);  
            r1.setFocusable(false);  
            r1.setActivated(false);  
        }

        if (bCharging) {
            i2.setImageResource(R.drawable.select_charging);
            r2.setFocusable(true);  
            r2.setClickable(true);  
            r2.setActivated(true);  
        } else {
            i2.setImageResource(R.drawable.unselect_charging);
            r2.setFocusable(false);  
            r2.setClickable(false);  
            r2.setActivated(false);
        }
        
        // force opration
        if (finallevel < 15 && bCharging) {
            go_btn.setText(R.string.battery_recalibrate_type_no);
        } else {
            go_btn.setText(R.string.battery_recalibrate_type_no);
        }
        
        int BatteryCalistatus = Settings.System.getInt(mContext.getContentResolver(),
                "BatteryCalistatus", -1);

        updateBatteryCalistatus(BatteryCalistatus);

    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.battery_status);
        mContext = this;
        initView();
        initListener();
        
    }

    /**
     * One listener serves every clickable view and dispatches by comparing object identity.
     */
    private void initListener() {
        View.OnClickListener vo = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v == whatisit) {
                    // 点击问号按钮
                    Dialog dialog = new AlertDialog.Builder(BatteryStatusActivity.this)
                            .setTitle(R.string.battery_recalibrate_option)
                            .setMessage(R.string.battery_recalibrate_option_message)
                            .setPositiveButton(R.string.btn_determine,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                    
                                        }
                                    }).create();
                    dialog.show();

                } else if (v == second_title) {
                    Dialog dialog = new AlertDialog.Builder(BatteryStatusActivity.this)
                            .setTitle(R.string.battery_recalibrate_option)
                            .setMessage(R.string.battery_recalibrate_option_message)
                            .setPositiveButton(R.string.btn_determine,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                    
                                        }
                                    }).create();
                    dialog.show();
                } else if (v == r1 || v == r2) {
                    // 点击val按钮

                } else if (v == backbtn_layout) {
                    finish();
                } else if (v == go_btn){
                    // Runs on every tap, before the canClick test; only the dialog is throttled.
                    PowerLPSReaper.getInstance().batteryrecalibrate();
                    if(canClick){
                        canClick = false;
                        onClickForStartcheck();
                        // msHander sets canClick back to true after 400 ms, so a second tap 200 ms
                        // after the first shows no second dialog.
                        msHander.sendEmptyMessageDelayed(0, 400);
                    }
                }

            }
        };

        whatisit.setOnClickListener(vo);
        r1.setOnClickListener(vo);
        second_title.setOnClickListener(vo);
        second_title.setActivated(true);
        
        r2.setOnClickListener(vo);
        backbtn_layout.setOnClickListener(vo);
        go_btn.setOnClickListener(vo);
    }

    private void initView() {
        whatisit = (TextView) findViewById(R.id.whatisit);
        r1 = (TextView) findViewById(R.id.r1);
        i1 = (ImageView) findViewById(R.id.i1);
        second_title = (LinearLayout) findViewById(R.id.second_title);
        r2 = (TextView) findViewById(R.id.r2);
        i2 = (ImageView) findViewById(R.id.i2);
        backbtn_layout = (ImageView) findViewById(R.id.backbtn_layout);
        go_btn = (Button) findViewById(R.id.go_btn);

    }

    
    @Override
    protected void onResume() {
        super.onResume();
        // Repeat startService calls do not recreate a service that is already running, so its
        // onCreate and observer registration happen once.
        Intent battery = new Intent(this, BatteryRecalibrateService.class);
        startService(battery);
        refreshData();
    }

    /**
     * Each registration here is matched by the unregister in onPause. Because
     * ACTION_BATTERY_CHANGED is sticky, registering delivers the latest battery state at once,
     * which fills finallevel and bCharging.
     */
    private void refreshData() {
        IntentFilter filter = new IntentFilter(); 
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction("action.battery.recalibrate.status.changed");
        registerReceiver(mBatteryInfoReceiver, filter);
        
        int BatteryCalistatus = Settings.System.getInt(mContext.getContentResolver(),
                "BatteryCalistatus", -1);

        updateBatteryCalistatus(BatteryCalistatus);
        
    }
    
    
    /**
     * Changes only the button text: 0 goes through refreshBatteryCheckUI(false); 1 shows the
     * checking text with the level if the check flag is set; 2 restores the default text.
     * Out-of-range values, including -1 from a missing setting or extra, change nothing.
     */
    private void updateBatteryCalistatus(int value) {
        if (value > 2 || value < 0) {
            return;
        }
          
        Log.e("test", "updateBatteryCalistatus,value:" + value);
        if (value == 0) {
            refreshBatteryCheckUI(false);
        }else if (value == 1) {
            boolean bcheck = loadBatteryCheck();
          Log.e("test", "updateBatteryCalistatus,value:" + bcheck);
            if (bcheck) {
                String msg = getResources().getString(R.string.checking) + finallevel + "%";
                go_btn.setText(msg);
            }else {
                go_btn.setText(R.string.battery_recalibrate_type_no);
            }
            
        }else if (value == 2) {
            go_btn.setText(R.string.battery_recalibrate_type_no);
        }
    }


    final class BatteryInfoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("BatteryInfoReceiver", "onReceive action:" + intent.getAction());
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                // Integer percent: level 45 with scale 50 gives 90, and level 7 with scale 50
                // gives 14, because the division truncates.
                finallevel = level * 100 / scale; // display percent
                int useStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                        BatteryManager.BATTERY_STATUS_UNKNOWN);

                // Only the charging status counts; full, discharging or unknown all set bCharging
                // to false.
                if (useStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
                    bCharging = true;
                } else {
                    bCharging = false;
                }
                sendmsg(0);
            }else if ("action.battery.recalibrate.status.changed".equals(action)) {
                int status = intent.getIntExtra("key.battery.cali", -1);
                if (mHandler != null) {
                    // Passed through the handler with the status in arg1, so the button text
                    // changes on the main thread.
                    mHandler.sendMessage(mHandler.obtainMessage(1, status, 0));
                }
            }
        }
    }
    
    
    /**
     * Confirming a start sets the check flag that the service reads on the next status change,
     * then shows the checking text.
     */
    private DialogInterface.OnClickListener OkListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            saveBatteryCheck(true);
            refreshBatteryCheckUI(true);
        }
    };
    
    
    /**
     * Chooses the dialog from level and charging: level 40 and not charging gives the normal tip,
     * 40 and charging the level tip, 10 and not charging the charging tip, and 10 and charging the
     * start prompt. Only the last offers a confirmation.
     */
    private void onClickForStartcheck() {
        boolean bChecking = loadBatteryCheck();

        Log.e("onclick", "battery low enough" + finallevel);

        Log.e("onclick", "battery charging" + bCharging);
        
        // When a check is already flagged and the device is charging, only a toast appears and no
        // dialog.
        if (bChecking && bCharging) {
            String message = getResources().getString(R.string.checking);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        } else {
            String message ;
            boolean bcontinueCheck = false;
            if (finallevel >= 15 && !bCharging) {
                message = getResources().getString(R.string.recalibrate_alerttip_normal);
            } else if (finallevel >= 15) {
                message = getResources().getString(R.string.recalibrate_alerttip_bylevel);
            } else if (!bCharging) {
                message = getResources().getString(R.string.recalibrate_alerttip_bycharging);
            } else {
                // level low enough and charging: recalibration may start
                message = getResources().getString(R.string.recalibrate_alerttip_start);
                bcontinueCheck = true;
                int BatteryCalistatus = Settings.System.getInt(mContext.getContentResolver(),
                        "BatteryCalistatus", -1);
                // Records the current setting as the service's "previous" value, so a later change
                // is compared against it; for example, a stored 1 followed by a change to 2 while
                // flagged brings the success notification.
                saveBatteryCalistatus(BatteryCalistatus);
            }
            showDialogForStartcheck(message, bcontinueCheck);
        }
    }
    
    private void showDialogForStartcheck(String message, boolean bcontinueCheck) {
        
        // Without the start case, the dialog has only OK and cannot be cancelled; with it, OK runs
        // OkListener and Cancel leaves the check flag as it was.
        if (!bcontinueCheck) {
            AlertDialog dialog = new AlertDialog.Builder(BatteryStatusActivity.this)
                    .setView(null).setMessage(message)
                    .setTitle(getResources().getString(R.string.battery_recalibrate_type_no))
                    .setPositiveButton(getResources().getString(R.string.partialability_label_ok),
                            null).setCancelable(false).create();
            dialog.show();
        }else {
            AlertDialog dialog = new AlertDialog.Builder(BatteryStatusActivity.this)
                    .setView(null).setMessage(message)
                    .setTitle(getResources().getString(R.string.battery_recalibrate_type_no))
                    .setPositiveButton(getResources().getString(R.string.partialability_label_ok), OkListener)
                    .setNegativeButton(getResources().getString(R.string.partialability_label_cancel), null)
                    .create();
            dialog.show();
        }
    }
    
    
    /**
     * Writes the same file and key as the service, so the two components share this value.
     */
    private void saveBatteryCalistatus(int value) {
        Log.i("BatteryStatusActivity", "saveBatteryCalistatus value = " + value);
        new SharedPreferenceManager(this, "system_battery_calistatus").saveIntValue("key_battery_calistatus", value);
    }

    
    private boolean loadBatteryCheck() {
        return new SharedPreferenceManager(this, "system_battery_calistatus").loadBooleanValue("key_battery_app_check", false);
    }

    /**
     * Same key the service clears after reporting an error or success.
     */
    private void saveBatteryCheck(boolean value) {
        new SharedPreferenceManager(this, "system_battery_calistatus").saveBooleanValue("key_battery_app_check", value);
    
    }
    
    /**
     * For true, the text is the checking string followed by the level, for example the checking
     * string plus "10%" at level 10.
     */
    private void refreshBatteryCheckUI(boolean batterycheck) {
        if (batterycheck) {
            String msg = getResources().getString(R.string.checking) + finallevel + "%";
            go_btn.setText(msg);
        }else {
            if (finallevel < 15 && bCharging) {
                go_btn.setText(R.string.battery_recalibrate_type_no);
            } else {
                go_btn.setText(R.string.battery_recalibrate_type_no);
            }
        }
        
    }
    
    

    @Override
    protected void onPause() {
        super.onPause();
        // Matches the registration in refreshData, which runs on every onResume.
        unregisterReceiver(mBatteryInfoReceiver);
    }
    
    
    private Boolean canClick = true;
    
    /**
     * Any message re-enables the go button; it receives only the delayed message posted after a
     * tap.
     */
    private Handler msHander = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            canClick = true;
        };
    };

    
}
