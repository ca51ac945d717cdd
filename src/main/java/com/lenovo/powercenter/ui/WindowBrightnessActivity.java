/*
 * Applies a brightness level passed in the intent to its own window unless the "auto" extra is
 * true, then finishes itself through a posted message.
 */
package com.lenovo.powercenter.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

public class WindowBrightnessActivity extends Activity {
	
	private final Handler handler = new BrighnessHandler(this) ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		boolean auto = getIntent().getBooleanExtra("auto", false);
		int systemBrightness = getIntent().getIntExtra("brightness", 10);
		if(!auto){
			Window window = getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();    
			// Scales the 0–255 extra to the window's 0–1 range; the default 10 gives about 0.039.
			lp.screenBrightness = systemBrightness / 255.0f;
			getWindow().setAttributes(lp); 
		}
		handler.sendEmptyMessage(0) ;
	}

	
	class BrighnessHandler extends Handler{

		BrighnessHandler(WindowBrightnessActivity activity) {
		}
		
		public void handleMessage(Message msg){
			finish() ;
			super.handleMessage(msg) ;
		}
		
		
	}
	
}
