/*
 * Drives one list row that shows, and acts on, the update status of a given package. The
 * constructor builds per-package readers and stores, plus UpdateManager and UpdateInspectorImpl
 * subclasses whose start and end callbacks all call refreshStatus, so the row is redrawn whenever
 * a check or download changes state. onAccept may start an automatic check, drops stored update
 * info that is not newer than the installed version, draws the row and wires its click.
 * refreshStatus maps the check state into updateState, which the click handler uses to choose
 * between downloading and checking.
 */
package com.lenovo.lenovoabout;

import android.util.Log;
import android.view.View;

import com.lenovo.lenovoabout.core.UpdateManager;
import com.lenovo.lenovoabout.ui.ListItemView;
import com.lenovo.lenovoabout.update.LocalAppInfo;
import com.lenovo.lenovoabout.update.UpdateCheckState;
import com.lenovo.lenovoabout.update.UpdateInspector;
import com.lenovo.lenovoabout.update.UpdateInspectorImpl;
import com.lenovo.lenovoabout.update.UpdatePreferences;
import com.lenovo.lenovoabout.utils.UpdateInfo;
import com.lenovo.powercenter.R;

import java.io.File;

/**
 * 一个处理Present的通用类，里面的可以重要的成员有：UpdateManager和UpdateInspector
 * */
public class UpdateItemPresenter implements UpdateCheckable {
    // 1: 空闲, 2: 检查中, 3: 下载中, 4: 有可用更新
    int updateState = 1;
    /**
     * When true, status text goes in the title and the summary is hidden. When false, the title
     * keeps the app label (set in onAccept) and the status goes in the summary.
     */
    boolean statusOnTitle = true;
    // 父Activity
    LenovoAboutActivity activity;
    // 需要配置更新的Item
    ListItemView itemView;
    // 注意这个packageName，这个才是真正我们要检查更新的地方
    String packageName;
    /**
     * Obtained per package through forPackage; refreshStatus copies its getState codes 1 to 3
     * straight into updateState.
     */
    UpdateCheckState updateStatusReader;
    // 更新信息存储
    UpdatePreferences updateInfoStore;
    // 待检查App的本地信息
    LocalAppInfo updateNotifier;
    // 更新下载任务管理器
    UpdateManager downloadTask;
    // 更新检查器
    UpdateInspector updateDialog;

    /**
     * Only builds collaborators; nothing is drawn or listened to until onAccept runs.
     */
    public UpdateItemPresenter( LenovoAboutActivity poActivity,  ListItemView poCheckUpdateItem,  String psPackageName, boolean pbStatusOnTitle) {
        activity = poActivity;
        itemView = poCheckUpdateItem;
        packageName = psPackageName;
        statusOnTitle = pbStatusOnTitle;
        // 获取更新状态的读写API
        updateStatusReader = UpdateCheckState.forPackage(packageName);
        // 获取更新存储
        updateInfoStore = new UpdatePreferences(activity, packageName);
        // 本地App的信息
        updateNotifier = new LocalAppInfo(activity, packageName);
        // 下载更新的任务管理器
        downloadTask = new UpdateManager(activity, packageName) {
            @Override
            public void onDownloadStart() {
                refreshStatus();
            }

            @Override
            public void onDownloadComplete( File apkFile) {
                refreshStatus();
            }
        };
        updateDialog = new UpdateInspectorImpl(activity,packageName) {
            @Override
            public void onCheckStart() {
                refreshStatus();
            }

            @Override
            public void onCheckEnd() {
                refreshStatus();
            }
        };
    }

    /**
     * 重新检查更新
     * */
    public void recheckUpdate() {
        // 初始化当前需要更新的App的信息
        updateNotifier = new LocalAppInfo(activity, packageName);
        // 刷新状态
        refreshStatus();
    }

