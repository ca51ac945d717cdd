package com.lenovo.powercenter.settings;

/**
 * Pairs a package name with a count; only the count can be changed afterwards.
 */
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
        return a.a.a.a.a.e.b(this, a.a.a.a.a.f.d_3);
    }

    public UsageRecord(int times, String pkgName) {
        this.times = times;
        this.pkgName = pkgName;
    }
}
