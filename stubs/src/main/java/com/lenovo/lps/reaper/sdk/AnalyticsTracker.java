// Stand-in for the OEM analytics SDK's event tracker (com.lenovo.lps.reaper.sdk), which is not
// available: it takes the calls and sends nothing.
package com.lenovo.lps.reaper.sdk;

import android.content.Context;

import com.lenovo.lps.reaper.sdk.api.ParamMap;

public class AnalyticsTracker {
    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void trackEvent(String category, String action, String label, int value) {
    }

    public void trackEvent(String category, String action, String label, int value, ParamMap params) {
    }

    public void initialize(Context context) {
    }

    public void setParam(int index, String key, String value) {
    }

    public void trackPause(Context context) {
    }

    public void trackResume(Context context) {
    }
}
