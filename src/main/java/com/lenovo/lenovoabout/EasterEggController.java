package com.lenovo.lenovoabout;

import android.view.View;

import com.lenovo.lenovoabout.core.ConfigChecker;
import com.lenovo.lenovoabout.ui.ActionCallback;
import com.lenovo.powercenter.R;

public class EasterEggController implements ActionCallback {
    long lastClickTime = -1;
    int iconClickCount = 0;
    int copyrightClickCount = 0;
    LenovoAboutActivity activity;
    ConfigChecker promptHandler;

    public EasterEggController(LenovoAboutActivity poActivity) {
        activity = poActivity;
        promptHandler = new ConfigChecker(activity);
    }

    /**
     * 判断是否是双击
     * */
    boolean isDoubleClick() {
        // The first call compares against -1, so the difference is huge and the result is false.
        // Every call also stores the current time, so a slow tap starts a new two-second window.
        long last_click_time = lastClickTime;
        lastClickTime = System.currentTimeMillis();
        return System.currentTimeMillis() - last_click_time < 2000;
    }

    // 是否解锁
    boolean isUnlocked() {
        return iconClickCount >= 2 && copyrightClickCount >= 2;
    }

    /**
     * 监听图标和版权声明的点击事件，同时解锁
     * */
    @Override
    public void onAccept() {
        // 如果点击的是App图标
        activity.findViewById(R.id.ivAppIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                if (isDoubleClick()) {
                    iconClickCount++;
                    unlockEasterEgg();
                } else
                    iconClickCount = 1;
            }
        });

        // 如果点击的是版权声明
        activity.findViewById(R.id.llCopyright).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                if (isDoubleClick()) {
                    copyrightClickCount++;
                    unlockEasterEgg();
                } else
                    copyrightClickCount = 1;
            }
        });
    }

    @Override
    public void onReject() {
    }

    /**
     * 图标和版权声明的连续点击计数都达到2后解锁
     * */
    private void unlockEasterEgg() {
        if (isUnlocked()) {
            iconClickCount = 0;
            copyrightClickCount = 0;
            try {
                promptHandler.collectResults();
                promptHandler.showResults();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
