package com.lenovo.powercenter.ui.phone.newer;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.lenovo.powercenter.ui.SplashActivity;

/**
 * Target of the charging notifications: the intent's action is the id of the notification that
 * was tapped ("2003", "2002"). Cancels that notification, opens the app and closes itself.
 */
public class NotificationCancelActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = getIntent().getAction();
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(Integer.parseInt(action));
        } catch (NumberFormatException e) {
            // no notification id in the intent: only open the app
        }
        Intent main = new Intent(this, SplashActivity.class);
        main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(main);
        finish();
    }
}
