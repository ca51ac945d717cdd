package com.lenovo.powercenter.bubble;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.lenovo.powercenter.service.PowerCenterService;

/**
 * The page a tap on the bubble opens: it fans out the shortcut buttons around the bubble and
 * stays until the bubble closes its detail page, closing the buttons when it goes. With no bubble
 * shown (brought back from Recents after the bubble was switched off) it leaves at once.
 */
public class DetailShortcutActivity extends Activity {
    private final BroadcastReceiver mCloseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceiver(mCloseReceiver,
                new IntentFilter("com.lenovo.powercenter.BUBBLE_CLOSE_DETAIL_PAGE"));
        BubbleUtity bubble = PowerCenterService.getBubbleInstance();
        if (bubble != null && BubbleUtity.isBubbleShown()) {
            bubble.openOrCloseDetailShortcutWindow();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mCloseReceiver);
        BubbleUtity bubble = PowerCenterService.getBubbleInstance();
        if (bubble != null) {
            bubble.closeDetailShortcutWindow();
        }
        super.onDestroy();
    }
}
