/*
 * Builds intents that open the contacts list, the messaging list and the phone dialer. Each sets
 * FLAG_ACTIVITY_NEW_TASK so it can be started from a context that is not an activity.
 */
package com.lenovo.powercenter.classicmode.tools;

import android.content.Intent;
import android.net.Uri;

public class SystemAppOperationAssistor {
    
    public static Intent getLaunchingContactIntent() {
        Intent intent = new Intent("com.android.contacts.action.LIST_CONTACTS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addCategory("android.intent.category.TAB");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
    
    public static Intent getLaunchingMmsIntent() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The messaging list is reached through this MIME type rather than a component, so any app
        // that handles the type can open.
        i.setType("vnd.android.cursor.dir/mms");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }
    
    public static Intent getLaunchPhoneCallIntent() {
        Intent i = new Intent(Intent.ACTION_DIAL);
        // A tel URI with no number opens the dialer with an empty entry field.
        i.setData(new Uri.Builder().scheme("tel").build());
        
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
   }
    
}
