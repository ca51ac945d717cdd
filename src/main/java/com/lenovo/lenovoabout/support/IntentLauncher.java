/*
 * Starts external activities from the held Context: openUrl sends a view intent for the parsed
 * URL, and sendMail sends a send-to intent with a mailto: URI. Any exception from startActivity,
 * such as no matching app, is caught rather than thrown.
 */
package com.lenovo.lenovoabout.support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentLauncher {
    Context context;

    public IntentLauncher(Context context) {
        this.context = context;
    }

    public void openUrl(String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendMail(String mail) {
        try {
            context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mail)));
        } catch (Exception e) {
        }
    }
}
