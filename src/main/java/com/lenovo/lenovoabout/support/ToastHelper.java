/*
 * Shows short toasts from string resources on the main thread, whatever thread calls showToast.
 * They are shown only while enabled, which setEnabled can switch off.
 */
package com.lenovo.lenovoabout.support;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
    Context context;
    MainThreadDispatcher dispatcher = new MainThreadDispatcher();
    boolean enabled = true;

    public ToastHelper(Context context) {
        this.context = context;
    }

    public void setEnabled(boolean enable) {
        this.enabled = enable;
    }

    /**
     * enabled is checked when showToast is called, not when the posted runnable later runs.
     */
    public void showToast(final int toastResId) {
        if (enabled) {
            dispatcher.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, toastResId, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
