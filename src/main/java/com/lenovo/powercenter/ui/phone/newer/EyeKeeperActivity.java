/*
 * Screen for an eye-protection overlay with an on/off button, a strength seek bar with a live
 * preview, and a reminder checkbox. onResume loads three int preferences (on/off, strength,
 * reminder) into fields, redraws the controls from them and broadcasts the current state. User
 * changes update those fields and store them through saveValues; the toggle button and the end of
 * a seek-bar drag also rebroadcast through eyeKeeperSave. The seek bar runs opposite to the stored
 * strength, its progress being 100 minus progressvalue, so both conversions must stay in step. The
 * fields are shared by the listeners and the popup menu.
 */
package com.lenovo.powercenter.ui.phone.newer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.ComUtils;
import com.lenovo.powercenter.settings.ModeSettingsHelper;
import com.lenovo.powercenter.settings.StatsReporter;
import com.lenovo.powercenter.util.Constants;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.commonui.BaseActivity;

public class EyeKeeperActivity extends BaseActivity implements Constants {
	/**
	 * Stored overlay strength; the seek bar shows 100 minus this value, so a stored 30 appears as
	 * progress 70.
	 */
	private int progressvalue = 0; // 进度条刻度值

	private CheckBox eyePop;

	private Button btnopenOrClose; // 打开/关闭 按钮
	private Button button;
	private LinearLayout cLayout; // 展示效果
	private SeekBar alphaSeekBar; // 进度条

	private RelativeLayout txtContentCovering;

	/**
	 * Persisted under other_eyelight; 0 shows the off state and hides the preview layout.
	 */
	private int openOrClose; // 打开或关闭眼保护提醒

	/**
	 * Reminder flag, 1 for on and 0 for off; drives the checkbox and the title of the popup menu's
	 * first item.
	 */
	private int eyePopValue;
	
