/*
 * Shows eight shortcut toggles (wifi, data, brightness, timeout, rotation, bluetooth, CPU mode and
 * vibration) and moves each stored value to its next value on tap. A tap reads the current value
 * from ModeSettings, writes the next one, then calls the matching show method. That method maps
 * the value to an icon and a label colour. Wifi is drawn from the cached wifi_status flag, which a
 * broadcast updates. Bluetooth is drawn from the bluetooth field and redrawn through a Handler
 * when the adapter broadcasts a state change. onCreate must create ModeSettings and bind the views
 * before onResume redraws everything.
 */
package com.lenovo.powercenter.widget;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.data.ModeSettings;
import com.lenovo.powercenter.utils.PowerLog;
import com.lenovo.powercenter.settings.Utility;

/**
 * 系统设置
 */
 
public class WidgetMoreActivity extends Activity {
    /**
     * Store that every shortcut reads and writes; created in onCreate before initValue reads from
     * it.
     */
    private ModeSettings mModeSetting;
    private LinearLayout wifiLayout;
    private LinearLayout dataLayout;
    private LinearLayout brightnessLayout;
    private LinearLayout timeoutLayout;
    private LinearLayout rotateLayout;
    private LinearLayout bluetoothLayout;
    private LinearLayout cpuLayout;
    private LinearLayout vibrationLayout;
    private ImageView wifiImage;
    private ImageView dataImage;
    private ImageView brightnessImage;
    private ImageView timeoutImage;
    private ImageView rotateImage;
    private ImageView bluetoothImage;
    private ImageView cpuImage;
    private ImageView vibrationImage;

    private TextView wifiText;
    private TextView dataText;
    private TextView brightnessText;
    private TextView timeoutText;
    private TextView rotateText;
    private TextView bluetoothText;
    private TextView cpuText;
    private TextView vibrationText;


