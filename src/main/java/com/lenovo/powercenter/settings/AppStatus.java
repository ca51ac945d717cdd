package com.lenovo.powercenter.settings;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * What one app did while the screen was off: its label and its alarm, wakelock and sensor
 * counts. Each status starts at a count of 0, so maps of different sources can be merged.
 */
public class AppStatus {
    public String appName;
    private TimeoutConfig alarmStatus = new TimeoutConfig(0, "");
    private UsageRecord wakelockStatus = new UsageRecord(0, "");
    private SensorStatus sensorStatus = new SensorStatus(0, "");

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public TimeoutConfig getAlarmStatus() {
        return alarmStatus;
    }

    public void setAlarmStatus(TimeoutConfig alarmStatus) {
        this.alarmStatus = alarmStatus;
    }

    public UsageRecord getWakelockStatus() {
        return wakelockStatus;
    }

    public SensorStatus getSensorStatus() {
        return sensorStatus;
    }

    public void setSensorStatus(SensorStatus sensorStatus) {
        this.sensorStatus = sensorStatus;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
