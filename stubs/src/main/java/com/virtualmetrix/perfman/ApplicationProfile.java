// Stand-in for the vendor perf-manager class com.virtualmetrix.perfman.ApplicationProfile (VMX
// power engine service, not published): one profiled app with its current and supported power modes.
package com.virtualmetrix.perfman;

import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ApplicationProfile implements Parcelable {

    public enum PowerMode { PHONE_DEFAULT, MAX_SAVING, SMART_SAVING }

    private final PackageInfo mPackageInfo;
    private PowerMode mCurrentPowerMode;
    private final List<PowerMode> mSupportedPowerModes;

    public ApplicationProfile(PackageInfo packageInfo, PowerMode current, List<PowerMode> supported) {
        mPackageInfo = packageInfo;
        mCurrentPowerMode = current;
        mSupportedPowerModes = supported;
    }

    public PowerMode getCurrentPowerMode() {
        return mCurrentPowerMode;
    }

    public List<PowerMode> getSupportedPowerModes() {
        return mSupportedPowerModes;
    }

    public PackageInfo getApplicationPackageInfo() {
        return mPackageInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mPackageInfo, flags);
        dest.writeInt(mCurrentPowerMode.ordinal());
        dest.writeInt(mSupportedPowerModes.size());
        for (PowerMode m : mSupportedPowerModes) {
            dest.writeInt(m.ordinal());
        }
    }

    public static final Creator<ApplicationProfile> CREATOR = new Creator<ApplicationProfile>() {
        @Override
        public ApplicationProfile createFromParcel(Parcel in) {
            PackageInfo info = in.readParcelable(PackageInfo.class.getClassLoader());
            PowerMode current = PowerMode.values()[in.readInt()];
            int n = in.readInt();
            List<PowerMode> supported = new ArrayList<PowerMode>(n);
            for (int i = 0; i < n; i++) {
                supported.add(PowerMode.values()[in.readInt()]);
            }
            return new ApplicationProfile(info, current, supported);
        }

        @Override
        public ApplicationProfile[] newArray(int size) {
            return new ApplicationProfile[size];
        }
    };
}
