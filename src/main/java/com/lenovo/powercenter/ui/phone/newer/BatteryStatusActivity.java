/*
 * Runs a battery calibration screen with three steps: battery at or below 15%, charger connected,
 * then calibration. On create it starts BatteryRecalibrateService and registers a receiver for
 * battery-changed broadcasts and a recalibration status action. Both kinds of broadcast reach the
 * views through a Handler, so view updates run on the main thread. The receiver writes the battery
 * level and charging state into static fields, which updateView and the start button handler read.
 * The calibration stage comes from the Settings.System value "BatteryCalistatus" (0 not tested, 1
 * calibrating, 2 succeeded), read together with a BatteryCaliPrefs flag that the confirm dialog's
 * OK button sets.
 */
package com.lenovo.powercenter.ui.phone.newer;

import android.app.Activity;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.BatteryCaliPrefs;
import com.lenovo.powercenter.settings.PopupDialog;
import com.lenovo.powercenter.settings.StatsReporter;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.service.BatteryRecalibrateService;

public class BatteryStatusActivity extends Activity {

	// //////////////////////////转圈动画///////////////////////////////
	private Animation circle_anima;

	// ///////////////////////开始校正电池知识宣传语-txtWhatIsBatteryCheck和txtWhatIsBatteryCheckDesc///////////////////////////////
	private TextView txtBatteryValueM;
	private TextView txtWhatIsBatteryCheck;
	private TextView txtWhatIsBatteryCheckDesc;
	// ///////////////////////校准电池理论测试的部分值///////////////////////////////
	private ImageView imgExitBatteryCheck;
	private ImageView imgPowerLow15;
	private ImageView imgConnectCharger;
	private ImageView imgBarreryCheck;
	private TextView txtStartBattery;
	private TextView txtCheckBatteryDesc;
	// ///////////////////////校准电池完成时要显示的部分///////////////////////////////
	private ImageView imgChechBatteryValueBg1;

	private TextView txtBatteryCheckWarn;
	private LinearLayout txtBatteryValueLayout;
	private ImageView imgOneToTwoArrow;
	private ImageView imgTwoToThreeArrow;
	// ///////////////////////校准电池测量时显示的图片///////////////////////////////
	private ImageView check_battery_hundred;
	private ImageView check_battery_ten;
	private ImageView check_battery_number;

	/**
	 * Registered in refreshData, which onCreate always calls, and unregistered in onDestroy, so
	 * one registration exists per activity instance.
	 */
	private BatteryInfoReceiver mBatteryInfoReceiver = new BatteryInfoReceiver();
	/**
	 * Starts at 100, so until the first ACTION_BATTERY_CHANGED arrives the screen treats the
	 * battery as too full to calibrate; being static, the last value survives into a new instance
	 * of this activity.
	 */
	private static int finallevel = 100;
	/**
	 * Static like finallevel and written only by BatteryInfoReceiver; false until a broadcast
	 * reports BATTERY_STATUS_CHARGING.
	 */
	private static boolean bCharging = false;

