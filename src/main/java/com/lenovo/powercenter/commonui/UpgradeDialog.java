/*
 * Dialog-styled activity that shows an available app update from details passed in its intent:
 * version name, formatted size, a network notice and a description. The update button hands the
 * download URL and package details to the upgrade manager and closes. Cancel tells the manager the
 * update is finished and closes. When the isManualUpgrade extra is 0, a checkbox lets the user
 * store this version code as one to ignore, or clear it again.
 */
package com.lenovo.powercenter.commonui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.DeviceFeatureUtils;
import com.lenovo.powercenter.settings.ModeSettingsHelper;
import com.lenovo.powercenter.upgrade.UpgradeManager;
import com.lenovo.powercenter.util.PowerLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UpgradeDialog extends Activity {
    
    /**
     * Read once per instance; enableFinishOnTouchOutside acts only on API level 11 or higher.
     */
    private final int sdkVersion = Build.VERSION.SDK_INT;

	/**
	 * Calls Activity.setFinishOnTouchOutside(false) by reflection, so touches outside the dialog
	 * do not close it. Any reflection failure is logged, and the window keeps the platform's
	 * default behaviour.
	 */
	private void enableFinishOnTouchOutside() {
		if (sdkVersion >= 11) {
			try {
				Class<?> clz = Class.forName("android.app.Activity");
				java.lang.reflect.Method method = clz.getMethod(
						"setFinishOnTouchOutside", boolean.class);
				method.invoke(this, false);
			} catch (ClassNotFoundException e) {
				PowerLog.logErrorWithThrowable("PowerUpdateDialog",
						e.getMessage(), e);
			} catch (SecurityException e) {
				PowerLog.logErrorWithThrowable("PowerUpdateDialog",
						e.getMessage(), e);
			} catch (NoSuchMethodException e) {
				PowerLog.logErrorWithThrowable("PowerUpdateDialog",
						e.getMessage(), e);
			} catch (IllegalArgumentException e) {
				PowerLog.logErrorWithThrowable("PowerUpdateDialog",
						e.getMessage(), e);
			} catch (IllegalAccessException e) {
				PowerLog.logErrorWithThrowable("PowerUpdateDialog",
						e.getMessage(), e);
			} catch (InvocationTargetException e) {
				PowerLog.logErrorWithThrowable("PowerUpdateDialog",
						e.getMessage(), e);
			} catch (RuntimeException e) {
				PowerLog.logErrorWithThrowable("PowerUpdateDialog",
						e.getMessage(), e);
			}
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must come before setContentView, because a window feature cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);        
        setContentView(R.layout.dialog_upgrade);        
        enableFinishOnTouchOutside();
        Intent it = getIntent();

        final String versionName = it.getStringExtra("versionName");
        // A missing size defaults to 0 and a missing version code to -1. Missing strings stay null
        // and appear as the text "null" when appended to the message.
        final long fileSize = it.getLongExtra("fileSize", 0);
        final String descprition = it.getStringExtra("appInfo");
        final String pkgName = it.getStringExtra("apkName");
        final String packageName = it.getStringExtra("packageName");
        final String channelkey = it.getStringExtra("channelkey");
        final String packageId = it.getStringExtra("packageId");
        final String downloadUrl = it.getStringExtra("url");
        final int versionCode = it.getIntExtra("versionCode",-1);
        
        final int isNotPrompt = it.getIntExtra("isManualUpgrade",-1);
        // Any other value, including a missing extra (-1), leaves the checkbox hidden.
        if (isNotPrompt == 0) {
        	CheckBox checkbox = (CheckBox) findViewById(R.id.dont_prompt_next);
	        checkbox.setOnCheckedChangeListener(new NoPromptListener(this,versionCode));
	        checkbox.setVisibility(View.VISIBLE);
        }
        
        TextView tvTitle = (TextView) findViewById(R.id.title);
        tvTitle.setText(R.string.SUS_VERSIONUPDATE);
        StringBuilder formattedMessage = new StringBuilder();
        formattedMessage.append(getString(R.string.SUS_UPDATEVERPROMPT_VERNAME))
                .append(versionName).append("\n");
        formattedMessage.append(getString(R.string.SUS_UPDATEVERPROMPT_VERSIZE))
                .append(Formatter.formatFileSize(this, fileSize)).append("\n");
        formattedMessage
                .append(DeviceFeatureUtils.replaceWlanString(getString(R.string.SUS_UPDATESIZEPROMPT_WLAN)))
                .append("\n");
        formattedMessage.append(getString(R.string.SUS_UPDATEDESC)).append("\n").append(descprition);
        TextView tvContent = (TextView) findViewById(R.id.message);
        tvContent.setText(formattedMessage.toString());
        
        Button okbtn = (Button) findViewById(R.id.positiveButton);
        okbtn.setText(R.string.SUS_UPDATE);
        okbtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // finish() follows right away; the download is handed off with this activity as
                // its context.
                UpgradeManager.downloadApp(UpgradeDialog.this,downloadUrl,
                		pkgName,fileSize,packageName,channelkey,packageId);
                finish();
            }});
        
        Button cancelbtn = (Button) findViewById(R.id.negativeButton);
        cancelbtn.setText(R.string.cancel);
        cancelbtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	// Tells the manager the prompt ended without a download before the dialog closes.
            	UpgradeManager.finishUpdate();
                finish();
            }});

    }


	/**
	 * Keeps the version code captured at creation. Checking the box stores it as the ignored
	 * version and unchecking resets the ignored version to -1, so after any toggling the last
	 * state wins.
	 */
	private final class NoPromptListener implements
			CompoundButton.OnCheckedChangeListener {

		private ModeSettingsHelper settingsHelper = null;
		private int pendingVersionCode = -1;

		public NoPromptListener(Context ctx, int versionCode) {
			settingsHelper = new ModeSettingsHelper(ctx);
			pendingVersionCode = versionCode;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (isChecked)
				settingsHelper.setIgnoreVersion(pendingVersionCode);
			else
				settingsHelper.setIgnoreVersion(-1);
		}
	}

}
