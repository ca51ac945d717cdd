/*
 * Shows an upgrade offer in a title-less activity built entirely from intent extras: version name,
 * file size, description, download URL, package identifiers and version code. "Upgrade now" hands
 * the URL, apk name, size and identifiers to UpgradeManager.download and closes the activity.
 * Cancel calls UpgradeManager.finish before closing. When the isManualUpgrade extra is exactly 0,
 * a checkbox appears whose listener records the offered version code as ignored in ModeSettings.
 * On API 11 and later, touching outside the dialog is prevented from closing it.
 */
package com.lenovo.powercenter.ui;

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
import com.lenovo.powercenter.data.ModeSettings;
import com.lenovo.powercenter.upgrade.UpgradeManager;
import com.lenovo.powercenter.utils.PowerLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Dialog offering an available upgrade for download.
 */
public class UpgradeDialog extends Activity {

    public static final String TAG = "PowerUpdateDialog";

    /**
     * Read once per instance and compared against HONEYCOMB (API 11), the level that added
     * setFinishOnTouchOutside.
     */
    private final int SDK_VERSION = Build.VERSION.SDK_INT;

    /**
     * Disables finishing on touch outside, where the platform supports it.
     */
    private void disableTouchOutside() {
        // Below API 11 the method does not exist, so there is nothing to call. Going through
        // reflection keeps the bytecode free of a direct reference to it.
        if (SDK_VERSION < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }

        // Every failure is only logged. The dialog still opens, but it may then close when the
        // user touches outside it.
        try {
            @SuppressWarnings("rawtypes")
            Class c = Class.forName("android.app.Activity");
            Method m = c.getMethod("setFinishOnTouchOutside", boolean.class);
            m.invoke(this, false);

        } catch (ClassNotFoundException e) {
            PowerLog.e(TAG, e.getMessage(), e);
        } catch (SecurityException e) {
            PowerLog.e(TAG, e.getMessage(), e);
        } catch (NoSuchMethodException e) {
            PowerLog.e(TAG, e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            PowerLog.e(TAG, e.getMessage(), e);
        } catch (IllegalAccessException e) {
            PowerLog.e(TAG, e.getMessage(), e);
        } catch (InvocationTargetException e) {
            PowerLog.e(TAG, e.getMessage(), e);
        } catch (RuntimeException e) {
            PowerLog.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The platform requires window features to be requested before setContentView adds
        // content, so this line must stay ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_update);
        disableTouchOutside();

        Intent i = getIntent();
        String versionName = i.getStringExtra("versionName");
        // Falls back to 0 bytes when the extra is missing, and that value is what gets formatted
        // and passed to the download.
        final long size = i.getLongExtra("fileSize", 0);
        String descprition = i.getStringExtra("appInfo");
        final String pkgName = i.getStringExtra("apkName");

        final String packageName = i.getStringExtra("packageName");

        final String channelkey = i.getStringExtra("channelkey");
        final String packageId = i.getStringExtra("packageId");

        final String downloadUrl = i.getStringExtra("url");
        final int versionCode = i.getIntExtra("versionCode", -1);
        // Defaults to -1. Only the value 0 reveals the checkbox; an absent extra or any other
        // value leaves it as the layout declares it.
        final int isNotPrompt = i.getIntExtra("isManualUpgrade", -1);

        if (isNotPrompt == 0) {
            CheckBox no_longer = (CheckBox) findViewById(R.id.not_prompt);
            no_longer.setOnCheckedChangeListener(new CheckListener(this, versionCode));
            no_longer.setVisibility(View.VISIBLE);
        }

        TextView dialogTitle = (TextView) findViewById(R.id.dialog_title);
        dialogTitle.setText(R.string.ts_update_dialog_title);

        // StringBuffer.append writes the text "null" for a null String, so a missing versionName
        // or appInfo extra appears literally in the dialog. The file size line goes through
        // Formatter.formatFileSize, which renders a byte count with a locale-aware unit.
        StringBuffer sbBuffer = new StringBuffer();
        sbBuffer.append(getString(R.string.lb_new_version_update)).append(versionName).append(
                "\n");
        sbBuffer.append(getString(R.string.lb_file_size)).append(
                Formatter.formatFileSize(this, size)).append("\n");
        sbBuffer.append(getString(R.string.lb_upgrade_note1)).append("\n");
        sbBuffer.append(getString(R.string.lb_upgrade_note2)).append("\n");
        sbBuffer.append(descprition);

        TextView dialogContent = (TextView) findViewById(R.id.dialog_content);
        dialogContent.setText(sbBuffer.toString());

        Button okbtn = (Button) findViewById(R.id.start_update);
        okbtn.setText(R.string.btn_upgrade_now);
        okbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The extras were captured as final locals above so this anonymous listener can
                // use them after onCreate returns.
                UpgradeManager.download(UpgradeDialog.this, downloadUrl, pkgName, size,
                        packageName, channelkey, packageId);
                finish();
            }
        });

        Button cancelbtn = (Button) findViewById(R.id.cancel_update);
        cancelbtn.setText(R.string.btn_cancel);
        cancelbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // UpgradeManager is notified before the activity closes, so the cancel path also
                // reaches it, not just the window.
                UpgradeManager.finish();
                finish();
            }
        });
    }

    /**
     * Built with the activity as context. Checking stores this dialog's version code as ignored,
     * and unchecking stores -1 to clear it. If the versionCode extra was missing, both actions
     * store -1.
     */
    private final class CheckListener implements CompoundButton.OnCheckedChangeListener {

        private ModeSettings mSetting = null;
        private int mVersionCode = -1;

        public CheckListener(Context context, int versionCode) {
            mSetting = new ModeSettings(context);
            mVersionCode = versionCode;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                mSetting.setVersionIgnored(mVersionCode);
            } else {
                mSetting.setVersionIgnored(-1);
            }
        }
    }
}
