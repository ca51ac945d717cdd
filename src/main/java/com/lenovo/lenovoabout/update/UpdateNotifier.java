/*
 * Posts and cancels the update notifications for one package. The ids come from
 * NotificationIdAllocator at construction, so every notifier for the same package uses the same
 * pair. A new notification therefore replaces the old one instead of stacking. The update
 * notification opens the update activity for the package. Progress notifications are built by
 * callers and posted under the second id.
 */
package com.lenovo.lenovoabout.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lenovo.lenovoabout.LenovoUpdateInfoActivity;
import com.lenovo.lenovoabout.core.AboutConfig;
import com.lenovo.lenovoabout.utils.UpdateInfo;
import com.lenovo.powercenter.R;

public class UpdateNotifier
{
    NotificationManager notificationManager;
    Context context;
    int updateNotificationId;
    int progressNotificationId;
    String packageName;
    AboutConfig aboutConfig;
    NotificationIdAllocator idAllocator = NotificationIdAllocator.getInstance();

    public UpdateNotifier(Context context, String packageName)
        {
        this.context = context;
        this.packageName = packageName;
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        aboutConfig = new AboutConfig(context);
        updateNotificationId = idAllocator.getUpdateId(packageName);
        progressNotificationId = idAllocator.getProgressId(packageName);
        }

    public void showUpdateNotification(LocalAppInfo local_app, UpdateInfo update_info)
        {
        // The title is the app label followed by the new-version string resource.
        String contentTitle = local_app.label + getString(R.string.SUS_FIND_NEW_VERSION);
        String contentText = getString(R.string.SUS_NEW_VERSION) + ":" + update_info.getVersionName();
        Notification.Builder builder = new Notification.Builder(context);
        // 自动消失
        builder.setAutoCancel(true);
        // 设置顶部状态条图标
        builder.setSmallIcon(aboutConfig.getIconUpdateStatusBar());
        // 设定通知显示的时间
        builder.setWhen(System.currentTimeMillis());
        // 设置通知展开后的名字
        builder.setContentTitle(contentTitle);
        // 设置通知展开后的描述信息
        builder.setContentText(contentText);
        // 设置通知上的文字
        builder.setTicker(contentTitle);
        // 取消指示灯
        builder.setDefaults(0);
        // 设置点击事件
        Intent intent = new Intent(context, LenovoUpdateInfoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("package_name", packageName);
        int requestCode = updateNotificationId ;
        // Using the notification id as the request code keeps each package's PendingIntent
        // distinct, since intents that differ only in extras would otherwise match the same
        // PendingIntent.
        builder.setContentIntent(PendingIntent.getActivity(context, requestCode, intent, 0));
        // Posting under the fixed update id replaces any earlier update notification for this
        // package.
        postNotification(updateNotificationId, builder.build());
        }
       
    public void showProgressNotification(Notification progress)
    {
        postNotification(progressNotificationId, progress);
    }

    String getString(int resId)
        {
        return context.getString(resId);
        }

    public void postNotification(int id, Notification notification)
        {
        notificationManager.notify(id, notification);
        }

	/**
	 * Removes only the progress notification; the update notification stays until it is tapped
	 * (auto-cancel) or replaced.
	 */
	public void cancelProgressNotification()
	{
	    notificationManager.cancel(progressNotificationId);
	}

}
