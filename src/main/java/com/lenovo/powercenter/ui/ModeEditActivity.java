/*
 * An activity for editing one power mode's settings, with static helpers that read and save mode
 * settings. onCreate reads the mode id from the intent (4 by default), binds the setting rows and
 * sends every click to onClick. onResume reloads that mode as a ModeInfo from PowerModeDB and
 * refreshes the rows, so edits live only in mModeInfo until confirmed. Confirm writes mModeInfo to
 * the mode_infos table and, when the active mode is 4, reapplies mode 4's config. PowerLPSReaper
 * is told when editing starts, is applied or cancelled, and follows the pause/resume lifecycle.
 */
package com.lenovo.powercenter.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.jarsupport.CommonUtils;
import com.lenovo.powercenter.bean.ModeInfo;
import com.lenovo.powercenter.data.ModeSettings;
import com.lenovo.powercenter.reaper.PowerLPSReaper;
import com.lenovo.powercenter.server.PowerModeDB;
import com.lenovo.powercenter.ui.gadget.CheckBoxPreferenceRight;

import java.util.Map;

public class ModeEditActivity extends Activity implements View.OnClickListener {

    public static final String INTENT_EXTRA_IS_EDIT_NEW_MODE = "isEditNewMode";

    private CheckBoxPreferenceRight mAutoRotatePref = null;

    private CheckBoxPreferenceRight mAutosyncPref = null;

    private CheckBoxPreferenceRight mBluetoothPref = null;

    private String[] mBrightnessArray = null;

    private CheckBoxPreferenceRight mBrightnessPref = null;

    private CheckBoxPreferenceRight mDataPref = null;

    /**
     * Id of the mode being edited; replaced in onCreate by the "modeId" intent extra and used as
     * the database key in onResume.
     */
    private int mModeId = 4;

    /**
     * Working copy of the mode's settings, null until onResume loads it. Each resume reloads it
     * from the database, so edits not yet confirmed are dropped when the activity comes back from
     * a pause.
     */
    private ModeInfo mModeInfo;

    private TextView mModeName = null;

    private Button mNegtivebutton = null;

    private Button mPositiveButton = null;

    private String[] mRingtoneArray = null;

    private CheckBoxPreferenceRight mRingtonePref = null;

    /**
     * Labels for the timeout choices. A stored timeout of n is shown as element n - 1, so stored
     * values start at 1.
     */
    private String[] mTimeoutArray = null;

    private CheckBoxPreferenceRight mTimeoutPref = null;

    private CheckBoxPreferenceRight mVibratorPref = null;

    private CheckBoxPreferenceRight mWifiPref = null;
    
    private ImageView returnBtn = null;

    /**
     * Builds a ModeInfo for mode 4 from the device's current state, as reported by
     * ModeSettings.getCurrentStateMap. A null context throws IllegalArgumentException.
     */
    public static ModeInfo getCurrentModeInfo(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        // The map is copied into a Bundle so that getInt returns 0 for any key the map lacks,
        // rather than failing on a missing entry.
        Bundle customBundle = new Bundle();
        ModeSettings settings = new ModeSettings(context);
        Map<String, Integer> currentMap = settings.getCurrentStateMap();
        for (Map.Entry<String, Integer> currentSet : currentMap.entrySet()) {
            customBundle.putInt(currentSet.getKey(), currentSet.getValue());
        }

        // Bluetooth and autosync are not set here, so they keep whatever ModeInfo's defaults are.
        ModeInfo modeInfo = new ModeInfo();
        modeInfo.setId(4);
        modeInfo.setName(context.getString(2131099735));
        modeInfo.setTimeout(customBundle.getInt("timeout"));
        modeInfo.setWifi(customBundle.getInt("wifi"));
        modeInfo.setVibrator(customBundle.getInt("vibrator"));
        modeInfo.setAutorotate(customBundle.getInt("autorotate"));
        modeInfo.setBrightness(customBundle.getInt("brightness"));
        modeInfo.setData(customBundle.getInt("data"));
        modeInfo.setRingtone(customBundle.getInt("ringtone"));
        return modeInfo;
    }

