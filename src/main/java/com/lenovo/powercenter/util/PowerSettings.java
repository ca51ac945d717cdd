/*
 * Power feature switches for one context. The constructor fills capability flags from device
 * probes, and setEnabled acts as a master switch that copies one value onto the grouped
 * intelligent-mode options. clone makes a shallow field-by-field copy: Boolean values are
 * immutable, so changing a copy's flags leaves the original as it was, but both share the same
 * context. toString lists every field by reflection.
 */
package com.lenovo.powercenter.util;

import android.content.Context;

import com.lenovo.powercenter.alarm.PrefsUtil;
import com.lenovo.powercenter.settings.DeviceFeatureUtils;
import com.lenovo.powercenter.settings.ScreenOnInterceptProxy;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class PowerSettings implements Constants, Cloneable {
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    @Override
    public final Object clone() {
        PowerSettings clone = null;
        try {
            clone = (PowerSettings) super.clone();

        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return clone;
    }

    private Context context;

    public PowerSettings(Context context) {
        this.context = context;
        // Each field takes the result of the probe on its own line, e.g. batterySaver holds
        // isAirplaneSwitchSupported, so read this mapping rather than the field names.
        this.batterySaver = DeviceFeatureUtils.isAirplaneSwitchSupported(context);
        this.timedMode = DeviceFeatureUtils.isBatteryCalibrationSupported(context);
        this.intelligentMode = DeviceFeatureUtils.isAlarmMonitorEnabled(context);
        this.lowPowerMode = DeviceFeatureUtils.isSmartBrightnessSupported(context);
        this.rootSupported = DeviceFeatureUtils.isMtkPlatform();

        this.chargingStandby = DeviceFeatureUtils.hasLightSettings(context);

        this.dataCollection = DeviceFeatureUtils.hasButtonBrightness(context);

        //soi
        ScreenOnInterceptProxy soiProxy = new ScreenOnInterceptProxy();
        soiSupported = soiProxy.isInterceptReady(context);

        // Field initializers run before this body, so enabled is still false here and these seven
        // options always start false. isDeepClean and silentInstall keep their default of false.
        this.smartMode = enabled;
        this.habitLearning = enabled;
        this.brightnessAdjust = enabled;
        this.backlightAuto = enabled;
        this.networkControl = enabled;
        this.alarmControl = enabled;
        this.cleanupControl = enabled;
        PrefsUtil vmx = new PrefsUtil(context);
        vmxSupported = vmx.isSupported();
    }

    /**
     * Sets enabled and copies it onto nine dependent options, including isDeepClean and
     * silentInstall, which the constructor leaves unset. Capability flags such as batterySaver
     * keep their values.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        this.smartMode = this.enabled;
        this.habitLearning = this.enabled;
        this.brightnessAdjust = this.enabled;
        this.backlightAuto = this.enabled;
        this.networkControl = this.enabled;
        this.alarmControl = this.enabled;
        this.cleanupControl = this.enabled;
        this.isDeepClean = this.enabled;
        this.silentInstall = this.enabled;
    }

    public boolean vmxSupported;
    public boolean soiSupported;
    public Boolean smartMode = false;//智能模式（合并选项）
    public Boolean batterySaver = false;
    public Boolean timedMode = false;
    public Boolean intelligentMode = false;
    public Boolean lowPowerMode = false;
    public Boolean rootSupported = false;
    public Boolean habitLearning = false;//习惯学习（智能模式syou）
    public Boolean brightnessAdjust = false;//亮度调节（智能模式syou）
    public Boolean backlightAuto = false;//背光自动调节（智能模式syou）
    public Boolean networkControl = false;//智能联网控制（智能模式syou）
    public Boolean alarmControl = false;//智能闹钟控制（智能模式syou）
    public Boolean cleanupControl = false;//智能清理控制（智能模式syou）
    public Boolean chargingStandby = false;

    public Boolean dataCollection = false;

    public boolean isDeepClean;//root深度清理可用
    public boolean silentInstall;//root静默安装可用

    public Boolean enabled = false;//构造PowerSettings实例时全部选项关闭,总开关影响到智能模式的各小选项
}