	private TextView tv_eyes_keeper_desc;
	private TextView tv_settings_eye_keeper;
	private ImageView imgEyeMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eye_keeper_activity);
		initViews();
	}

	@Override
	protected void onResume() {
		// Values are read before refreshLayout so the controls show what is stored, then the state
		// is broadcast so the overlay matches it each time the screen returns.
		getValues();
		refreshLayout();
		setEyeKeeper(openOrClose);
		super.onResume();
	}

	private void initViews() {
		cLayout = (LinearLayout) findViewById(R.id.cLayout);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		txtContentCovering = (RelativeLayout) findViewById(R.id.txtContentCovering);

		alphaSeekBar = (SeekBar) findViewById(R.id.alphaSeekBar);
		alphaSeekBar.setOnSeekBarChangeListener(new SeekBarListener());

		btnopenOrClose = (Button) findViewById(R.id.btnOpenOrClose);
		imgEyeMenu= (ImageView) findViewById(R.id.imgEyeMenu);
		btnopenOrClose.setOnClickListener(new ButtonClickListener());
		imgEyeMenu.setOnClickListener(new ButtonClickListener());

		ImageView return_button = (ImageView) findViewById(R.id.return_button);
		return_button.setOnClickListener(new ButtonClickListener());
		
		button = (Button) findViewById(R.id.button);
		button.setOnClickListener(new ButtonClickListener());

		eyePop = (CheckBox) findViewById(R.id.eyePop);
		// setChecked in refreshLayout also fires this listener when the state changes, which saves
		// the values again.
		eyePop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Updates the field and persists it.
				eyePopValue = isChecked ? 1 : 0;
				saveValues();
			}
		});
		
		tv_eyes_keeper_desc = (TextView)findViewById(R.id.tv_eyes_keeper_desc);
		tv_settings_eye_keeper= (TextView)findViewById(R.id.tv_settings_eye_keeper);
	}

	// 刷新界面
	private void refreshLayout() {
		PowerLog.logIfEnabled("Eye protection ", "refreshLayout |" + progressvalue);

		btnopenOrClose.setText(openOrClose == 0 ? getResources().getString(R.string.mode_turnOn) : getResources()
				.getString(R.string.mode_turnOff));
		btnopenOrClose
				.setBackgroundResource(openOrClose == 0 ? R.drawable.btn_eye_open : R.drawable.btn_eye_close);
		tv_eyes_keeper_desc.setTextColor(openOrClose == 0 ? 
				getResources().getColor(R.color.white) : getResources().getColor(R.color.sel_grey_text_color));
		cLayout.setVisibility(openOrClose == 0 ? View.INVISIBLE : View.VISIBLE);
		// Inverse of stored strength: a stored 20 gives progress 80. This fires onProgressChanged,
		// which converts back to the same 20.
		alphaSeekBar.setProgress(-(progressvalue - 100));
		// Preview area background reflects the current strength.
		txtContentCovering.setBackgroundDrawable(ComUtils.createEyeProtectDrawable(progressvalue));
		eyePop.setChecked(eyePopValue == 1 ? true : false);
	}

	private void setEyeKeeper(int openOrClose) {
		Intent eyesChange = new Intent("com.lenovo.powercenter.action.ACTION_EYES_KEEPER_CHANGE");
		// Only the value 1 is sent as on; anything else is sent as 0.
		int sendstatus = openOrClose == 1 ? 1 : 0;
		eyesChange.putExtra("intent_eyekeeper_status", sendstatus);
		eyesChange.putExtra("intent_eyekeeper_value", progressvalue);
		PowerLog.logIfEnabled("Eye protection ", "send broadcast for eye keeper:" + "sendstatus=" + sendstatus + "|progressvalue=" + progressvalue);
		this.sendBroadcast(eyesChange);

		// Turning the overlay off while the shared brightness flag is pending marks in ComUtils
		// that the user closed it.
		if (openOrClose == 0 && ComUtils.brightnessSwitchPending) {
			ComUtils.eyeKeeperClosedManually = true;
		}
		ModeSettingsHelper mSettingHelper = new ModeSettingsHelper(this);
		mSettingHelper.setTargetSwitcherChanged(false);
	}

	private void eyeKeeperSave() {
		saveValues();
		setEyeKeeper(openOrClose);
		// Turning off also records today's date key under eye_close_time.
		if(openOrClose == 0) {
			SharedPreferences sp = getSharedPreferences("lenovopower_share", 32768);
			ComUtils.putStringPref(sp.edit(), "eye_close_time", ComUtils.getTodayDateKey());
		}
	}

	@SuppressLint("CommitPrefEdits")
	private void saveValues() {
		// Writes all three fields on one editor; the keys match those read in getValues.
		SharedPreferences prefs = getSharedPreferences("lenovopower_share", 32768);
		SharedPreferences.Editor edit = prefs.edit();
		ComUtils.putIntPref(edit, "other_eyelight", this.openOrClose);
		ComUtils.putIntPref(edit, "other_eyelight_value", this.progressvalue);
		ComUtils.putIntPref(edit, "other_eyelight_pop", this.eyePopValue);
	}

	private void getValues() {
		// Defaults when nothing is stored: strength 50, overlay off, reminder on.
		this.progressvalue = (Integer) ComUtils.getPref(this, "other_eyelight_value", 50);
		this.openOrClose = (Integer) ComUtils.getPref(this, "other_eyelight", 0);
		this.eyePopValue = (Integer) ComUtils.getPref(this, "other_eyelight_pop", 1);
	}
	
	 @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	 private void showPopupShortcutMenu(View v)
	    {
	        PopupMenu shortcutPopupMenu = new PopupMenu(EyeKeeperActivity.this, v);
	        MenuInflater inflater = shortcutPopupMenu.getMenuInflater();
	               inflater.inflate(R.layout.eyes_keeper_popup_menu, shortcutPopupMenu.getMenu());
	               // The first item's title reflects the current reminder state, offering the
	               // opposite choice.
	               if(eyePopValue == 1) {
	            	   shortcutPopupMenu.getMenu().getItem(0).setTitle(R.string.eye_pop_check_close);
	               } else {
	            	   shortcutPopupMenu.getMenu().getItem(0).setTitle(R.string.eye_pop_check);
	               }
	               shortcutPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	       
	                   @Override
	                   public boolean onMenuItemClick(MenuItem item)
	                   {
	                       switch (item.getItemId()) {
	                       case R.id.eyes_menu:
	                    	   // Flips the reminder flag and stores it.
	                    	   if(eyePopValue == 1) {
		                           eyePopValue = 0;
	                    	   } else {
	                    		   eyePopValue = 1;
	                    	   }
	                           saveValues();
	                           break;
	                       case R.id.create_eyes_menu:
	                    	   UIUtils.setEyeKeepLauncherIcon(EyeKeeperActivity.this);
	                    	   PowerLog.showToast(getResources().getString(R.string.toast_create_eyeicon));
	                           break;
	                       
	                     
	                       default:
	                           break;
	                       }
	                       // Returning false leaves the click unconsumed.
	                       return false;
	                   }
	               });
	       
	               shortcutPopupMenu.show();
	   }

	private final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Converts progress back to stored strength, e.g. progress 80 becomes 20; programmatic
			// setProgress calls land here too.
			progressvalue = -(progress - 100);

			PowerLog.logIfEnabled("Eye protection ", "onProgressChanged |" + progressvalue);
			EyeKeeperActivity.this.txtContentCovering.setBackgroundDrawable(ComUtils.createEyeProtectDrawable(progressvalue));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// nothing
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Saves and broadcasts once the drag ends rather than on every progress step.
			eyeKeeperSave();
		}
	}
	private final class ButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.return_button:
				finish();
				break;
			case R.id.imgEyeMenu:
				showPopupShortcutMenu(imgEyeMenu);
				break;
			case R.id.btnOpenOrClose:
				// Stored values are reloaded first so the toggle flips the persisted state and the
				// seek bar matches stored strength.
				getValues();
				alphaSeekBar.setProgress(-(progressvalue - 100));
				StatsReporter.getInstance().reportLeftMenuClickGoggles();
				openOrClose = openOrClose == 1 ? 0 : 1;

				btnopenOrClose.setText(openOrClose == 0 ? getResources().getString(R.string.mode_turnOn) : getResources()
						.getString(R.string.mode_turnOff));
				btnopenOrClose.setBackgroundResource(openOrClose == 0 ? R.drawable.btn_eye_open
						: R.drawable.btn_eye_close);
				tv_eyes_keeper_desc.setTextColor(openOrClose == 0 ? 
						getResources().getColor(R.color.white) : getResources().getColor(R.color.sel_grey_text_color));
				PowerLog.logIfEnabled("Eye protection ", "btnopenOrClose******" + openOrClose);
				cLayout.setVisibility(openOrClose == 0 ? View.INVISIBLE : View.VISIBLE);
				// The reminder follows the new state: turning on sets it to 1, turning off to 0.
				eyePopValue = openOrClose;
				eyePop.setChecked(eyePopValue==1?true:false);
				// Runs after the fields are updated so the save and broadcast carry the new state.
				eyeKeeperSave();
				break;
			case R.id.button:
				// Same action as the popup menu's create_eyes_menu item.
				UIUtils.setEyeKeepLauncherIcon(EyeKeeperActivity.this);
				PowerLog.showToast(getResources().getString(R.string.toast_create_eyeicon));
				break;
			default:
				break;
			}
		}
	}
}
