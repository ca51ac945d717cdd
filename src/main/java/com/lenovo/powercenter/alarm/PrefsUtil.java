package com.lenovo.powercenter.alarm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Whether the VMX power engine is on the device: VmxFragment binds its profile manager service
 * by the action com.virtualmetrix.perfman.IProfileManager, so the engine counts as supported when
 * a service answers that action.
 */
public class PrefsUtil {

    private final Context context;

    public PrefsUtil(Context context) {
        this.context = context;
    }

    public boolean isSupported() {
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
                new Intent("com.virtualmetrix.perfman.IProfileManager"), 0);
        return services != null && !services.isEmpty();
    }
}
