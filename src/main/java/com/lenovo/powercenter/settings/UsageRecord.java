/*
 * Holds a usage count paired with a package name; only the count can be read or changed after
 * construction, and toString prints both fields by reflection in short-prefix style.
 */
package com.lenovo.powercenter.settings;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class UsageRecord {
    private int times = 0;
    private String pkgName = "";

    public void setTimes(int times) {
        this.times = times;
    }

    public int getTimes() {
        return times;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    public UsageRecord(int times, String pkgName) {
        this.times = times;
        this.pkgName = pkgName;
    }
}
