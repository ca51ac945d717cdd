/*
 * Builds the intents that open the contacts list, the message list and the dialer. Each one sets
 * FLAG_ACTIVITY_NEW_TASK, so callers can start it from a context that is not an activity.
 */
package com.lenovo.powercenter.classicmode.apps;

import android.content.Intent;
import android.net.Uri;

/**
 * LauncherIntents for Classic Phone Launcher
 */
public class LauncherIntents {

    public static Intent createContactsIntent() {
        Intent intent = new Intent("com.android.contacts.action.LIST_CONTACTS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addCategory(Intent.CATEGORY_TAB);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static Intent createMmsIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Resolution goes by this MIME type together with ACTION_MAIN, and no data URI is set.
        intent.setType("vnd.android.cursor.dir/mms");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static Intent createDialIntent() {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // The tel URI carries no number, so the dialer opens with nothing filled in.
        Uri uri = new Uri.Builder().scheme("tel").build();
        intent.setData(uri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

}