    @Override
    public void onAccept() {
        // 是否允许更新
        if (isUpdateAllowed()) {
            // 检查前隐藏加载框
            updateDialog.hideCheckingIndicator();
            // The automatic check runs only if isUpdateAllowed holds: the about-create auto-check
            // setting is on, a network is up (Wi-Fi if required) and packageName is this app's
            // own. Afterwards, stored info that is missing, or whose version code does not exceed
            // the installed one, is cleared and the stored update version is reset to 0.
            updateDialog.checkForUpdate(true,true);
        }

        // 获取更新信息相关的数据
        UpdateInfo last_update_info = updateInfoStore.getUpdateInfo();
        // 如果存在更新信息并且其版本高于当前版本
        if (last_update_info != null && updateNotifier.versionCode < last_update_info.getVersionCode()) {
        } else {
            // 则清空对应packagename的更新数据
            updateInfoStore.clearUpdateInfo();
            // 同时设置为0 ，表示没有更新
            updateInfoStore.setUpdateVersionCode(0);
        }

        // 刷新一下检查更新状态
        refreshStatus();

        // 设置更新Item的点击事件
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View onclick_view) {
                // The finally block redraws the row after every click, including the early returns
                // below.
                try {
                    // 如果当前没有网络连接，提示一下先连接网络才能更新
                    if (!activity.networkHelper.isConnected()) {
                        activity.messageToaster.showToast(R.string.SUS_MSG_FAIL_NETWORKUNAVAILABLE);
                        return;
                    }
                    // While a check or download is running, a click only logs; states 1 and 4 go
                    // on to the prompt.
                    if (updateState == 2 || updateState == 3) {
                        Log.d("LenovoAboutActivity", "tivCheckUpdate.onClick: in progress-" + updateState);
                        return;
                    }
                    // 设置已经点击了检查更新
                    updateInfoStore.setUpdateClicked(true);
                    // 通过提示执行更新操作
                    activity.promptHelper.promptThenRun("cmcc_prompt_btn", new Runnable() {
                        // Reads updateState when the Runnable executes, not when the click
                        // happened.
                        @Override
                        public void run() {
                            // 如果已有可用更新
                            if (updateState == 4) {
                                UpdateInfo last_update_info = updateInfoStore.getUpdateInfo();
                                // A download starts only if stored update info still exists;
                                // otherwise a click in state 4 does nothing.
                                if (last_update_info != null) {
                                    downloadTask.downloadUpdate();
                                }
                            } else if (updateState == 1) {
                                // 显示加载框
                                updateDialog.showCheckingIndicator();
                                // From idle, a manual check shows the checking indicator, unlike
                                // the automatic check in onAccept.
                                updateDialog.checkForUpdate(true, true);
                            }
                        }
                    });
                } finally {
                    // 刷新状态
                    refreshStatus();
                }
            }
        });
        // 如果状态不显示在标题上
        if (!statusOnTitle) {
            // 设置需要更新的App名称
            itemView.setTitle(updateNotifier.label);
            // This runs after the refreshStatus call above, so the summary shows the version name
            // until the next refresh.
            itemView.setTitleVisibility(View.VISIBLE);
            // 设置需要更新的App的版本名称
            itemView.setSummary(updateNotifier.versionName);
            itemView.setSummaryVisibility(View.VISIBLE);
        }
    }

    // 判断本App是否允许更新
    boolean isUpdateAllowed() {
        // 如果设置了当Activity创建的时候进行检查更新，并且当前的网络连接处于正常连接状态下，并且传递进来的Package等于本App的Package
        if (activity.aboutConfig.isAutoCheckUpdateOnAboutActivityCreate() && activity.networkHelper.isConnected() && activity.getPackageName().equals(packageName)) {
            // 如果设置了只有正常的WIfi网络下才被允许进行检查更新
            if (activity.aboutConfig.isAutoCheckUpdateOnlyWifi()) {
                // 那么如果是WiFi连接能检查更新
                return activity.networkHelper.isWifiConnected();
            }
            // 否则其他网络下也能检查更新
            return true;
        }
        // 这里务必要理解一个条件，只有设置了许可在Activity创建的时候进行检查更新，然后仅仅供检查本App更新
        return false;
    }

    @Override
    public void onReject() {
    }

    /**
     * 更新检查状态
     * */
    @Override
    public void refreshStatus() {
    	// 如果不是CMCC，并且不是ROW版
        if (!activity.aboutConfig.isCmcc() && !activity.aboutConfig.isRow()) {
            // 那么拿到最新的更新状态
            int update_status = updateStatusReader.getState();
            // Reached only when neither isCmcc nor isRow holds; otherwise updateState and the row
            // keep their previous values. For example, with code 1, a stored version code of 120,
            // an installed version of 110 and stored info present, the row first gets the idle
            // text, then update_now, and updateState becomes 4.
            switch (update_status) {
                case 1:	// 如果更新状态是空闲状态（也就是不处在更新流程中）
                    updateState = 1;
                    // 显示更新的资源
                    if (statusOnTitle)
                        showStatusResource(R.string.lenovo_about_update);
                    else
                        // 否则显示App当前的版本名称
                        showStatusText(updateNotifier.versionName);

                    UpdateInfo last_update_info = updateInfoStore.getUpdateInfo();
                    // 同时获取更新的中状态下的版本号 > 本App的当前版本号 、同时本地App最新的更新信息不为空
                    if (updateInfoStore.getUpdateVersionCode() > updateNotifier.versionCode && last_update_info != null) {
                    	// 也是显示更新的资源信息
                        showStatusResource(R.string.lenovo_about_update_now);
                        // 状态设为有可用更新
                        updateState = 4;
                    }
                    break;
                case 2:	// 如果当前是处于检查更新的状态
                    updateState = 2;
                    showStatusResource(R.string.ab_checking_update);
                    break;
                case 3:	// 如果当前处于下载状态
                    updateState = 3;
                    showStatusResource(R.string.ab_downloading_update);
                    break;
                // Any other code leaves updateState and the row untouched.
                default:
                    break;
            }
        }
    }

    /**
     * 更新Item上需要显示的提示信息，主要是setTitleVisibility和setSummaryVisibility
     * */
    void showStatusResource(int resource_id) {
        // The title is made visible in both modes, because the non-title mode still shows the app
        // label there.
        itemView.setTitleVisibility(View.VISIBLE);
        // 如果状态显示在标题上
        if (statusOnTitle) {
            // 设置标题为指定的资源ID的内容
            itemView.setTitleResource(resource_id);
            // 副标题不可视
            itemView.setSummaryVisibility(View.GONE);
        } else {
            // 否则副标题设置为指定的
            itemView.setSummaryResource(resource_id);
            itemView.setSummaryVisibility(View.VISIBLE);
        }
    }
    /**
     * 同上
     * */
    void showStatusText( String psText) {
        // Follows the same layout rules as showStatusResource, but with a literal string.
        itemView.setTitleVisibility(View.VISIBLE);
        if (statusOnTitle) {
            itemView.setTitle(psText);
            itemView.setSummaryVisibility(View.GONE);
        } else {
            itemView.setSummary(psText);
            itemView.setSummaryVisibility(View.VISIBLE);
        }
    }
}
