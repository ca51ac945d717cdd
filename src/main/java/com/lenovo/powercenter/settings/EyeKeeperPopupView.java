/*
 * Shows a floating overlay panel, inflated from dialog_pop_eye into a FrameLayout added to the
 * WindowManager, that stays hidden until show(). Each seek-bar change sends message 80 with the
 * inverted slider value to the supplied handler. Releasing the bar posts message 81 after 3 s, and
 * touching the panel or starting a drag removes any pending 81. The check box and the slider write
 * "other_eyelight_pop" and "other_eyelight_value", which show() reads back.
 */
package com.lenovo.powercenter.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.util.Constants;
import com.lenovo.powercenter.util.PowerLog;

public class EyeKeeperPopupView extends View implements Constants{

	private final Context context;
	private final ViewGroup popupView;
	private final ViewGroup windowContainer;
	private Handler handler;
	private final CheckBox popCheckBox;
	private SeekBar alphaSeekBar;
	private SharedPreferences prefs;
	/**
	 * The window is added once here and is never removed. hide() only changes visibility, and
	 * FLAG_NOT_FOCUSABLE keeps key input going to other windows.
	 */
	public EyeKeeperPopupView(Context context,Handler mHandler) {
		super(context);
		this.context = context;
		this.handler = mHandler;
		prefs = this.context.getSharedPreferences("lenovopower_share", 0);
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

		WindowManager windoww = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		popupView = (LinearLayout) ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_pop_eye, null);
		popupView.setVisibility(View.GONE);
		layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		windowContainer = new FrameLayout(this.context);
		windoww.addView(windowContainer, layoutParams);
		windowContainer.addView(popupView);
		popupView.setVisibility(GONE);
		windowContainer.setVisibility(GONE);
		
		alphaSeekBar = ((SeekBar)popupView.findViewById(R.id.alphaSeekBar));
		
		ImageView img_exit = ((ImageView)popupView.findViewById(R.id.img_exit));
		// Returns false, so the panel's normal touch handling still runs after the pending 81 is
		// removed.
		popupView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(v.getId() != R.id.img_exit){
					PowerLog.logIfEnabled("smart_tip ", "TOUCH PROGRESS , rm MESSAGE");
					handler.removeMessages(81);
				}
				return false;
			}
		});
		
		img_exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PowerLog.logIfEnabled("smart_tip ", "EXIT CLICK ");
				hide();
			}
		});
		
		popCheckBox = ((CheckBox)popupView.findViewById(R.id.cbModeDailogNoti));
		// Checked stores 0 and unchecked stores 1, matching show(), which treats 0 as checked and
		// defaults to 1.
		popCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				if(isChecked){
					prefs.edit().putInt("other_eyelight_pop",0).commit();
				}else{
					prefs.edit().putInt("other_eyelight_pop",1).commit();
				}
			}
		});
		
		alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Holds the last inverted slider value, so the release handler can save it.
			public int alphaValue;
			@SuppressLint("CommitPrefEdits")
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Posts 81 after 3000 ms and saves the value from the most recent progress change.
				handler.sendEmptyMessageDelayed(81, 3000L);
				SharedPreferences prefs = EyeKeeperPopupView.this.context.getSharedPreferences("lenovopower_share", Context.MODE_APPEND);
				SharedPreferences.Editor edit = prefs.edit();
				ComUtils.putIntPref(edit, "other_eyelight_value", alphaValue);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				handler.removeMessages(81);
			}	
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
                Message msg = new Message();
				// Inverts the slider: progress 30 sends 70, 0 sends 100, and 100 sends 0.
				alphaValue = -(progress - 100);
				msg.arg1 = alphaValue;
				msg.what = 80;
				handler.sendMessage(msg);
			}
		});
	}
	
	/**
	 * Restores the saved state before showing. The inversion is symmetric, so the default value 50
	 * puts the slider at 50.
	 */
	public void show(){
		int popvalue = prefs.getInt("other_eyelight_pop",1);
		popCheckBox.setChecked(popvalue==0);
		
		int eyekeepervalue = (Integer) ComUtils.getPref(context, "other_eyelight_value",50);
		alphaSeekBar.setProgress(-(eyekeepervalue - 100));
		
		windowContainer.setVisibility(View.VISIBLE);
		popupView.setVisibility(View.VISIBLE);
	}
	
	
	public void dismiss() {
		hide();
	}

	/**
	 * Only hides the panel and its container, so show() can display it again without re-adding the
	 * window.
	 */
	public void hide() {
		popupView.setVisibility(View.GONE);
		windowContainer.setVisibility(View.GONE);
	}
}