    /**
     * Created in onCreate with no looper argument, so it is bound to the main thread and the
     * bluetooth redraws posted to it touch views there.
     */
    private WidgetShortcutUpdateHandler mHandler;
    /**
     * Wifi state as shown: seeded from WifiManager in initValue and replaced by the extra of each
     * wifi update broadcast; the wifi tap branch writes ModeSettings but does not change this
     * flag.
     */
    private boolean wifi_status ;
    /**
     * Non-null exactly while registered: onResume registers it once, and onDestroy unregisters it
     * and clears the field.
     */
    private WidgetShortcutBroadcastReceiver receiver;
    /**
     * Last bluetooth value read from or written to ModeSettings; onResume and the handler draw
     * from this field rather than re-reading the store.
     */
    int bluetooth;
    /**
     * One listener shared by all eight layouts, dispatching on the clicked view id.
     */
    private final View.OnClickListener widgetShortcutClickListener =
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.wifi_layout:
                        // Read, convert, write, then redraw; the next value is whatever
                        // Utility.convertState returns for the current one. Data, rotation and
                        // vibration follow the same pattern.
                        int wifiCur = mModeSetting.getState("wifi");
                        int wifi = Utility.convertState(wifiCur);
                        mModeSetting.setState("wifi", wifi);
                        showWidgetShortcutWifi();
                        break;
                    case R.id.data_layout:
                        int dataCur = mModeSetting.getState("data");
                        int data = Utility.convertState(dataCur);
                        mModeSetting.setState("data", data);
                        showWidgetShortcutData();
                        break;
                    case R.id.brightness_layout:
                        int brightnessCur = mModeSetting.getState("brightness");
                        int brightness = 0;
                        // Values below 5, including 0, step up by one, and 5 wraps to 1, so 3
                        // writes 4 and 5 writes 1; a stored value above 5 writes 0.
                        if (brightnessCur < 5) {
                            brightness = brightnessCur + 1;
                        } else if (brightnessCur == 5) {
                            brightness = 1;
                        }
                        mModeSetting.setState("brightness", brightness);
                        showWidgetShortcutBrightness();
                        break;
                    case R.id.timeout_layout:
                        int timeout = 0;
                        int timeoutCur = mModeSetting.getState("timeout");
                        // Same cycle over 1 to 4: 2 writes 3, 4 wraps to 1, 0 steps to 1, and
                        // anything above 4 writes 0.
                        if(timeoutCur < 4){
                            timeout = timeoutCur + 1;
                        }else if(timeoutCur == 4){
                            timeout = 1;
                        }                        
                        mModeSetting.setState("timeout", timeout);
                        showWidgetShortcutTimeout();
                        break;
                    case R.id.rotate_layout:
                        int rotateCur = mModeSetting.getState("autorotate");
                        int rotate = Utility.convertState(rotateCur);
                        mModeSetting.setState("autorotate", rotate);
                        showWidgetShortcutRotate();
                        break;
                    case R.id.bluetooth_layout:
                        int bluetoothCur = mModeSetting.getState("bluetooth");
                        // Kept in the field as well, so a later onResume or bluetooth broadcast
                        // redraws with the value chosen here.
                        bluetooth = Utility.convertState(bluetoothCur);
                        mModeSetting.setState("bluetooth", bluetooth);
                        PowerLog.d("ddd","bluetoothCur  = "+bluetoothCur+" bluetooth = "+bluetooth+
                                "  mModeSetting.getState(ModeBaseConfig.BLUETOOTH) = "+mModeSetting.getState("bluetooth"));
                        showWidgetShortcutBluetooth(bluetooth);
                        break;
                    case R.id.cpu_layout:
                        boolean isSwitchOn = mModeSetting.getCpuFMSwitch();
                        // The getter returns a boolean but the setter takes an int: a switch that
                        // is on writes 0, and one that is off writes 1.
                        mModeSetting.setCpuFMSwitch( isSwitchOn ? 0 : 1 );
                        showWidgetShortcutCpu();
                        break;
                    case R.id.vibration_layout:
                        int vibratorCur = mModeSetting.getState("vibrator");
                        int vibrator = Utility.convertState(vibratorCur);
                        mModeSetting.setState("vibrator", vibrator);
                        showWidgetShortcutVibrator();
                        break;
                    default: 
                         break;
                }
            }

        };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PowerLog.d("ddd","widgetMoreActivity onCreate");
        setContentView(R.layout.widget_more_shortcut);
        // The store must exist before initValue reads the bluetooth value from it.
        mModeSetting = new ModeSettings(this);
        mHandler = new WidgetShortcutUpdateHandler();
        initValue();
        // Binds the views that every show and drawable method dereferences, so it has to run
        // before onResume's first redraw.
        initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guarded so destruction works even if no receiver was registered; clearing the field
        // keeps a second call from unregistering again.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        PowerLog.d("ddd","widgetMoreActivity onResume");
        // Registers only when no receiver is held; later resumes reuse it, since unregistering
        // happens only in onDestroy.
        if(null == receiver){
            receiver = new WidgetShortcutBroadcastReceiver();
            registerReceiver(receiver, createFilter());
        }
        // Redraws all eight shortcuts so that changes made while the activity was hidden appear;
        // bluetooth uses the cached field, not a fresh read.
        showWidgetShortcutWifi();
        showWidgetShortcutData();
        showWidgetShortcutBrightness();
        showWidgetShortcutRotate();
        showWidgetShortcutBluetooth(bluetooth);
        showWidgetShortcutCpu();
        showWidgetShortcutTimeout();
        showWidgetShortcutVibrator();
    }

    //广播过滤器
    private IntentFilter createFilter() {
        IntentFilter filter = new IntentFilter();
        // Custom action carrying a boolean wifi_state extra, plus the platform's bluetooth adapter
        // state change.
        filter.addAction("com.lenovo.powercenter.UPDATE_WIFI_STATE");
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }
    
    /**
     * Also sets the bluetooth label colour as a side effect. 1 gives the on icon and on colour,
     * and 0 gives the off icon and off colour; any other value gets the off icon and leaves the
     * colour as it was.
     */
    private int getBluetoothDrawable(int bluetooth ) {
    	int drawable = R.drawable.icon_bluetooth_off;
        if (bluetooth == 1) {
        	PowerLog.d("ddd","bluetooth is on status = "+bluetooth);
            bluetoothText.setTextColor(getResources().getColor(R.color.shortcut_text_on_color));
            drawable = R.drawable.icon_bluetooth_on;
        } else if (bluetooth == 0) {
        	PowerLog.d("ddd","bluetooth is off status = "+bluetooth);
            bluetoothText.setTextColor(getResources().getColor(R.color.shortcut_text_off_color));
        }
        return drawable;
    }
    
    /**
     * Levels 1 to 5 each set the label colour: 1 keeps the auto icon with the off colour, and 2 to
     * 5 each pick their own icon with the on colour. Other values, such as 0, return the auto icon
     * and leave the colour unchanged.
     */
    private int getBrightnessDrawable(int brightness) {
    	int drawable = R.drawable.icon_screen_auto;
        if (brightness == 1) {
            brightnessText.setTextColor(getResources().getColor(R.color.shortcut_text_off_color));
        } else if(brightness == 2) {
            brightnessText.setTextColor(getResources().getColor(R.color.shortcut_text_on_color));
            drawable = R.drawable.icon_screen_lowest;
        } else if(brightness == 3) {
            brightnessText.setTextColor(getResources().getColor(R.color.shortcut_text_on_color));
            drawable = R.drawable.icon_screen_low;
        } else if(brightness == 4) {
            brightnessText.setTextColor(getResources().getColor(R.color.shortcut_text_on_color));
            drawable = R.drawable.icon_screen_higest;
        } else if(brightness == 5) {
            brightnessText.setTextColor(getResources().getColor(R.color.shortcut_text_on_color));
            drawable = R.drawable.icon_screen_high;
        }
        return drawable;
    }
    
   /**
    * Same shape as the bluetooth mapping: 1 is on and 0 is off, and other values get the off icon
    * with no colour change.
    */
   private int getRotateDrawable(int rotate) {
	   int drawable = R.drawable.icon_rotate_off;
       if (rotate == 1) {
           rotateText.setTextColor(getResources().getColor(R.color.shortcut_text_on_color));
           drawable = R.drawable.icon_rotate_on;
       } else if(rotate == 0) {
           rotateText.setTextColor(getResources().getColor(R.color.shortcut_text_off_color));
       }
       return drawable;
    }
   
   private int getTimeoutDrawable(int timeout) {
	   int drawable = R.drawable.icon_screen_time_10;
	   // Every timeout value uses the on colour and only the icon varies; 1 and any unmatched
	   // value both give the first icon.
	   timeoutText.setTextColor(getResources().getColor(R.color.shortcut_text_on_color));
       if (timeout == 1) {
    	   drawable  = R.drawable.icon_screen_time_10;
       } else if(timeout == 2) {
    	   drawable = R.drawable.icon_screen_time_2;
       } else if(timeout == 3) {
    	   drawable = R.drawable.icon_screen_time_1;
       } else if(timeout == 4) {
    	   drawable = R.drawable.icon_screen_time_30;
       }
       return drawable;
    }
    
    private void initValue() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Read once at creation; after that, only the wifi update broadcast changes wifi_status.
        wifi_status = wifiManager.isWifiEnabled();
        // Seeds the field that onResume passes to showWidgetShortcutBluetooth.
        bluetooth = mModeSetting.getState("bluetooth");
        PowerLog.d("ddd","in initValue bluetooth = "+bluetooth);
    }

    private void initView() {
        wifiLayout = (LinearLayout) findViewById(R.id.wifi_layout);
        wifiImage = (ImageView) findViewById(R.id.wifi_image);
        wifiText = (TextView) findViewById(R.id.wifi_text);
        dataLayout = (LinearLayout) findViewById(R.id.data_layout);
        dataImage = (ImageView) findViewById(R.id.data_image);
        dataText = (TextView) findViewById(R.id.data_text);
        brightnessLayout = (LinearLayout) findViewById(R.id.brightness_layout);
        brightnessImage = (ImageView) findViewById(R.id.brightness_image);        
        brightnessText = (TextView) findViewById(R.id.brightness_text);
        rotateLayout = (LinearLayout) findViewById(R.id.rotate_layout);
        rotateImage = (ImageView) findViewById(R.id.rotate_image);
        rotateText = (TextView) findViewById(R.id.rotate_text);
        bluetoothLayout = (LinearLayout) findViewById(R.id.bluetooth_layout);
        bluetoothImage = (ImageView) findViewById(R.id.bluetooth_image);
        bluetoothText = (TextView) findViewById(R.id.bluetooth_text);
        cpuLayout = (LinearLayout) findViewById(R.id.cpu_layout);        
        cpuImage = (ImageView) findViewById(R.id.cpu_image);        
        cpuText = (TextView) findViewById(R.id.cpu_text);
        timeoutLayout = (LinearLayout) findViewById(R.id.timeout_layout);
        timeoutImage = (ImageView) findViewById(R.id.timeout_image);
        timeoutText = (TextView) findViewById(R.id.timeout_text);
        vibrationLayout = (LinearLayout) findViewById(R.id.vibration_layout);        
        vibrationImage = (ImageView) findViewById(R.id.vibration_image);        
        vibrationText = (TextView) findViewById(R.id.vibration_text);
        
        // All eight rows share one listener, and each of these ids has its own case in its switch.
        wifiLayout.setOnClickListener(widgetShortcutClickListener);
        dataLayout.setOnClickListener(widgetShortcutClickListener);
        brightnessLayout.setOnClickListener(widgetShortcutClickListener);
        rotateLayout.setOnClickListener(widgetShortcutClickListener);
        bluetoothLayout.setOnClickListener(widgetShortcutClickListener);
        cpuLayout.setOnClickListener(widgetShortcutClickListener);
        timeoutLayout.setOnClickListener(widgetShortcutClickListener);
        vibrationLayout.setOnClickListener(widgetShortcutClickListener);

    }

    private void showWidgetShortcutBluetooth(int bluetooth) {
        PowerLog.d("ddd","in showWidgetShortcutBluetooth bluetooth ="+bluetooth);
        bluetoothImage.setImageResource(getBluetoothDrawable(bluetooth));
    }

    private void showWidgetShortcutBrightness() {
        // Read fresh from the store on each redraw, unlike wifi and bluetooth, which use cached
        // fields.
        int brightness = mModeSetting.getState("brightness");
        brightnessImage.setImageResource(getBrightnessDrawable(brightness));
    }

    private void showWidgetShortcutCpu() {
        // The boolean becomes 1 or 0, so exactly one branch runs.
        int isSwitchOn = mModeSetting.getCpuFMSwitch() ? 1: 0 ;
        if (isSwitchOn == 1) {
            cpuImage.setImageResource(R.drawable.icon_cpu_frequency_performance);
            cpuText.setTextColor(getResources().getColor(R.color.shortcut_text_on_color));
        } else if(isSwitchOn == 0) {
            cpuImage.setImageResource(R.drawable.icon_cpu_frequency_saving);
            cpuText.setTextColor(getResources().getColor(R.color.shortcut_text_off_color));
        }
    }

    private void showWidgetShortcutData() {
        int isDataOpen = mModeSetting.getState("data");
        // Unlike the other on/off shortcuts, any value other than 1 is drawn as off.
        if (isDataOpen == 1) {
            dataImage.setImageResource(R.drawable.icon_gprs_on);
            dataText.setTextColor(getResources().getColor(R.color.shortcut_text_on_color));
        } else {
            dataImage.setImageResource(R.drawable.icon_gprs_off);
            dataText.setTextColor(getResources().getColor(R.color.shortcut_text_off_color));
        }
    }

    private void showWidgetShortcutRotate() {
        int rotate = mModeSetting.getState("autorotate");
        rotateImage.setImageResource(getRotateDrawable(rotate));
    }
    
    private void showWidgetShortcutTimeout() {
        int timeout = mModeSetting.getState("timeout");
        timeoutImage.setImageResource(getTimeoutDrawable(timeout));
    }
    private void showWidgetShortcutVibrator() {
        int vibrator = mModeSetting.getState("vibrator");
        // Only 0 and 1 are drawn; any other value leaves the previous icon and colour in place.
        if (vibrator == 1) {
            vibrationImage.setImageResource(R.drawable.icon_shake_on);
            vibrationText.setTextColor(getResources().getColor(R.color.shortcut_text_on_color));
        } else if(vibrator  == 0){
            vibrationImage.setImageResource(R.drawable.icon_shake_off);
            vibrationText.setTextColor(getResources().getColor(R.color.shortcut_text_off_color));
        }
    }
    
    private void showWidgetShortcutWifi() {
        // Reads the cached flag, not ModeSettings.
        if (wifi_status) {
        	PowerLog.d("ddd","wifi is on status == "+wifi_status);
            wifiImage.setImageResource(R.drawable.icon_wifi_general_open);
            wifiText.setTextColor(getResources().getColor(R.color.shortcut_text_on_color));
        } else {
        	PowerLog.d("ddd","wifi is off status == "+wifi_status);
            wifiImage.setImageResource(R.drawable.icon_wifi_general_close);
            wifiText.setTextColor(getResources().getColor(R.color.shortcut_text_off_color));
        }
    }

    /**
     * Wifi updates redraw directly; bluetooth changes are forwarded to mHandler.
     */
    private final class WidgetShortcutBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
            if ("com.lenovo.powercenter.UPDATE_WIFI_STATE".equals(action)){ 
                // A broadcast without the extra counts as wifi off.
                wifi_status = intent.getBooleanExtra("wifi_state", false);
                showWidgetShortcutWifi();
            }else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            	BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	            // Takes the adapter's current state rather than a value from the intent, then
	            // passes it to the handler as arg1 under what 1.
	            int state = bluetoothAdapter.getState();
	            PowerLog.d("ddd","receiver bluetooth changed action state is "+state);
	            Message msg = new Message();
	            msg.what = 1;
	            msg.arg1 = state;
	            mHandler.sendMessage(msg);
            }
        }
    }

    private final class WidgetShortcutUpdateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {                
            case 1: // bluetooth
                // Settled states redraw from the cached bluetooth field, not from arg1; both
                // transitional states show the on icon and leave the label colour as it was.
                switch (msg.arg1) {
                case BluetoothAdapter.STATE_OFF:
                case BluetoothAdapter.STATE_ON:
                	 showWidgetShortcutBluetooth(bluetooth);
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    bluetoothImage.setImageResource(R.drawable.icon_bluetooth_on);
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    bluetoothImage.setImageResource(R.drawable.icon_bluetooth_on);
                    break;
                default:
                        break;
                }
                break;
            default:
                break;
            }
        }
    }
}
