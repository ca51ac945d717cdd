// Stand-in for the vendor's VMX engine service (the IProfileManager binder that the power engine's
// VMX tab binds): the engine itself is not rebuilt. It profiles the installed apps and keeps, per
// app, the power mode last set through changeProfilePowerMode; every app starts in PHONE_DEFAULT
// and supports all three modes. The start command and the tests offer it to bindService.
package com.virtualmetrix.perfman;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProfileManagerService extends IProfileManager.Stub {

    private final Context context;
    private final Map<String, ApplicationProfile.PowerMode> modes =
            new ConcurrentHashMap<String, ApplicationProfile.PowerMode>();

    public ProfileManagerService(Context context) {
        this.context = context;
    }

    @Override
    public List<ApplicationProfile> fetchProfiledApplications() {
        List<ApplicationProfile> profiles = new ArrayList<ApplicationProfile>();
        for (PackageInfo app : context.getPackageManager().getInstalledPackages(0)) {
            ApplicationProfile.PowerMode mode = modes.get(app.packageName);
            profiles.add(new ApplicationProfile(app,
                    mode == null ? ApplicationProfile.PowerMode.PHONE_DEFAULT : mode,
                    Arrays.asList(ApplicationProfile.PowerMode.values())));
        }
        return profiles;
    }

    @Override
    public boolean changeProfilePowerMode(ApplicationProfile profile, ApplicationProfile.PowerMode mode) {
        modes.put(profile.getApplicationPackageInfo().packageName, mode);
        return true;
    }
}
