/*
 * Switches CPU frequency scaling between a narrowed setting and a wider one. Both entry points
 * first check the platform, then make sure the scaling files are rooted before changing any
 * frequency. modulateFreqIfNeeded pins min and max to one index: the medium index on non-Samsung
 * platforms, or the higher index on Samsung platforms after the governor is switched to userspace.
 * restoreFreqIfNeeded sets the max and min indices and, on Samsung, reapplies a governor read from
 * ModeSettings, then clears the recorded value. Each failure path logs and returns; only a null
 * context throws.
 */
package com.lenovo.powercenter.cpu;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.powercenter.data.ModeSettings;
import com.lenovo.powercenter.utils.PowerLog;

public class CpuFMStrategy {

    public static void modulateFreqIfNeeded(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        String platform = CpuFMTools.getPlatformName();
        if (!CpuFMTools.isPlatformSupported(platform)) {
            PowerLog.d("CpuFMStrategy", "modulate cpu " + " dont support "
                    + " platform = " + platform);
            return;
        }
        boolean ifSamsung = CpuFMTools.isSamsungPlatform(platform);
        // Because || short-circuits, setScalingFileRoot runs only when the files are not already
        // rooted. The ternary negates "rooted or rooting succeeded", so true here means both steps
        // failed.
        boolean isScalingFileNotRoot = CpuFMTools.isScalingFilesRooted(context, ifSamsung)
                || CpuFMTools.setScalingFileRoot(context, ifSamsung) ? false : true;
        if (isScalingFileNotRoot) {
            PowerLog.d("CpuFMStrategy", "modulate " + " cpu "
                    + " setScalingFileRoot " + " failed");
            return;
        }
        
        if (!ifSamsung) {
            int mediumIdex = CpuFMTools.getMediumFreqIndex();
            // Passing the same index as both bounds fixes the CPU at a single frequency step
            // instead of a range.
            CpuFMTools.setFrequency(context, platform, mediumIdex, mediumIdex);
        } else {
            String curFreqMode = CpuFMTools.getCurFreqGovernor(context);
            if (!TextUtils.isEmpty(curFreqMode)) {
                ModeSettings modeSharedPreference = new ModeSettings(context);
                // The current governor is recorded in ModeSettings before the governor is changed.
                // A userspace governor is not recorded, so an earlier recorded value is kept.
                if (!"userspace".equals(curFreqMode)) {
                    modeSharedPreference.setCurCpuScalingGovernor(curFreqMode);
                }
                // When the governor is already userspace, setFreqMode is never called and the
                // switch counts as successful. Otherwise the result of setFreqMode decides.
                boolean isSetFreqModeFailed = ("userspace".equals(curFreqMode) || 
                	CpuFMTools.setFreqMode(context, "userspace")) ? false : true;
               if (isSetFreqModeFailed) {
                   PowerLog.d("CpuFMStrategy", "modulate cpu " + " samsung "
                           + " setFreqMode " + " failed");
               } else {
                   int HigherIndex = CpuFMTools.getHigherFreqIndex();
                   // The higher index is applied only after the governor is userspace, so it is
                   // never set while another governor is active.
                   CpuFMTools.setFrequency(context, platform, HigherIndex, HigherIndex);
               }
            } else {
                PowerLog.d("CpuFMStrategy", "modulate cpu " + "  samsung "
                        + " failed to get curFreqMode ");
            }
        }
    }

    public static void restoreFreqIfNeeded(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        String platform = CpuFMTools.getPlatformName();
        if (!CpuFMTools.isPlatformSupported(platform)) {
            return;
        }
        boolean Samsung = CpuFMTools.isSamsungPlatform(platform);
        boolean isScalingFileNotRoot = CpuFMTools.isScalingFilesRooted(context, Samsung)
                || CpuFMTools.setScalingFileRoot(context, Samsung) ? false : true;
        if (isScalingFileNotRoot) {
            PowerLog.d("CpuFMStrategy", "modulate " + " cpu " + " setScalingFileRoot "
                    + " failed");
            return;
        }
        
        int maxIndex = CpuFMTools.getMaxFreqIndex();
        int minIndex = CpuFMTools.getMinFreqIndex();
        // Unlike modulation, two different indices are passed here, reopening a range before any
        // Samsung governor is restored.
        CpuFMTools.setFrequency(context, platform, maxIndex, minIndex);
        if (Samsung) {
            ModeSettings modeSharedPreference = new ModeSettings(context);
            String preFreqMode = modeSharedPreference.getPreCpuScalingGovernor();
            if (!TextUtils.isEmpty(preFreqMode)) {
                boolean isSetFreqModeSucess = CpuFMTools.setFreqMode(context, preFreqMode);
                PowerLog.d("CpuFMStrategy", "restoreCpu " + " setFreqMode " + "  isSucess = "
                        + isSetFreqModeSucess + " preFreqMode = " + preFreqMode);
                // The record is cleared whenever a non-empty value was found, whether or not
                // setFreqMode succeeded, so a failed restore is not retried from this value.
                modeSharedPreference.setCurCpuScalingGovernor(null);
            }
        }
    }
}
