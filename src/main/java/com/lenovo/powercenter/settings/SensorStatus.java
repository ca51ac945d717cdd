package com.lenovo.powercenter.settings;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Pairs a count of sensor use with a package name. After construction only the count can be
 * changed.
 */
public class SensorStatus {
    private int count = 0;
    private String packageName = "";

    public SensorStatus(int count, String packageName) {
        this.count = count;
        this.packageName = packageName;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
