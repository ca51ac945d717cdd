/*
 * Builds a diagnostic report of the about module's setup and shows it in a dialog.
 * collectResults() fills the shared results list with three kinds of rows: rows for the
 * restriction flags, every name/value pair the ReflectionDumper reports for a fresh AboutConfig,
 * and presence checks run through a PackageScanner on this app's package. The presence checks
 * cover activities, receivers, metadata and permissions. showResults() only renders that list, so
 * the dialog is empty unless collectResults() ran first. Level 1 rows mark a restriction in effect
 * or a missing item and are drawn in red.
 */
package com.lenovo.lenovoabout.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lenovo.lenovoabout.support.PackageScanner;
import com.lenovo.lenovoabout.support.ReflectionDumper;

import java.util.ArrayList;

public class ConfigChecker {

    Activity activity;
    AboutConfig config;
    PackageManager packageManager;
    ReflectionDumper probe;
    PackageScanner componentChecker;

    public ConfigChecker(Activity activity) {
        probe = new ReflectionDumper();
        this.activity = activity;
        // A separate AboutConfig that reads the same preferences file, so the report reflects
        // committed values.
        config = new AboutConfig(activity);
        packageManager = activity.getPackageManager();
        componentChecker = new PackageScanner(activity);
    }

    /**
     * One row of the report; showResults() draws level 1 in red and every other level in blue.
     */
    public static class CheckResult {
        public int level = 0;
        public String title;
        public String content;

        public CheckResult(int level, String title, String content) {
            this.level = level;
            this.title = title;
            this.content = content;
        }
    }

    /**
     * Filled by collectResults() and read by showResults(); cleared at the start of each
     * collection so repeated runs do not duplicate rows.
     */
    ArrayList<CheckResult> results = new ArrayList<ConfigChecker.CheckResult>();

    public void collectResults() throws Exception {
        results.clear();
        // CmccVersion
        results.add(new CheckResult(config.isCmcc() ? 1 : 0, "Cmcc: 移动定制版", config.isCmcc()
                ? "移动定制版, 不显示检查更新，禁止后台检查更新, 联网操作弹窗提示用户." : "false"
        ));

        // RowVersion
        results.add(new CheckResult(config.isRow() ? 1 : 0, "row: 海外版", config.isRow()
                ? "海外版，隐藏检查更新，隐藏意见反馈, 隐藏QQ, 微博" : "false"
        ));

        // CTA Version
        results.add(new CheckResult(config.isCta() ? 1 : 0, "CTA: 工信部送测版", config.isCta()
                ? "工信部送测版，不显示检查更新，禁止后台检查更新, 联网操作弹窗提示用户." : "false"
        ));

        // BackgroundDataEnabled
        boolean backgroundDataEnable = config.isBackgroundDataEnable();
        // Inverted relative to the flags above: the row is highlighted when background data is
        // disabled, because validateConfigs() then turns automatic checks off.
        results.add( new CheckResult(backgroundDataEnable ? 0 : 1, "Background Data",
                backgroundDataEnable ? "允许后台数据" : "禁止后台数据, 自动检查更新失效"
        ));

        // Each name/value pair the dumper reports becomes a plain level 0 row, with the name
        // prefixed by "AboutConfig.".
        probe.dump(config, new ReflectionDumper.Listener() {
            @Override
            public void onValue(String name, String value) {
                results.add(new CheckResult(0, "AboutConfig." + name, value));
            }
        });

        // Runs the scan for this app's package before the component, metadata and permission
        // checks that follow.
        componentChecker.scan(activity.getPackageName());
        checkActivity("com.lenovo.lenovoabout.LenovoAboutActivity");
        checkActivity("com.lenovo.lenovoabout.LenovoUpdateInfoActivity");

        checkReceiver("com.lenovo.lenovoabout.LenovoNetReceiver");
        checkReceiver("com.lenovo.lenovoabout.UpdateAlarmReceiver");

        // Feedback components
        checkReceiver("com.lenovo.feedback.FeedbackBroadcastReceiver");
        checkActivity("com.lenovo.feedback.feedback.FeedbackActivity");
        checkActivity("com.lenovo.feedback.feedback.query.MyFeedbackActivity");
        checkActivity("com.lenovo.feedback.setting.SettingsActivity");
        checkActivity("com.lenovo.feedback.editimage.ImageEditActivity");
        checkActivity("com.lenovo.feedback.feedback.im.FeedbackIMActivity");

        checkMetaData("SUS_APPKEY");
        checkMetaData("SUS_CHANNEL");

        checkPermission("android.permission.INTERNET");
        checkPermission("android.permission.ACCESS_WIFI_STATE");
        checkPermission("android.permission.ACCESS_NETWORK_STATE");
        checkPermission("android.permission.MOUNT_UNMOUNT_FILESYSTEMS");
        checkPermission("android.permission.WRITE_EXTERNAL_STORAGE");
        checkPermission("android.permission.READ_PHONE_STATE");
        checkPermission("android.permission.WAKE_LOCK");
        checkPermission("android.permission.GET_TASKS");
        checkPermission("android.permission.READ_EXTERNAL_STORAGE");
        checkPermission("android.permission.GET_ACCOUNTS");
        checkPermission("android.permission.USE_CREDENTIALS");
        checkPermission("android.permission.READ_LOGS");
    }

    public void showResults() {
        // A light device-default dialog whose only content is a single TextView holding every row.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        dialogBuilder.setTitle("Check Results");
        final TextView text = new TextView(activity);
        text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Lets the TextView scroll when the report is longer than the dialog.
        text.setMovementMethod(new ScrollingMovementMethod());

        for (CheckResult r : results) {
            if (r.level == 1) {
                // Shows the title in bold with the content on the next line; level 1 rows are red
                // here and the else branch uses blue.
                text.append(Html.fromHtml(String.format("<font color=\"#FF0000\"><b>%s</b><br/>%s<br/></font>", r.title, r.content)));
            } else {
                text.append(Html.fromHtml(String.format("<font color=\"#0000FF\"><b>%s</b><br/>%s<br/></font>", r.title, r.content)));
            }
        }
        text.setPadding(10, 10, 10, 10);
        dialogBuilder.setView(text);
        // A null listener means the button just dismisses the dialog.
        dialogBuilder.setPositiveButton("OK", null);
        dialogBuilder.create().show();
    }

    void checkMetaData(String name) {
        String metaData = componentChecker.getMetaData(name);
        // If getMetaData returns null, TextUtils.isEmpty counts it as empty, so the row gets level
        // 1 and its content becomes the text "null" through the + "" concatenation.
        boolean hasMetadata = !TextUtils.isEmpty(metaData);
        results.add(new CheckResult(hasMetadata ? 0 : 1, name, metaData + ""));
    }

    /**
     * As in the other check methods, a found item gives a level 0 row with content "true", and a
     * missing one gives level 1 with "false".
     */
    void checkReceiver(String name) {
        boolean hasReceiver = componentChecker.hasReceiver(name);
        results.add(new CheckResult(hasReceiver ? 0 : 1, name, hasReceiver + ""));
    }

    void checkPermission(String name) {
        boolean hasPermission = componentChecker.hasPermission(name);
        results.add(new CheckResult(hasPermission ? 0 : 1, name, hasPermission + ""));
    }

    void checkActivity(String name) {
        boolean hasActivity = componentChecker.hasActivity(name);
        results.add(new CheckResult(hasActivity ? 0 : 1, name, hasActivity + ""));
    }
}