    /**
     * Writes only the base columns (name, timeout, wifi, vibrator, autorotate, brightness, data,
     * ringtone) to the row whose id is info.getId(). A null argument makes it return without
     * writing.
     */
    public static void saveSettings2DB(Context context, ModeInfo info) {
        if (context == null || info == null) {
            return;
        }
        PowerModeDB db = new PowerModeDB(context);
        int modeId = info.getId();
        ContentValues contentValues = getBaseConifgValues(context,info);
        db.update("mode_infos", modeId, contentValues);
    }

    /**
     * Has ModeSettings update the stored configuration for mode 4; a null context does nothing.
     */
    public static void saveSettings2Preference(Context context) {
        if (context == null) {
            return;
        }
        ModeSettings settings = new ModeSettings(context);
        settings.updateModeConfig(4);
    }

    /**
     * Shared column set for both database writes.
     */
    private static ContentValues getBaseConifgValues(Context context,ModeInfo info){
    	
    	ContentValues contentValues = new ContentValues();
        int modeId = info.getId();
        // The stored name comes from ModeSettings.ModeBaseConfig for the mode id, not from
        // info.getName(), so a name set on the ModeInfo is never written.
        contentValues.put("mode_name",
                ModeSettings.ModeBaseConfig.getModeName(context,modeId));
        contentValues.put("timeout",info.getTimeout());
        contentValues.put("wifi",info.getWifi());
        contentValues.put("vibrator",info.getVibrator());
        contentValues.put("autorotate", info.getAutorotate());
        contentValues.put("brightness", info.getBrightness());
        contentValues.put("data",info.getData());
        contentValues.put("ringtone", info.getRingtone());
        return contentValues;
    }
    
    /**
     * Same as saveSettings2DB but also writes the bluetooth and autosync columns. It has no null
     * checks, so callers must pass a non-null context and info.
     */
    private static void saveEditSettings2DB(Context context, ModeInfo info) {
        PowerModeDB db = new PowerModeDB(context);
        int modeId = info.getId();
        ContentValues contentValues = getBaseConifgValues(context, info);
        contentValues.put("bluetooth", info.getBluetooth());
        contentValues.put("autosync", info.getAutosync());
        db.update("mode_infos", modeId, contentValues);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // WLAN
            case R.id.str_wlan: {
                // The row is flipped first and the stored value is taken from its new checked
                // state, 1 for checked and 0 for unchecked.
                mWifiPref.setChecked(!mWifiPref.isChecked());
                mModeInfo.setWifi(mWifiPref.isChecked() ? 1
                        : 0);
            }
                break;
            // 屏幕超时
            case R.id.str_screen_on_time: {
                DialogInterface.OnClickListener timeout_listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        // Dialog indexes start at 0 but stored timeouts start at 1, so picking the
                        // first item (index 0) stores 1.
                        mModeInfo.setTimeout(index + 1);

                        dialog.dismiss();

                        mTimeoutPref.setStatus(mTimeoutArray[index]);

                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The preselected item is the stored value minus 1. A stored timeout of 3
                // preselects the third label.
                builder.setTitle(getString(2131099742)).setNegativeButton(
                        getString(2131099652), null).setSingleChoiceItems(mTimeoutArray,
                        mModeInfo.getTimeout() - 1, timeout_listener).show();
            }
                break;
            // 屏幕亮度
            case R.id.str_screen_brightness: {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index) {

                        // Brightness is also stored as a 1-based value: index 2 stores 3.
                        mModeInfo.setBrightness(index + 1);

                        dialog.dismiss();

                        mBrightnessPref.setStatus(mBrightnessArray[index]);
                    }
                };

