/*
 * Pins or releases cpu0's frequency limits through CpuFreqUtils, and does nothing unless the
 * scaling driver name contains "msm". modulateCpu and restoreCpu open the same way: make sure the
 * cpu0 scaling files are owned by root and writable, by checking and then chown/chmod only if the
 * check fails. On the isSamSung branch, reached only when the driver name also contains "exynos",
 * modulateCpu stores the current governor in ModeSettingsHelper and switches to "userspace".
 * restoreCpu later puts that governor back and clears the stored value, so the two calls are meant
 * to be used as a pair.
 */
package com.lenovo.powercenter.upgrade;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.powercenter.settings.ModeSettingsHelper;
import com.lenovo.powercenter.util.PowerLog;

public final class CpuFreqStrategy {
    public static void modulateCpu(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        final String platform = CpuFreqUtils.getScalingDriver();
        if (!CpuFreqUtils.isMsmPlatform(platform)) {
            PowerLog.logDebug("CpuFMStrategy", "modulate cpu  dont support  platform = " + platform);
            return;
        }
        final boolean isSamSung = CpuFreqUtils.isExynosPlatform(platform);
        boolean isFailedRooted = false;
        // The && means setScalingFileRoot runs only when the check fails, so it is skipped when
        // the files already qualify.
        if (!CpuFreqUtils.isScalingFileRooted(context, isSamSung) && !CpuFreqUtils.setScalingFileRoot(context, isSamSung)) {
            isFailedRooted = true;
        }
        if (isFailedRooted) {
            PowerLog.logDebug("CpuFMStrategy", "modulate  cpu  setScalingFileRoot  failed");
            return;
        }
        // Max and min get the same low-level index, which pins cpu0 to a single table entry; the
        // governor is left unchanged on this path.
        if (!isSamSung) {
            final int lowFreq = CpuFreqUtils.getModulateLowIndex();
            CpuFreqUtils.setFrequency(context, platform, lowFreq, lowFreq);
            return;
        }
        final String curFreqMode = CpuFreqUtils.getScalingGovernor(context);
        if (TextUtils.isEmpty(curFreqMode)) {
            PowerLog.logDebug("CpuFMStrategy", "modulate cpu   samsung  failed to get curFreqMode ");
            return;
        }
        final ModeSettingsHelper settings = new ModeSettingsHelper(context);
        // The governor is saved before the switch so restoreCpu can put it back. It is stored even
        // if the switch that follows fails. A userspace governor is not saved, so an earlier saved
        // value is kept.
        if (!"userspace".equals(curFreqMode)) {
            settings.setCpuScalingDriver(curFreqMode);
        }
        // A governor that is already "userspace" counts as success without writing it again.
        boolean isFailedSetGovernor = ("userspace".equals(curFreqMode) || CpuFreqUtils.setScalingGovernor(context, "userspace")) ? false : true;
        if (isFailedSetGovernor) {
            PowerLog.logDebug("CpuFMStrategy", "modulate cpu  samsung  setFreqMode  failed");
            return;
        }
        final int levelFreq = CpuFreqUtils.getModulateNormalIndex();
        CpuFreqUtils.setFrequency(context, platform, levelFreq, levelFreq);
    }

    public static void restoreCpu(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        final String platform = CpuFreqUtils.getScalingDriver();
        if (!CpuFreqUtils.isMsmPlatform(platform)) {
            return;
        }
        final boolean isSamSung = CpuFreqUtils.isExynosPlatform(platform);
        boolean isFailedRooted = false;
        if (!CpuFreqUtils.isScalingFileRooted(context, isSamSung) && !CpuFreqUtils.setScalingFileRoot(context, isSamSung)) {
            isFailedRooted = true;
        }
        if (isFailedRooted) {
            PowerLog.logDebug("CpuFMStrategy", "modulate  cpu  setScalingFileRoot  failed");
            return;
        }
        // Max and min come from different table levels (1 and 5), so this widens the range that
        // modulateCpu collapsed to a single index.
        CpuFreqUtils.setFrequency(context, platform, CpuFreqUtils.getRestoreMaxIndex(), CpuFreqUtils.getRestoreMinIndex());
        if (isSamSung) {
            ModeSettingsHelper settings = new ModeSettingsHelper(context);
            final String preFreqMode = settings.getCpuScalingDriver();
            if (!TextUtils.isEmpty(preFreqMode)) {
                boolean isSucess = CpuFreqUtils.setScalingGovernor(context, preFreqMode);
                PowerLog.logDebug("CpuFMStrategy", "restoreCpu  setFreqMode   isSucess = " + isSucess + " preFreqMode = " + preFreqMode);
                // Clearing the value stops a later restore from reapplying it; it is cleared
                // whether or not isSucess is true.
                settings.setCpuScalingDriver(null);
            }
        }
    }
}
