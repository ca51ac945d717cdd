/*
 * Controls the feedback row of the about screen. onAccept shows the row only when the feedback
 * activity resolves on the device and AboutConfig enables it. It then wires a tap to open
 * FeedbackActivity and a long press to open MyFeedbackActivity. Both intents carry this app's
 * package name, the entry tag "about" and the configured theme. Launch failures are caught and
 * ignored, so a tap that cannot start an activity has no visible effect.
 */
package com.lenovo.lenovoabout;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.lenovo.feedback.feedback.FeedbackActivity;
import com.lenovo.feedback.feedback.query.MyFeedbackActivity;
import com.lenovo.lenovoabout.ui.ActionCallback;
import com.lenovo.lenovoabout.ui.ListItemView;
import com.lenovo.powercenter.R;

import java.util.List;

public class FeedbackItemPresenter implements ActionCallback {
    LenovoAboutActivity activity;
    ListItemView feedbackItem;
    PackageManager packageManager;

    public FeedbackItemPresenter( LenovoAboutActivity poActivity) {
        activity = poActivity;
        // The row is looked up once, at construction, so the activity's layout must already be set
        // by then.
        feedbackItem = (ListItemView) activity.findViewById(R.id.tivFeedback);
        packageManager = activity.getPackageManager();
    }

    @Override
    public void onAccept() {
        // 是否有可供反馈的Activity
        boolean can_feedback = isFeedbackAvailable();
        // 如果有并且需要展示反馈的Item
        if (can_feedback && activity.aboutConfig.isShowFeedback())
            // Item显示
            feedbackItem.setVisibility(View.VISIBLE);
        else
            // 不显示
            feedbackItem.setVisibility(View.GONE);

        // 设置点击事件
        feedbackItem.setOnClickListener(new View.OnClickListener() {
            // Listeners are attached even when the row is GONE; they only take effect once the row
            // is visible.
            @Override
            public void onClick( View view) {
                // 反馈Activity
                Intent intent = buildFeedbackIntent();
                try {
                    // 启动反馈Activity
                    activity.startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
        // 设置长按事件
        feedbackItem.setLongClickable(true);
        // Returning true marks the long press as handled, so the ordinary click listener does not
        // also fire.
        feedbackItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick( View view) {
                try {
                    // 进入到我的反馈页面的Activity
                    activity.startActivity(buildMyFeedbackIntent());
                } catch (Exception e) {
                }
                return true;
            }
        });
    }

    /**
     * 检查是否有可以处理反馈的Activity
     * */
    boolean isFeedbackAvailable() {
        // Resolves the same explicit intent that a tap would launch; a null or empty list means
        // nothing can handle it, and the row stays hidden.
        List<ResolveInfo> handlers = packageManager.queryIntentActivities(buildFeedbackIntent(), PackageManager.MATCH_DEFAULT_ONLY);
        return handlers != null && handlers.size() > 0;
    }

    /**
     * 构建反馈页面的Intent
     * */
    Intent buildFeedbackIntent() {
    	Intent intent = new Intent(activity, FeedbackActivity.class);
        intent.putExtra("pkgname", activity.getPackageName());
        intent.putExtra("entry", "about");
        intent.putExtra("theme", activity.aboutConfig.getTheme());
        return intent;
    }

    /**
     * 构建我的反馈页面
     * */
    Intent buildMyFeedbackIntent() {
    	Intent intent = new Intent(activity, MyFeedbackActivity.class);
        intent.putExtra("pkgname", activity.getPackageName());
        intent.putExtra("entry", "about");
        intent.putExtra("theme", activity.aboutConfig.getTheme());
        return intent;
    }

    @Override
    public void onReject() {
    }
}