                AlertDialog.Builder screenLightBuilder = new AlertDialog.Builder(this);
                screenLightBuilder
                        .setTitle(getString(2131099741))
                        .setNegativeButton(getString(2131099652), null)
                        .setSingleChoiceItems(mBrightnessArray, mModeInfo.getBrightness() - 1,
                                listener).show();

            }
                break;
            // 自动旋转
            case R.id.str_auto_rotation: {
                // Unlike the WLAN row, this toggle reads the model rather than the view: stored 1
                // unchecks the row and stores 0, and any other value checks it and stores 1.
                mAutoRotatePref.setChecked(!(mModeInfo.getAutorotate() == 1));
                mModeInfo.setAutorotate(mModeInfo.getAutorotate() == 1 ? 0
                        : 1);
            }
                break;
            // 铃声
            case R.id.str_ringtown: {

                DialogInterface.OnClickListener ringtonelistener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ringtone is stored 0-based as the chosen index itself, and is shown
                        // through the same index.
                        mModeInfo.setRingtone(which);
                        dialog.dismiss();
                        mRingtonePref.setStatus(mRingtoneArray[which]);
                    }
                };

                AlertDialog.Builder ringtoneBuilder = new AlertDialog.Builder(this);
                ringtoneBuilder
                        .setTitle(getString(2131099835))
                        .setNegativeButton(getString(2131099652), null)
                        .setSingleChoiceItems(mRingtoneArray, mModeInfo.getRingtone(),
                                ringtonelistener).show();

            }
                break;

            // 移动网络
            case R.id.str_mobile_network: {
                // A stored data value of 2 counts as on for the toggle: the row becomes unchecked
                // and 0 is stored.
                mDataPref.setChecked(!(mModeInfo.getData() == 1));
                mModeInfo.setData(mModeInfo.getData() == 1 ? 0
                        : 1);
            }
                break;

            // 震动
            case R.id.str_vibratemode: {
                mVibratorPref.setChecked(!mVibratorPref.isChecked());
                mModeInfo
                        .setVibrator(mVibratorPref.isChecked() ? 1
                                : 0);
            }
                break;

            // 确认
            case R.id.btn_positive:{
            	// Confirm tells the reaper to apply the custom mode, saves every column including
            	// bluetooth and autosync, and then closes the screen.
            	PowerLPSReaper.getInstance().applyCustomizeMode();
                saveEditSettings2DB(this, mModeInfo);
                ModeSettings settings = new ModeSettings(this);
                int modeid = settings.getCurrentMode();
                // The config refresh depends on the active mode, not on mModeId, so it runs for
                // any edited mode while mode 4 is active.
                if(modeid == 4){
                	ModeEditActivity.saveSettings2Preference(this);
                }
                finish();
            }
             break;
            // 取消
            case R.id.btn_negative: {
            	// Cancel informs the reaper and closes without writing, so all changes held in
            	// mModeInfo are lost.
            	PowerLPSReaper.getInstance().cancelCustomizeMode();
                finish();
            }
             break;
            // 自动同步
            case R.id.str_autosync: {
                mAutosyncPref.setChecked(!(mModeInfo.getAutosync() == 1));
                mModeInfo.setAutosync(mModeInfo.getAutosync() == 1 ? 0
                        : 1);
            }
                break;
            // 蓝牙
            case R.id.str_bluetooth: {
                mBluetoothPref.setChecked(!(mModeInfo.getBluetooth() == 1));
                mModeInfo
                        .setBluetooth(mModeInfo.getBluetooth() == 1 ? 0
                                : 1);
            }
                break;
                
            case R.id.iv_return:{
            	// The return icon only closes the screen. It neither saves nor makes any reaper
            	// call.
            	finish();
            }
             break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(2130903111);

        // A missing "modeId" extra falls back to mode 4.
        mModeId = getIntent().getIntExtra("modeId", 4);

        initView();
        // The reaper is told that editing has begun only after the rows are bound.
        PowerLPSReaper.getInstance().modifyCustomizeMode();
    }

    private void initView() {
        mWifiPref = (CheckBoxPreferenceRight) findViewById(R.id.str_wlan);
        String wlanString = getString(2131099752);
        // Both the WLAN summary and title pass through CommonUtils.getWIFIEnable before display.
        wlanString = CommonUtils.getWIFIEnable(wlanString);
        mWifiPref.setSummary(wlanString);
        String wlanTitle = getString(2131099670);
        wlanTitle = CommonUtils.getWIFIEnable(wlanTitle);
        mWifiPref.setTitle(wlanTitle);

        mTimeoutPref = (CheckBoxPreferenceRight) findViewById(R.id.str_screen_on_time);
        mBrightnessPref = (CheckBoxPreferenceRight) findViewById(R.id.str_screen_brightness);
        mRingtonePref = (CheckBoxPreferenceRight) findViewById(R.id.str_ringtown);
        mVibratorPref = (CheckBoxPreferenceRight) findViewById(R.id.str_vibratemode);
        mAutoRotatePref = (CheckBoxPreferenceRight) findViewById(R.id.str_auto_rotation);
        mDataPref = (CheckBoxPreferenceRight) findViewById(R.id.str_mobile_network);
        mAutosyncPref = (CheckBoxPreferenceRight) findViewById(R.id.str_autosync);
        mBluetoothPref = (CheckBoxPreferenceRight) findViewById(R.id.str_bluetooth);
        
        mPositiveButton = (Button) findViewById(R.id.btn_positive);
        mNegtivebutton = (Button) findViewById(R.id.btn_negative);
        
        mModeName = (TextView) findViewById(R.id.str_mode_name);

        // The timeout and brightness label arrays must hold at least as many entries as the
        // largest stored value of each setting, because updatePrefState indexes them with value -
        // 1.
        mTimeoutArray = getResources().getStringArray(2131165184);
        mBrightnessArray = getResources().getStringArray(2131165185);

        mRingtoneArray = getResources().getStringArray(R.array.ringtone_modes);
        
        returnBtn = (ImageView)findViewById(R.id.iv_return);
        
        // Every row and button shares this activity as listener; onClick tells them apart by view
        // id.
        returnBtn.setOnClickListener(this);
        mWifiPref.setOnClickListener(this);
        mTimeoutPref.setOnClickListener(this);
        mBrightnessPref.setOnClickListener(this);
        mRingtonePref.setOnClickListener(this);
        mVibratorPref.setOnClickListener(this);
        mAutoRotatePref.setOnClickListener(this);
        mDataPref.setOnClickListener(this);
        mPositiveButton.setOnClickListener(this);
        mNegtivebutton.setOnClickListener(this);
        mAutosyncPref.setOnClickListener(this);
        mBluetoothPref.setOnClickListener(this);

    }

    /**
     * Copies a ModeInfo into the rows. A null modeInfo leaves them unchanged.
     */
    private void updatePrefState(ModeInfo modeInfo) {
        if (modeInfo != null) {
            // A stored timeout or brightness of 0 would give index -1, so these values must be at
            // least 1. Ringtone is used as a 0-based index.
            mTimeoutPref.setStatus(mTimeoutArray[modeInfo.getTimeout() - 1]);
            mBrightnessPref.setStatus(mBrightnessArray[modeInfo.getBrightness() - 1]);
            mRingtonePref.setStatus(mRingtoneArray[modeInfo.getRingtone()]);
            mWifiPref.setChecked(modeInfo.getWifi() == 1);
            mVibratorPref.setChecked(modeInfo.getVibrator() == 1);
            mAutoRotatePref.setChecked(modeInfo.getAutorotate() == 1);
            // Data is shown as on for any value of 1 or more, while every other toggle needs
            // exactly 1.
            mDataPref.setChecked(modeInfo.getData() >= 1);
            mAutosyncPref.setChecked(modeInfo.getAutosync() == 1);
            mBluetoothPref.setChecked(modeInfo.getBluetooth() == 1);

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause and resume are forwarded to the reaper along with this activity.
        PowerLPSReaper.getInstance().onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PowerLPSReaper.getInstance().onResume(this);
        PowerModeDB db = new PowerModeDB(this);
        // A fresh database read on each resume. If no row has this id, mModeInfo becomes null and
        // the name and rows are not refreshed.
        mModeInfo = db.findById(mModeId);

        if (mModeInfo != null) {
            // The title is looked up by mode id through ModeBaseConfig, the same source used when
            // saving the name.
            mModeName.setText(ModeSettings.ModeBaseConfig.getModeName(this, mModeInfo
                    .getId()));
            updatePrefState(mModeInfo);
        }

    }
}
