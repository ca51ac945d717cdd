/*
 * Builds and shows floating TYPE_SYSTEM_ALERT windows. It inflates the dialog_power layout into
 * dialog views wired to a caller's click listener, makes three WindowManager.LayoutParams variants
 * (dimmed, centered and default), and adds or removes views through WindowManager. Each show
 * method sizes the window from 90% of the default display width. The same view object must later
 * be passed to removeWindowView to take the window down. showDimmedWindow and showDimmedWindowAlt
 * behave identically. The mode-remind dialog also saves a "don't remind" choice to
 * SharedPreferences.
 */
package com.lenovo.powercenter.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.lenovo.powercenter.R;

public class WindowUtils {
    public static void showDimmedWindow(Context context, View view) {
        if (view == null || context == null) {
            throw new IllegalArgumentException();
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Despite its name, this holds the display width in pixels, which the params builder
        // scales to the window width.
        int screenOrientation = wm.getDefaultDisplay().getWidth();
        // Adding a TYPE_SYSTEM_ALERT window needs the app to hold the system alert window
        // permission.
        wm.addView(view, createDimmedLayoutParams(context,screenOrientation));
    }

    public static void showCenteredWindow(Context context, View view) {
        if (view == null || context == null) {
            throw new IllegalArgumentException();
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int screenOrientation = wm.getDefaultDisplay().getWidth();
        // The centered variant is not focusable and does not dim what lies behind it.
        wm.addView(view, createCenteredLayoutParams(context,screenOrientation));
    }

    public static void showDimmedWindowAlt(Context context, View view) {
        if (view == null || context == null) {
            throw new IllegalArgumentException();
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int screenOrientation = wm.getDefaultDisplay().getWidth();
        // Uses the same dimmed params as showDimmedWindow.
        wm.addView(view, createDimmedLayoutParams(context,screenOrientation));
    }

    public static View createPowerDialog(Context context, OnClickListener l) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View powerDialog = inflater.inflate(R.layout.dialog_power,null);
        // With a null listener the buttons get no click handler. Both buttons share one listener,
        // so it has to tell them apart by view id.
        if(l!=null){
            powerDialog.findViewById(R.id.power_dialog_positive_btn).setOnClickListener(l);
            powerDialog.findViewById(R.id.power_dialog_negative_btn).setOnClickListener(l);
        }
        // The message is fixed to dialog_timing_text, and the title stays as the layout defines
        // it.
        String value = context.getString(R.string.dialog_timing_text);
        TextView description = (TextView)powerDialog.findViewById(R.id.power_dialog_notify);
        description.setText(value);
        return powerDialog;
    }

    public static View createModeRemindDialog(final  Context context, OnClickListener l ,String title,String conText,boolean isModeRemind) {
    	 if (context == null) {
             throw new IllegalArgumentException();
         }
         LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         View powerDialog = inflater.inflate(R.layout.dialog_power,null);
         // The checkbox is made visible only for mode reminders; otherwise it keeps the visibility
         // set in the layout.
         if(isModeRemind){  
         CheckBox cb= (CheckBox)powerDialog.findViewById(R.id.widgetcbModeDailogNoti);
         cb.setVisibility(View.VISIBLE);
         cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0,boolean isCheck) {
				// Writes 1 when checked and -1 when unchecked under is_no_remind in the private
				// "no_remind" file. Mode 0 is MODE_PRIVATE, and commit writes synchronously on the
				// calling thread. Until the box is touched, the key may be absent.
				SharedPreferences remindvaluesInfo = context.getSharedPreferences("no_remind", 0);
				if(isCheck){
					remindvaluesInfo.edit().putInt("is_no_remind", 1).commit();	
				}else {
					remindvaluesInfo.edit().putInt("is_no_remind", -1).commit();
				}
				}
			});
         }
         if(l!=null){
        	 powerDialog.findViewById(R.id.power_dialog_positive_btn).setOnClickListener(l);
        	 powerDialog.findViewById(R.id.power_dialog_negative_btn).setOnClickListener(l);
         }
         TextView description = (TextView)powerDialog.findViewById(R.id.power_dialog_notify);
         // Unlike createPowerDialog, both the message and the title come from the caller here.
         description.setText(conText);
         TextView titleTxt = (TextView)powerDialog.findViewById(R.id.dialog_title);
         titleTxt.setText(title);
         return powerDialog;
    }
    /**
     * screenOrientation is a width in pixels. The cast truncates, so 1080 gives 972 and 1000 gives
     * 900. Height wraps the content. FLAG_NOT_FOCUSABLE keeps key input with the window behind.
     */
    public static LayoutParams createCenteredLayoutParams(Context context, int screenOrientation) {
        int maxWindowWidth = (int)(screenOrientation * 0.9);
        LayoutParams layoutParams = new LayoutParams(
                maxWindowWidth, LayoutParams.WRAP_CONTENT,
                LayoutParams.TYPE_SYSTEM_ALERT,
                LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT );
        layoutParams.gravity = Gravity.CENTER;
        return layoutParams;
    }

    /**
     * FLAG_NOT_TOUCH_MODAL lets touches outside the window pass to windows behind, and
     * FLAG_WATCH_OUTSIDE_TOUCH still reports them as ACTION_OUTSIDE. The window stays focusable,
     * and FLAG_DIM_BEHIND with dimAmount 0.5 half-darkens everything beneath it.
     */
    public static LayoutParams createDimmedLayoutParams(Context context, int screenOrientation) {
        int maxWindowWidth = (int)(screenOrientation * 0.9);
        LayoutParams layoutParams = new LayoutParams(
                maxWindowWidth, LayoutParams.WRAP_CONTENT,
                LayoutParams.TYPE_SYSTEM_ALERT, LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | LayoutParams.FLAG_DIM_BEHIND, PixelFormat.TRANSPARENT );
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.dimAmount = 0.5f;
        return layoutParams;
    }
    
    /**
     * Takes no width, so both dimensions wrap the content. It is not focusable but still watches
     * outside touches.
     */
    public static LayoutParams createDefaultLayoutParams() {
    	LayoutParams layoutParams = new LayoutParams(
    			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
    			LayoutParams.TYPE_SYSTEM_ALERT, LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
    			| LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT );
    	layoutParams.gravity = Gravity.CENTER;
    	return layoutParams;
    }
    
    public static void removeWindowView(Context context, View view) {
        if (view == null || context == null) {
            throw new IllegalArgumentException();
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // removeView throws IllegalArgumentException if the view is not currently attached to this
        // WindowManager, for example if it is removed twice.
        wm.removeView(view);
    }
}
