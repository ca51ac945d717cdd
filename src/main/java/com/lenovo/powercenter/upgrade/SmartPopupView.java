/*
 * A popup that offers to turn on smart brightness, the eye-protection light, or both, chosen by
 * popupType: 0 for both, 1 for eye protection only and 2 for smart brightness only. The
 * constructor wires the confirm and close buttons and a "do not remind" checkbox saved in shared
 * preferences. It shows the prompt text for each feature the type includes, using other wording
 * when that feature is currently off.
 */
package com.lenovo.powercenter.upgrade;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.ComUtils;
import com.lenovo.powercenter.settings.ModeSettingsHelper;

public class SmartPopupView extends LinearLayout {

	/**
	 * The value is read when the confirm button is clicked, so changing it after construction
	 * changes which features are turned on.
	 */
	public int popupType;

	/**
	 * The structure of the popup view.
	 *
	 * @param context Context to access the properties.
	 * @param type type of popup view.
	 */
	public SmartPopupView(Context context,int type) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.dialog_popup_smart, this);//加载布局
		
		final PowerNotificationManager mNotifiManager = PowerNotificationManager.getInstance();
		popupType = type;
		//*********(0 eye + smart)************/
		findViewById(R.id.power_dialog_positive_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is removed before the features are switched on and the notification is
				// posted.
				WindowHelper.hidePopupView(context);//快弹窗加载的移除

				if(popupType == 0){
					ComUtils.enableSmartBrightnessFromPopup(context);//仅开启智能亮度开关
					ComUtils.openEyelightFromPopup(context);//只开启护眼开关
					// Set for types 0 and 1, the branches that open the eye-protection light; type
					// 2 leaves it unchanged.
					ComUtils.brightnessSwitchPending = true;
					mNotifiManager.showNotification(getResources().getString(R.string.eye_brightness_open));
				}else if(popupType == 2){//仅弹智能亮度

					ComUtils.enableSmartBrightnessFromPopup(context);
					mNotifiManager.showNotification(getResources().getString(R.string.smart_brightness_open));
				}else if(popupType == 1){//仅弹护眼

					ComUtils.openEyelightFromPopup(context);
					ComUtils.brightnessSwitchPending = true;
					mNotifiManager.showNotification(getResources().getString(R.string.eye_notification_content));
				}
			}
		});
		findViewById(R.id.img_exit_big).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				WindowHelper.hidePopupView(context);
			}
		});
		//设置开启弹窗是否不再提示
		CheckBox cb_smart_no_remind = (CheckBox)findViewById(R.id.cb_smart_no_remind);
		final SharedPreferences sp = context.getSharedPreferences("lenovopower_share", Context.MODE_APPEND);
		// Stored as 1 when checked and 0 otherwise, and a missing key reads as unchecked.
		cb_smart_no_remind.setChecked(sp.getInt("eye_no_remind",0)==1?true:false);
		cb_smart_no_remind.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					sp.edit().putInt("eye_no_remind",1).commit();
				}else{
					sp.edit().putInt("eye_no_remind",0).commit();
				}
			}
		});
		
		ModeSettingsHelper modeHelper = new ModeSettingsHelper(context);
		TextView smartPopText = (TextView) findViewById(R.id.smart_pop_txt1);
		//Intelligent brightness is open or not
		boolean isSmartOpen = modeHelper.openLocationSettings(modeHelper.getCurrentMode()).configSettings.smartScreen.smartBrightness == 1;//1开0关

		if(!isSmartOpen)
		{
			smartPopText.setText(context.getString(R.string.smart_brightness_pop_show));
		}
		//护眼开关是否开启
		SharedPreferences pref = context.getSharedPreferences("lenovopower_share", Context.MODE_PRIVATE);
		// A missing other_eyelight preference counts as 0, so the eye text switches to the
		// eye_pop_show wording.
		int otherBlue = (Integer) ComUtils.readPref(pref,"other_eyelight",Integer.valueOf(0));
		boolean isEyeOpen = otherBlue == 1;//1开0关
		TextView eyePopText = (TextView) findViewById(R.id.smart_pop_txt2);
		if(!isEyeOpen)
		{
			eyePopText.setText(context.getString(R.string.eye_pop_show));
		}
		// Any other type makes neither text visible here.
		if(popupType == 0)
		{
			smartPopText.setVisibility(View.VISIBLE);
			eyePopText.setVisibility(View.VISIBLE);
			
		}else if(popupType == 2){//仅弹智能亮度

			smartPopText.setVisibility(View.VISIBLE);
			
		}else if(popupType == 1){//仅弹护眼
			
			eyePopText.setVisibility(View.VISIBLE);
		}

	}
	
}
