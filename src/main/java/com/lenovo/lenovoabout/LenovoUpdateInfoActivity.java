/*
 * Presents a new-version dialog for one package, the "package_name" extra or this app when that is
 * empty, using stored UpdateInfo for the version name, size and description. The positive button
 * starts the download through UpdateManager when a network is connected. Any dismissal records the
 * checkbox state and the offered version code in UpdatePreferences and finishes the activity. A
 * new intent reloads the package data and refills the same dialog, and any exception while
 * building or showing the dialog finishes the activity at once.
 */
package com.lenovo.lenovoabout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.lenovoabout.core.AboutConfig;
import com.lenovo.lenovoabout.core.UpdateManager;
import com.lenovo.lenovoabout.update.LocalAppInfo;
import com.lenovo.lenovoabout.update.UpdatePreferences;
import com.lenovo.lenovoabout.support.NetworkChecker;
import com.lenovo.lenovoabout.support.ToastHelper;
import com.lenovo.lenovoabout.utils.UpdateInfo;
import com.lenovo.powercenter.R;

public class LenovoUpdateInfoActivity extends Activity {

    LocalAppInfo appInfo;
    UpdateInfo updateState;
    Dialog dialog;
    ImageView appIcon;
    TextView versionText;
    TextView descriptionText;
    CheckBox promptCheckBox;
    UpdatePreferences updateStore;
    UpdateManager updateDownloader;
	NetworkChecker networkHelper;
	ToastHelper messageToaster;
	AboutConfig aboutConfig;
	String packageName;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        aboutConfig = new AboutConfig(this);
        // The theme is set before the dialog is built; "dark" picks the dark style and any other
        // value the light one.
        String theme = aboutConfig.getTheme();
        if("dark".equals(theme))
        	setTheme(R.style.UpdateActivityTheme_Dark);
        else
        	setTheme(R.style.UpdateActivityTheme_Light);
        
		networkHelper = new NetworkChecker(this);
		messageToaster = new ToastHelper(this);

		loadPackage();
        
        showDialog();
    }

	private void loadPackage() {
		// A missing or empty extra falls back to this app's package; the helpers below are rebuilt
		// for whichever package is chosen, so onNewIntent can switch packages.
		packageName = getIntent().getStringExtra("package_name");
		if(TextUtils.isEmpty(packageName))
			packageName = getPackageName();
		
		appInfo = new LocalAppInfo(this, packageName);
		updateStore = new UpdatePreferences(this, packageName);
		updateDownloader = new UpdateManager(this, packageName);

		// Snapshot of stored update info, read once per load and used by fillDialogContent and the
		// dismiss listener.
		updateState = updateStore.getUpdateInfo();
	}
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        // setIntent makes loadPackage read the new extra instead of the one from the first launch.
        setIntent(intent);
        
        loadPackage();
        // createDialog reuses the existing dialog, so only the fields filled by fillDialogContent
        // change, the title among them.
        showDialog();
    }

    private void showDialog() {
        // A failure in any of the four steps, such as a fileSize that is not a number, finishes
        // the activity instead of showing a partly filled dialog.
        try {
            createDialog();
            fillDialogContent();
            bindDismissListener();
            dialog.show();
        } catch (Exception e) {
            finish();
        }
    }

    private void createDialog() {
        if (dialog == null) {
        	// The theme argument for the builder is 5, or 4 when the config theme is "dark".
        	int theme = 5;
			if("dark".equals(aboutConfig.getTheme()))
				theme = 4;
			AlertDialog.Builder builder = new AlertDialog.Builder(this, theme);
            builder.setTitle(appInfo.label + " " + getString(R.string.SUS_FIND_NEW_VERSION));
            builder.setCancelable(true);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(R.string.SUS_UPDATE, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                	// Without a network only a toast is shown; otherwise the download starts. Either
                	// way the dialog closes (an AlertDialog button dismisses it), and the dismiss
                	// listener finishes the activity.
                	if(!networkHelper.isConnected()){
        				messageToaster.showToast(R.string.SUS_MSG_FAIL_NETWORKUNAVAILABLE);
                	}else{
	                    updateDownloader.downloadUpdate();
	                    LenovoUpdateInfoActivity.this.dialog.dismiss();
                	}
                }
            });
            
            // The inflated views are kept in fields, so a reused dialog can be refilled by
            // fillDialogContent without inflating again.
            final View contentView = LayoutInflater.from(this).inflate(R.layout.ab_update_new_version_dialog, null);
    		versionText = (TextView) contentView.findViewById(R.id.tvVersionInfo);
    		descriptionText = (TextView) contentView.findViewById(R.id.tvDescription);
    		promptCheckBox = (CheckBox) contentView.findViewById(R.id.cbNewVersionPrompt);
    		appIcon = (ImageView)contentView.findViewById(R.id.ivAppIcon);
    		builder.setView(contentView);
    		
    		dialog = builder.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					updateStore.setNewVersionPrompt(promptCheckBox.isChecked());
                    updateStore.setPromptVersionCode(updateState.getVersionCode());
                    LenovoUpdateInfoActivity.this.finish();
				}
				
			});
        }
    }

    private void bindDismissListener() {
        // Set on every showDialog, replacing the listener from createDialog; it reads updateStore
        // and updateState at dismissal time, so it saves against the package loaded last.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                updateStore.setNewVersionPrompt(promptCheckBox.isChecked());
                updateStore.setPromptVersionCode(updateState.getVersionCode());
                LenovoUpdateInfoActivity.this.finish();
            }
        });
    }

    private void fillDialogContent() {
    	// fileSize must be a decimal byte count, because Long.parseLong throws on anything else
    	// and showDialog catches that; Formatter turns the count into localized size text.
    	String filesize = Formatter.formatFileSize(this, Long.parseLong(updateState.fileSize));
		String verName = getString(R.string.SUS_CURRENT_VERSION) + ":   " + appInfo.versionName + "\n" +
    			getString(R.string.SUS_NEW_VERSION) + ":   "+updateState.getVersionName() + "\n" +
				getString(R.string.SUS_UPDATEVERPROMPT_VERSIZE) + filesize;

        dialog.setTitle(appInfo.label + " " + getString(R.string.SUS_FIND_NEW_VERSION));
        versionText.setText(verName);
        appIcon.setImageDrawable(appInfo.getIcon());
        descriptionText.setText(updateState.updateDesc);
        // The checkbox starts from the stored prompt setting, and the dismiss listener writes its
        // state back.
        promptCheckBox.setChecked(updateStore.isNewVersionPrompt());
    }
}
