/*
 * A small draggable icon shown in its own system window. ACTION_DOWN records where inside the view
 * the finger landed and its screen position. ACTION_MOVE moves the window so that point stays
 * under the finger. An ACTION_UP within 10 pixels of the down point counts as a tap, which opens
 * the popup of viewType and removes this icon. The status bar height is subtracted from every
 * screen y value.
 */
package com.lenovo.powercenter.upgrade;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.lenovo.powercenter.R;

import java.lang.reflect.Field;

/**
 * This class use to create the small window view.
 *
 */
public class FloatWindowView extends LinearLayout {
	/**
	 * Each constructor sets these from the inflated icon's layout size. WindowHelper reads them to
	 * size the window, so a view must be built before those params are first made.
	 */
	public static int iconWidth;
	public static int iconHeight;
	private float touchOffsetX;
	private float touchOffsetY;
	private float downRawY;
	private float downRawX;
	private float rawTouchX;
	private float rawTouchY;
	private WindowManager windowManager;
	private static int statusBarHeight;
	private WindowManager.LayoutParams layoutParams;
	private int viewType;
	private Context context;
	
	private boolean seekBarShown = false;
	private SeekBar seekBar;
	private int seekBarTimeout = 10;
	private Handler hideHandler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case 100:
				seekBarShown = false;
				seekBar.setVisibility(View.GONE);
				break;
			}
		}
	};
	
	public FloatWindowView(Context c,int type) {
		super(c);
		context = c; 
		viewType = type;
		windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater.from(context).inflate(R.layout.float_window_small, this);
		
		View view = findViewById(R.id.img_icon);
		iconWidth = view.getLayoutParams().width;
		iconHeight = view.getLayoutParams().height;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {  
        case MotionEvent.ACTION_DOWN:
        	touchOffsetX = event.getX();
        	touchOffsetY = event.getY();
        	
			downRawX = event.getRawX(); 
			downRawY = event.getRawY() - getStatusBarHeight(); 
			
			rawTouchX = event.getRawX(); 
			rawTouchY = event.getRawY() - getStatusBarHeight(); 
			
			break;  
        case MotionEvent.ACTION_MOVE: 
        	rawTouchX = event.getRawX(); 
	        rawTouchY = event.getRawY() - getStatusBarHeight(); 
	        updatePosition();  
            break;    
        case MotionEvent.ACTION_UP:

        	// Each axis must differ by strictly less than 10 pixels, so a drag that ends back near
        	// its start also counts as a tap.
        	if(downRawX < rawTouchX + 10.0F &&
        			downRawX > rawTouchX - 10.0F &&
        			downRawY < rawTouchY + 10.0F &&
        			downRawY > rawTouchY - 10.0F
        			){//点击事件
        		WindowHelper.showPopupView(context,viewType);
				WindowHelper.hideSmallWindow(context);
        	}
			break;  
        case MotionEvent.ACTION_CANCEL:
        	break;
        }
		return true;
	}

	/**
	 * Keeps the same params object that is passed to WindowManager.addView, so the x and y written
	 * by updatePosition move this window.
	 */
	public void setLayoutParams(WindowManager.LayoutParams smallLayoutParams) {
		this.layoutParams = smallLayoutParams;
	}  
	
	private void updatePosition() {//更新所加载快速弹窗的当前位置
		// With left-top gravity, x and y place the window's corner. For example, a touch at raw
		// (500, 800) with a 50-pixel status bar and offset (20, 30) gives x 480 and y 720.
		layoutParams.x = (int) (rawTouchX - touchOffsetX); 
		layoutParams.y = (int) (rawTouchY - touchOffsetY); 
		windowManager.updateViewLayout(this, layoutParams);
	}
	
	private int getStatusBarHeight() { 
		// The height is cached in a static field shared by all instances. If the lookup fails it
		// stays 0 and is retried on the next call.
		if (statusBarHeight == 0) { 
			try {
				Class<?> c = Class.forName("com.android.internal.R$dimen"); 
				Object o = c.newInstance(); 
				Field field = c.getField("status_bar_height");
				int x = (Integer) field.get(o);
				statusBarHeight = getResources().getDimensionPixelSize(x);
			} catch (Exception e) { 
				e.printStackTrace(); 
			} 
		} 
		return statusBarHeight; 
	} 
}