	private static final int UPDATE_LAYOUT = 0;
	private static final int UPDATE_BATTERY_CALISTATUS_VALUE = 1;
	/**
	 * Created as a field of the activity, so it is bound to the main thread's looper and every
	 * message it handles may touch views.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_LAYOUT:
				updateView();
				break;
			case UPDATE_BATTERY_CALISTATUS_VALUE:
				// arg1 carries the raw calibration status from the recalibration broadcast;
				// updateBatteryCalistatus drops anything outside 0 to 2.
				updateBatteryCalistatus(msg.arg1);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * One instance is attached to the exit image and another to the start button; the view id
	 * decides which action runs.
	 */
	class ButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imgExitBatteryCheck:
				BatteryStatusActivity.this.finish();
				break;
			case R.id.txtStartBattery:
				onClickForStartcheck();
				break;
			}

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_battery_layout);

		// Must run before refreshData, because refreshData calls updateBatteryCalistatus, which
		// dereferences the view fields set here.
		initViews();

		StatsReporter.getInstance().reportLaunchBatteryCalibrate();
		Intent battery = new Intent(this, BatteryRecalibrateService.class);
		startService(battery);
		refreshData();
	}

	/**
	 * Loads a fresh animation each call and keeps it in circle_anima, which cancelCircleAmin uses
	 * as the "animation running" marker.
	 */
	private void startCircleAmin() {
		PowerLog.logDebug("USB", "ghgstartCircleAmin");
		imgChechBatteryValueBg1.setImageResource(R.drawable.check_battery_greenc);
		imgChechBatteryValueBg1.setVisibility(View.VISIBLE);
		circle_anima = AnimationUtils.loadAnimation(this, R.anim.circle_ratate);
		imgChechBatteryValueBg1.setAnimation(circle_anima);
		circle_anima.start();
	}

	private void cancelCircleAmin() {
		// The null check makes repeated cancels harmless: status 0 or 2 arriving twice only swaps
		// the image the first time.
		if (null != circle_anima) {
			PowerLog.logDebug("USB", "ghjcancelCircleAmin");
			imgChechBatteryValueBg1.setImageResource(R.drawable.check_battery_grayc);
			circle_anima.cancel();
			circle_anima = null;
		}
	}

	private void initViews() {
		imgPowerLow15 = (ImageView) findViewById(R.id.imgPowerLow15);
		imgConnectCharger = (ImageView) findViewById(R.id.imgConnectCharger);
		imgBarreryCheck = (ImageView) findViewById(R.id.imgBarreryCheck);
		txtBatteryValueLayout = (LinearLayout) findViewById(R.id.txtBatteryValueLayout);
		txtStartBattery = (TextView) findViewById(R.id.txtStartBattery);
		txtCheckBatteryDesc = (TextView) findViewById(R.id.txtCheckBatteryDesc);
		txtBatteryValueM = (TextView) findViewById(R.id.txtBatteryValueM);
		txtWhatIsBatteryCheck = (TextView) findViewById(R.id.txtWhatIsBatteryCheck);
		txtWhatIsBatteryCheckDesc = (TextView) findViewById(R.id.txtWhatIsBatteryCheckDesc);
		txtBatteryCheckWarn = (TextView) findViewById(R.id.txtBatteryCheckWarn);

		imgOneToTwoArrow = (ImageView) findViewById(R.id.imgOneToTwoArrow);
		imgTwoToThreeArrow = (ImageView) findViewById(R.id.imgTwoToThreeArrow);

		imgChechBatteryValueBg1 = (ImageView) findViewById(R.id.imgChechBatteryValueBg1);
		imgExitBatteryCheck = (ImageView) findViewById(R.id.imgExitBatteryCheck);
		check_battery_hundred = (ImageView) findViewById(R.id.check_battery_hundred);
		check_battery_ten = (ImageView) findViewById(R.id.check_battery_ten);
		check_battery_number = (ImageView) findViewById(R.id.check_battery_number);
		// 按钮点击事件处理
		txtStartBattery.setOnClickListener(new ButtonClickListener());
		imgExitBatteryCheck.setOnClickListener(new ButtonClickListener());
	}

	/**
	 * true shows the calibration progress and warning views and hides the start button and intro
	 * texts; false does the reverse.
	 */
	private void showBatteryCheckingView(boolean con) {
		if (con) {
			txtBatteryValueLayout.setVisibility(View.VISIBLE);
			txtStartBattery.setVisibility(View.GONE);
			txtBatteryValueM.setVisibility(View.VISIBLE);
			txtWhatIsBatteryCheck.setVisibility(View.GONE);
			txtWhatIsBatteryCheckDesc.setVisibility(View.GONE);
			txtBatteryCheckWarn.setVisibility(View.VISIBLE);
		} else {
			txtBatteryValueLayout.setVisibility(View.GONE);
			txtStartBattery.setVisibility(View.VISIBLE);
			txtBatteryValueM.setVisibility(View.GONE);
			txtWhatIsBatteryCheck.setVisibility(View.VISIBLE);
			txtWhatIsBatteryCheckDesc.setVisibility(View.VISIBLE);
			txtBatteryCheckWarn.setVisibility(View.GONE);
		}
	}

	private void refreshData() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction("action.battery.recalibrate.status.changed");
		// Listening for ACTION_BATTERY_CHANGED also brings the current battery state soon after
		// registering, because that broadcast is sticky.
		registerReceiver(mBatteryInfoReceiver, filter);

		// Reads the stored status right away so the screen reflects a calibration already in
		// progress without waiting for a broadcast; a missing setting yields -1.
		int BatteryCalistatus = Settings.System.getInt(getContentResolver(),
				"BatteryCalistatus", -1);
		updateBatteryCalistatus(BatteryCalistatus);
	}

	private void updateBatteryCalistatus(int value) {
		// Only 0, 1 and 2 are acted on; the -1 default and any other value leave the views as they
		// are.
		if (value > 2 || value < 0) {
			return;
		} else {
			Log.e("test", "updateBatteryCalistatus,value:" + value);
			if (value == 0) {
				// 未测试 文案变化，进度条变为初始窗格，按钮恢复点击，按钮文字变为开始校测
				// 关闭动画
				cancelCircleAmin();
				showBatteryCheckingView(false);
				txtCheckBatteryDesc.setText(R.string.unchecking);
				imgBarreryCheck.setImageResource(R.drawable.check_battery_three);
				txtStartBattery.setBackgroundResource(R.drawable.btn_bg_check_battery);
			} else if (value == 1) {
				// 校正中
				boolean bcheck = loadBatteryCheck();
				if (bcheck) {
					// 利用bcheck变量判断当前是开机时被调用还是点击校正按钮被调用
					// 开机被调用
					startCircleAmin();
					txtCheckBatteryDesc.setText(R.string.checking);
					imgBarreryCheck.setImageResource(R.drawable.check_battery_three_s);
					showBatteryCheckingView(true);

				} else {// 点击按钮产生的
					// 只改变按钮背景
					txtStartBattery
							.setBackgroundResource(R.drawable.btn_bg_check_battery_ok);

				}

			} else if (value == 2) {
				// 校正成功
				// 关闭动画
				cancelCircleAmin();
				// 文案有变化，进度条变为成功，按钮文字使用默认文案
				txtCheckBatteryDesc.setText(R.string.check_finish);
				imgBarreryCheck.setImageResource(R.drawable.check_battery_three);// 这里是不变的
				txtStartBattery
						.setBackgroundResource(R.drawable.btn_bg_check_battery_ok);
				// Status 2 reuses the progress layout, so the result text replaces the start
				// button instead of the intro texts coming back.
				showBatteryCheckingView(true);

			}
		}

	}

	private void updateView() {
		// 15 counts as low: a level of 15 lights step one, and 16 does not.
		if (finallevel <= 15) {
			// 显示亮色图片
			imgPowerLow15.setImageResource(R.drawable.check_battery_one_s);
			imgOneToTwoArrow.setImageResource(R.drawable.check_battery_arrow_on);
		} else {
			// 显示灰色
			imgPowerLow15.setImageResource(R.drawable.check_battery_one);
			imgOneToTwoArrow
					.setImageResource(R.drawable.check_battery_arrow_off);
		}

		if (bCharging) {
			// 显示亮色
			imgConnectCharger.setImageResource(R.drawable.check_battery_two_s);
			imgTwoToThreeArrow.setImageResource(R.drawable.check_battery_arrow_on);
		} else {
			imgConnectCharger.setImageResource(R.drawable.check_battery_two);
			imgTwoToThreeArrow
					.setImageResource(R.drawable.check_battery_arrow_off);
		}

		// Both branches leave the button clickable; only the text color shows readiness, and
		// onClickForStartcheck decides what a tap does.
		if (finallevel <= 15 && bCharging) {
			// 处于开始校正状态,按钮颜色要变化
			txtStartBattery
					.setTextColor(getResources().getColor(R.color.smart_item));
			txtStartBattery.setClickable(true);
		} else {
			txtStartBattery.setTextColor(getResources().getColor(
					R.color.battery_check_start_color));
			txtStartBattery.setClickable(true);
		}

		// 更新电池电量
		updateBatteryLevel(finallevel);

		// 刷新校准状态
		int BatteryCalistatus = Settings.System.getInt(getContentResolver(),
				"BatteryCalistatus", -1);
		updateBatteryCalistatus(BatteryCalistatus);
	}

	public void updateBatteryLevel(int battery_level) {
		Context con = getApplicationContext();
		int id;
		// Splits the level into digit images named number_N, for example 100 gives number_1,
		// number_0, number_0; 45 hides the hundreds and shows number_4, number_5; 7 hides both
		// leading digits and shows number_7.
		if ((battery_level / 100) > 0) {
			check_battery_hundred.setVisibility(View.VISIBLE);
			// getIdentifier returns 0 when no drawable has that name.
			id = con.getResources().getIdentifier("number_" + battery_level / 100, "drawable",
					con.getPackageName());
			check_battery_hundred.setImageResource(id);

		} else {
			check_battery_hundred.setVisibility(View.GONE);
		}
		if ((battery_level / 10) > 0) {
			id = con.getResources().getIdentifier(
					"number_" + ((battery_level / 10) % 10), "drawable",
					con.getPackageName());
			check_battery_ten.setImageResource(id);
			check_battery_ten.setVisibility(View.VISIBLE);
		} else {
			check_battery_ten.setVisibility(View.GONE);
		}

		// The units digit is always drawn, so a level of 0 still shows number_0.
		id = con.getResources().getIdentifier("number_" + (battery_level % 10), "drawable",
				con.getPackageName());
		check_battery_number.setImageResource(id);
	}

	/**
	 * Called from the receiver; routing through mHandler keeps updateView on the handler's thread.
	 */
	private void sendmsg() {
		Message m = new Message();
		m.what = UPDATE_LAYOUT;
		mHandler.sendMessage(m);
	}

	private void onClickForStartcheck() {
		String message ;
		boolean bcontinueCheck = false;
		// true once the user has confirmed a calibration through the dialog on this screen.
		boolean bChecking = loadBatteryCheck();
		Log.e("onclick", "battery low enough" + finallevel);
		Log.e("onclick", "battery charging" + bCharging);
		// Already confirmed and still charging: only a toast is shown and no dialog opens.
		if (bChecking && bCharging) {
			message = this.getResources().getString(R.string.str_check_warning_00);
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		} else {
			// Level and charging are checked separately so the dialog names exactly what is
			// missing. A level of exactly 15 counts as low enough here, as on the screen.
			if (finallevel > 15 && !bCharging) {
				// 电量过强与未接入电源
				message = this.getResources().getString(R.string.str_check_warning_01);
			} else if (finallevel > 15) {
				// 电量过强
				message = this.getResources().getString(R.string.str_check_warning_02);
			} else if (!bCharging) {
				// 未接入电源
				message = this.getResources().getString(R.string.str_check_warning_03);
			} else {
				if (finallevel > 15) {
					return;
				} else {
					// 符合条件
					message = this.getResources().getString(R.string.str_check_warning_04);
					// Only this path, with level at or below 15 and charging, gets a dialog whose OK
					// button starts the calibration.
					bcontinueCheck = true;
				}
			}
			
            // Every path except the already-confirmed-and-charging case ends here, with a plain
            // notice dialog or a confirm dialog.
            showDialogForStartcheck(message, bcontinueCheck);
		}
	}
	
	  /**
	   * Without bcontinueCheck the dialog has a single OK button with no listener, which only
	   * closes it; with it, OK runs OkListener and a Cancel button is added.
	   */
	  private void showDialogForStartcheck(String message,boolean bcontinueCheck){
          if(!bcontinueCheck){
              PopupDialog cm = (PopupDialog) new PopupDialog.Builder(this)
                      .setTitle(this.getResources().getString(R.string.check_battery))
                      .setMessage(message)
                      .setPositiveButton(this.getResources().getString(R.string.startcheck_ok),null)
                      .create(false);               
              cm.show();
          }else{
              PopupDialog cm = (PopupDialog) new PopupDialog.Builder(this)
                      .setTitle(this.getResources().getString(R.string.check_battery))
                      .setMessage(message)
                      .setPositiveButton(this.getResources().getString(R.string.startcheck_ok),OkListener)
                      .setNegativeButton(this.getResources().getString(R.string.startcheck_cancel),null)
                      .create(false);
            
              cm.show();
          }
      }

	/**
	 * Saves the flag before reading the status, so when the status is already 1,
	 * updateBatteryCalistatus sees the flag and starts the animation and progress layout rather
	 * than only changing the button background.
	 */
	private DialogInterface.OnClickListener OkListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			txtBatteryValueLayout.setVisibility(View.VISIBLE);
			// 开始校正点击
			// 1 按下开始校正移除弹出窗
			// 2 将sharedpreference标志改成checking(开始启动)
			saveBatteryCheck();
			// 3 界面按钮显示
			txtStartBattery.setVisibility(View.GONE);
			txtBatteryValueM.setVisibility(View.VISIBLE);
			// 刷新校准状态
			int BatteryCalistatus = Settings.System.getInt(getContentResolver(),
					"BatteryCalistatus", -1);
			updateBatteryCalistatus(BatteryCalistatus);

		}
	};

	/**
	 * Builds a new BatteryCaliPrefs each time and reads the stored flag, so no copy is kept in the
	 * activity.
	 */
	private boolean loadBatteryCheck() {
		BatteryCaliPrefs shared = new BatteryCaliPrefs(this);
		return shared.isBatteryAppChecked();
	}

	/**
	 * Only ever sets the flag to true; nothing in this activity clears it.
	 */
	private void saveBatteryCheck() {
		BatteryCaliPrefs shared = new BatteryCaliPrefs(this);
		shared.setBatteryAppChecked(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in refreshData.
		unregisterReceiver(mBatteryInfoReceiver);
	}

	final class BatteryInfoReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("BatteryInfoReceiver", "onReceive action:"+intent.getAction());
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				Log.d("BatteryInfoReceiver", "Intent.ACTION_BATTERY_CHANGED");
				// 可以在没有电量以及充电处于进行状态时接收到
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				// Integer arithmetic truncates: level 37 on scale 50 gives 3700 / 50 = 74, and
				// level 1 on scale 3 gives 33.
				finallevel = (level * 100 / scale);
				Log.d("BatteryInfoReceiver", "Intent.ACTION_BATTERY_CHANGED: level:"+level+" scale:"+scale+" finallevel:"+finallevel);

				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
				// Only BATTERY_STATUS_CHARGING counts; a full, discharging or unknown status
				// clears bCharging even with a charger attached.
				if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
					bCharging = true;
				} else {
					bCharging = false;
				}
				Log.d("BatteryInfoReceiver", "Intent.ACTION_BATTERY_CHANGED: bCharging:"+bCharging+" status: "+status+" BatteryManager.BATTERY_STATUS_CHARGING:"+BatteryManager.BATTERY_STATUS_CHARGING);
				sendmsg();
			}
			else if("action.battery.recalibrate.status.changed".equals(action)){
			    // A missing extra gives -1, which updateBatteryCalistatus ignores.
			    int status = intent.getIntExtra("key.battery.cali",-1);
			    Log.d("BatteryInfoReceiver", "ACTION_BATTERY_CALI_STATUS_CHANGED: status:"+status);
			    if(mHandler!=null){
			        // Unlike the battery branch, the status travels in the message's arg1 instead
			        // of a shared field.
			        mHandler.sendMessage(mHandler.obtainMessage(UPDATE_BATTERY_CALISTATUS_VALUE, status, 0));
			    }
			}
		}
	}

}
