/*
 * Screen that edits the network wake-up schedule held by the SmartNetSettings singleton: a
 * start/end time window plus three durations in milliseconds picked from spinners. On every
 * resume, refreshTimeViews copies the stored values into the time pickers, the range label and the
 * spinner selections. The spinner listeners, attached once after the first refresh, map a chosen
 * position to one of the static millisecond constants and store it at once. Tapping the range
 * label opens a dialog holding both time pickers: OK reads them into startTime/endTime, updates
 * the label, sends a refresh broadcast and saves, while Cancel puts the pickers back to the last
 * read values.
 */
package com.lenovo.powercenter.network;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.commonui.BaseActivity;
import com.lenovo.powercenter.util.PowerLog;

public class NetWakeUpActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Millisecond values behind the spinners. delayOption1, duringOption2 and duringOption3 back
     * "during" positions 0–2, delayOption12 through delayOption5 back delay positions 0–4, and
     * lastingOption1–3 back lasting positions 0–2. SmartNetSettings reads three of them as its
     * stored defaults.
     */
    public static int delayOption1 = 0;
    public static int duringOption2 = 0;
    public static int duringOption3 = 0;

    public static int delayOption12 = 0;
    public static int delayOption2 = 0;
    public static int delayOption3 = 0;
    public static int delayOption4 = 0;
    public static int delayOption5 = 0;

    public static int lastingOption1 = 0;
    public static int lastingOption2 = 0;
    public static int lastingOption3 = 0;

    private static boolean testMode = false;

    static {
        // With testMode false this branch runs, giving 60/120/180-minute during values, delays of
        // 5 minutes and then 15 to 45 minutes in 10-minute steps, and 5/15/30-minute lasting
        // values, e.g. 60 * 60 * 1000 = 3,600,000 ms.
        if (!testMode) {
            delayOption1 = 60 * 60 * 1000;
            duringOption2 = 120 * 60 * 1000;
            duringOption3 = 180 * 60 * 1000;
            delayOption12 = 5 * 60 * 1000;
            delayOption2 = 15 * 60 * 1000;
            delayOption3 = 25 * 60 * 1000;
            delayOption4 = 35 * 60 * 1000;
            delayOption5 = 45 * 60 * 1000;
            lastingOption1 = 5 * 60 * 1000;
            lastingOption2 = 15 * 60 * 1000;
            lastingOption3 = 30 * 60 * 1000;
        } else {
            // Second-scale set assigned instead when testMode is true.
            delayOption1 = 3 * 60 * 1000;
            duringOption2 = 16 * 1000;
            duringOption3 = 19 * 1000;
            delayOption12 = 3 * 1000;
            delayOption2 = 6 * 1000;
            delayOption3 = 9 * 1000;
            delayOption4 = 12 * 1000;
            delayOption5 = 15 * 1000;
            lastingOption1 = 1 * 60 * 1000;
            lastingOption2 = 2 * 60 * 1000;
            lastingOption3 = 3 * 60 * 1000;
        }
    }

    private ImageView returnButton;
    /**
     * endTime and startTime hold the last committed window bounds as "H:MM" strings made by
     * readTime; Cancel parses them back into the pickers.
     */
    private String endTime = null;
    private TextView rangeView = null;

    private Spinner duringSpinner = null;
    private Spinner delaySpinner = null;
    private Spinner lastingSpinner = null;

    private String startTime = null;

    private TimePicker endTimePicker = null;
    private TimePicker startTimePicker = null;
    /**
     * Dialog content holding both pickers; it is inflated once in onCreate and reused as the
     * dialog view, so the same picker objects keep their values between openings.
     */
    private View timePickerView = null;

    /**
     * Makes the spinner listeners get attached only on the first onResume, after the spinners
     * already show the stored selections.
     */
    private boolean firstResume = true;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.return_button:
            finish();
            break;
        case R.id.netwakeup_range:
            // Id 1 is the only id onCreateDialog builds itself; Activity.showDialog creates a
            // managed dialog once and reuses it on later calls.
            showDialog(1);
            break;
        }
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        Dialog d;
        switch (id) {
        case 1:
            d = createTimeDialog();
            break;
        default:
            d = super.onCreateDialog(id, args);
            break;
        }
        return d;
    }

    /**
     * Writes both strings through the setters; each setter persists its own key and may reset the
     * wake-up service.
     */
    private void saveSmartSettings() {
        SmartNetSettings.getInstance().setStartTime(startTime);
        SmartNetSettings.getInstance().setEndTime(endTime);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.net_smart_wake);

        returnButton = (ImageView) findViewById(R.id.return_button);

        duringSpinner = (Spinner) findViewById(R.id.spinner_netwakeup_during);
        delaySpinner = (Spinner) findViewById(R.id.spinner_netwakeup_delay);
        lastingSpinner = (Spinner) findViewById(R.id.spinner_netwakeup_lasting);

        String[] ary = getResources().getStringArray(R.array.advancedSetting_lowCapacity_value);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.spinner_display_selected_item, ary);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Each spinner gets its own string array, and the order of entries must match the
        // position-to-constant mapping in the listeners and in duringIndex, delayIndex and
        // lastingIndex.
        String[] netWakeup_during = getResources().getStringArray(R.array.netWakeup_during);
        String[] netWakeup_delay = getResources().getStringArray(R.array.netWakeup_delay);
        String[] netWakeup_lasting = getResources().getStringArray(R.array.netWakeup_lasting);

        ArrayAdapter<String> mNetWakeupDuringAdapter = new ArrayAdapter<String>(this,
                R.layout.spinner_display_selected_item, netWakeup_during);
        ArrayAdapter<String> mNetWakeupDelayAdapter = new ArrayAdapter<String>(this,
                R.layout.spinner_display_selected_item, netWakeup_delay);
        ArrayAdapter<String> mNetWakeupLastingAdapter = new ArrayAdapter<String>(this,
                R.layout.spinner_display_selected_item, netWakeup_lasting);

        mNetWakeupDuringAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mNetWakeupDelayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mNetWakeupLastingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        duringSpinner.setAdapter(mNetWakeupDuringAdapter);
        delaySpinner.setAdapter(mNetWakeupDelayAdapter);
        lastingSpinner.setAdapter(mNetWakeupLastingAdapter);

        rangeView = (TextView) findViewById(R.id.netwakeup_range);

        // Inflated without a parent because it becomes the custom view of the dialog built in
        // createTimeDialog.
        timePickerView = getLayoutInflater().inflate(R.layout.spetime_timepicker, null);
        startTimePicker = (TimePicker) timePickerView.findViewById(R.id.timepicker_starttime);
        endTimePicker = (TimePicker) timePickerView.findViewById(R.id.timepicker_endtime);

        // set 24hour
        startTimePicker.setIs24HourView(true);
        endTimePicker.setIs24HourView(true);

        rangeView.setOnClickListener(this);
        returnButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume so values changed elsewhere are shown. On the first resume it runs
        // before any spinner listener exists, so setting the selections here stores nothing back.
        refreshTimeViews();
        if (firstResume) {
            firstResume = false;
            initDuringListener();
            initDelayListener();
            initLastingListener();
        }
    }

    private void initDuringListener() {
        duringSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
                    long arg3) {
                PowerLog.logDebug("SmartSettingActivity",
                        "setOnItemSelectedListenerForDuring  position = " + position);
                // Falls back to 1000 ms if a position outside 0–2 arrives; position 1, for
                // example, stores duringOption2 = 7,200,000 ms.
                int dur = 1000;

                if (position == 0) {
                    dur = delayOption1;
                } else if (position == 1) {
                    dur = duringOption2;
                } else if (position == 2) {
                    dur = duringOption3;
                }
                setDuringTime(dur);
                // Duration 0 is Toast.LENGTH_SHORT; the raw position is shown on every selection.
                Toast.makeText(NetWakeUpActivity.this,
                        "setOnItemSelectedListenerForDuring  position = " + position, 0).show();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });
    }

    private void setDuringTime(int during) {
        SmartNetSettings.getInstance().setDuringTime(during);
    }

    private void initDelayListener() {
        delaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
                    long arg3) {
                PowerLog.logDebug("SmartSettingActivity",
                        "setOnItemSelectedListenerForDelay  position = " + position);
                // Positions 0–4 map to 5, 15, 25, 35 and 45 minutes in ms; any other position
                // stores the 1000 ms fallback.
                int dur = 1000;

                if (position == 0) {
                    dur = delayOption12;
                } else if (position == 1) {
                    dur = delayOption2;
                } else if (position == 2) {
                    dur = delayOption3;
                } else if (position == 3) {
                    dur = delayOption4;
                } else if (position == 4) {
                    dur = delayOption5;
                }
                setDelayTime(dur);
                Toast.makeText(NetWakeUpActivity.this,
                        "setOnItemSelectedListenerForDelay  position = " + position, 0).show();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });
    }

    private void setDelayTime(int dur) {
        SmartNetSettings.getInstance().setDelayTime(dur);
    }

    private void initLastingListener() {
        lastingSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
                            long arg3) {
                        PowerLog.logDebug("SmartSettingActivity",
                                "setOnItemSelectedListenerForLasting  position = " + position);
                        // Position 2 stores lastingOption3 = 1,800,000 ms; unknown positions store
                        // 1000.
                        int dur = 1000;

                        if (position == 0) {
                            dur = lastingOption1;
                        } else if (position == 1) {
                            dur = lastingOption2;
                        } else if (position == 2) {
                            dur = lastingOption3;
                        }
                        setLastingTime(dur);
                        Toast.makeText(NetWakeUpActivity.this,
                                "setOnItemSelectedListenerForLasting  position = " + position, 0)
                                .show();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }

                });
    }

    private void setLastingTime(int dur) {
        SmartNetSettings.getInstance().setLastingTime(dur);
    }

    /**
     * Pushes the stored window into both pickers and then reads it back with readTime, so
     * startTime and endTime take the picker's "H:MM" form. For example, a start of hour 0, minute
     * 30 becomes "0:30" on the label.
     */
    private void refreshTimeViews() {
        SmartNetSettings.TimeWindow mSmartNetConfig = SmartNetSettings.getInstance()
                .getTimeWindow();
        int startHour = mSmartNetConfig.getStartHour();
        int startMinute = mSmartNetConfig.getStartMinute();
        int endHour = mSmartNetConfig.getEndHour();
        int endMinute = mSmartNetConfig.getEndMinute();

        setTimePicker(startHour, startMinute, startTimePicker);
        setTimePicker(endHour, endMinute, endTimePicker);

        startTime = readTime(startTimePicker);
        endTime = readTime(endTimePicker);
        rangeView.setText(getString(R.string.smart_targetmode_range, startTime, endTime));

        // Stored durations are turned back into spinner positions by exact match against the
        // static constants.
        int during_time = SmartNetSettings.getInstance().getDuringTime();
        int delay_time = SmartNetSettings.getInstance().getDelayTime();
        int lasting_time = SmartNetSettings.getInstance().getLastingTime();
        setDuringSelection(duringIndex(during_time), duringSpinner);
        setDelaySelection(delayIndex(delay_time), delaySpinner);
        setLastingSelection(lastingIndex(lasting_time), lastingSpinner);
    }

    /**
     * Reverse of the during listener's mapping; returns -1 when the stored value equals none of
     * the three constants.
     */
    private int duringIndex(int during_time) {
        int index = -1;
        if (during_time == delayOption1) {
            index = 0;
        } else if (during_time == duringOption2) {
            index = 1;
        } else if (during_time == duringOption3) {
            index = 2;
        }
        return index;
    }

    /**
     * Same reverse lookup for the five delay constants, with -1 for no match.
     */
    private int delayIndex(int delay_time) {
        int index = -1;
        if (delay_time == delayOption12) {
            index = 0;
        } else if (delay_time == delayOption2) {
            index = 1;
        } else if (delay_time == delayOption3) {
            index = 2;
        } else if (delay_time == delayOption4) {
            index = 3;
        } else if (delay_time == delayOption5) {
            index = 4;
        }
        return index;
    }

    /**
     * Same reverse lookup for the three lasting constants, with -1 for no match.
     */
    private int lastingIndex(int lasting_time) {
        int index = -1;
        if (lasting_time == lastingOption1) {
            index = 0;
        } else if (lasting_time == lastingOption2) {
            index = 1;
        } else if (lasting_time == lastingOption3) {
            index = 2;
        }
        return index;
    }

    private void setDuringSelection(int position, final Spinner spinner) {
        // The false argument means no animation; the spinner jumps straight to the position.
        spinner.setSelection(position, false);
    }

    private void setDelaySelection(int position, final Spinner spinner) {
        spinner.setSelection(position, false);
    }

    private void setLastingSelection(int position, final Spinner spinner) {
        spinner.setSelection(position, false);
    }

    private void setTimePicker(int hour, int mimute, TimePicker tp) {
        tp.setCurrentHour(hour);
        tp.setCurrentMinute(mimute);
    }

    /**
     * clearFocus makes the picker commit a value still being typed before it is read. The hour is
     * not padded but the minute is, so hour 7 and minute 5 give "7:05".
     */
    private String readTime(TimePicker tp) {
        tp.clearFocus();
        return tp.getCurrentHour() + ":" + padTwoDigits(tp.getCurrentMinute());
    }

    private String padTwoDigits(int digit) {
        // Left-pads values below 10 with one zero: 5 gives "05", while 30 stays "30".
        return (digit < 10) ? "0" + digit : String.valueOf(digit);
    }

    /**
     * Both buttons share one DialogClickListener, which tells them apart by the which argument.
     */
    private Dialog createTimeDialog() {
        DialogInterface.OnClickListener clickListener = (DialogInterface.OnClickListener) new DialogClickListener();
        Dialog dialog;
        dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.pleaseSettingTime)).setView(timePickerView)
                .setPositiveButton(getString(R.string.ok), clickListener)
                .setNegativeButton(getString(R.string.cancel), clickListener).create();
        return dialog;
    }

    private final class DialogClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                // A length of at least 4 matches the shortest readTime output, such as "0:30", so
                // the split below yields an hour part and a minute part.
                if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)
                        && startTime.length() >= 4 && endTime.length() >= 4) {
                    // These locals shadow the fields, hence the explicit NetWakeUpActivity.this
                    // references. The pickers are reset to the last committed window, dropping any
                    // scrolling the user did before cancelling.
                    String startTime[] = NetWakeUpActivity.this.startTime.split(":");
                    String endTime[] = NetWakeUpActivity.this.endTime.split(":");
                    int old_starttime_hour = Integer.parseInt(startTime[0]);
                    int old_starttime_minute = Integer.parseInt(startTime[1]);
                    int old_endtime_hour = Integer.parseInt(endTime[0]);
                    int old_endtime_minute = Integer.parseInt(endTime[1]);
                    startTimePicker.setCurrentHour(old_starttime_hour);
                    startTimePicker.setCurrentMinute(old_starttime_minute);
                    endTimePicker.setCurrentHour(old_endtime_hour);
                    endTimePicker.setCurrentMinute(old_endtime_minute);
                }
                break;
            case DialogInterface.BUTTON_POSITIVE:
                // Picker values become the committed window only here; until then the fields keep
                // what refreshTimeViews or the last OK read.
                startTime = readTime(startTimePicker);
                endTime = readTime(endTimePicker);
                rangeView.setText(getString(R.string.smart_targetmode_range, startTime,
                        endTime));

                // Broadcasts the SMART_REFRESH_UI action to any registered receiver; the new times
                // are persisted by saveSmartSettings right after.
                Intent i = new Intent("com.lenovo.powercenter.SMART_REFRESH_UI");
                NetWakeUpActivity.this.sendBroadcast(i);
                saveSmartSettings();
                break;
            }
        }
    }

}
