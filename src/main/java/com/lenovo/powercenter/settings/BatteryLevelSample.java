/*
 * Stores one charging sample: a charge percentage and the time consumed reaching it.
 */
package com.lenovo.powercenter.settings;

/**
 * <p/>
 * 充电采样获取的数据，主要包括%level(充电电量百分比)和time(充电过程消耗的时间)
 *
 */
public class BatteryLevelSample {
    private int level = -1;
    private int consumeTime = -1;
    /**
     * sampleId stays -1 unless the three-argument constructor sets it.
     */
    private int sampleId = -1;

    public BatteryLevelSample(int level, int consumeTime) {
        this.level = level;
        this.consumeTime = consumeTime;
    }

    public BatteryLevelSample(int id, int level, int consumeTime) {
        this(level, consumeTime);
        this.sampleId = id;
    }

    public int getLevel() {
        return level;
    }

    public int getConsumeTime() {
        return consumeTime;
    }


}
