/*
 * Builds alert views from layouts and shows or hides them as overlay windows through the system
 * WindowManager. A caller gets a view from one of the create methods, with its click listener
 * wired to the buttons. It passes that view to addView, and later hands the same instance to
 * removeView. The night-mode and low-battery alerts share one layout and both of its buttons, and
 * differ only in their label text. Both parameter methods produce centered, wrap-content,
 * non-focusable system-alert windows, so key input keeps going to the app behind them.
 */
package com.lenovo.powercenter.server;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.data.ModeSettings;

public class FloatWindowManager {
    public static void addView(Context context, View floatView) {
        if (floatView == null || context == null)
            throw new IllegalArgumentException();

        // addView always applies getAlertParams, never the cancellable variant.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // WindowManager throws if the same view is added twice or the app lacks permission to draw
        // system-alert windows.
        windowManager.addView(floatView, getAlertParams());
    }

    public static View createAlertNightModeWindow(Context context, View.OnClickListener listener) {
        if (context == null)
            throw new IllegalArgumentException();

        LayoutInflater flater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertWindow = flater.inflate(R.layout.layout_alert_window, null);
        // Both buttons get the same listener, so a listener that handles both must tell them apart
        // by the clicked view's id.
        if (listener != null && listener instanceof View.OnClickListener) {
            alertWindow.findViewById(R.id.alert_button_cancel)
                    .setOnClickListener(listener);
            alertWindow.findViewById(R.id.alert_button_switch)
                    .setOnClickListener(listener);
        }

        // The label is set here because the shared layout serves both the night-mode and the
        // low-battery alert.
        String labelText = context.getString(R.string.power_saver_nightmode_alert_window_label);
        TextView label = (TextView) alertWindow.findViewById(R.id.alert_window_label);
        label.setText(labelText);

        return alertWindow;
    }

    public static View creatAlertOldPackageWindow(Context context, View.OnClickListener listener) {
        if (context == null)
            throw new IllegalArgumentException();
        LayoutInflater flater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertWindow = flater.inflate(R.layout.layout_alert_old_package_window, null);
        // This listener is set without a null check; a null listener just leaves the button
        // without a handler.
        alertWindow.findViewById(R.id.alert_button_know)
                    .setOnClickListener(listener);
        return alertWindow;
    }

    public static View createAlertPoweLowWindow(Context context, View.OnClickListener listener) {
        if (context == null)
            throw new IllegalArgumentException();

        LayoutInflater flater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertWindow = flater.inflate(R.layout.layout_alert_window, null);
        if (listener != null && listener instanceof View.OnClickListener) {
            alertWindow.findViewById(R.id.alert_button_cancel)
                    .setOnClickListener(listener);
            alertWindow.findViewById(R.id.alert_button_switch)
                    .setOnClickListener(listener);
        }

        ModeSettings settings = new ModeSettings(context);
        ModeSettings.LowPowerModeConfig config = settings.getLowPowerModeConfig();
        // The configured low-power threshold fills the format argument of the title string.
        String labelText = context.getString(
                R.string.batt_monitor_alert_below_threshold_layout_title, config.getValue());
        TextView label = (TextView) alertWindow.findViewById(R.id.alert_window_label);
        label.setText(labelText);

        return alertWindow;
    }

    public static WindowManager.LayoutParams getAlertParams() {
        // WRAP_CONTENT sizes the window to the inflated layout, and the TRANSPARENT format lets
        // areas the layout leaves undrawn show what is behind.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT);
        lp.gravity = Gravity.CENTER;
        return lp;
    }

    public static WindowManager.LayoutParams getCancellableAlertParams() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT);
        lp.gravity = Gravity.CENTER;
        return lp;
    }

    public static void removeView(Context context, View floatView) {
        if (floatView == null || context == null) {
            throw new IllegalArgumentException();
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The view must be the exact instance given to addView; a view that is not attached makes
        // WindowManager throw IllegalArgumentException.
        windowManager.removeView(floatView);
    }
}
