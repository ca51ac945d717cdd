/*
 * Holds one charge level and consume time pair, with an optional id, and has no setters. Each
 * field stays -1 unless a constructor sets it.
 */
package com.lenovo.powercenter.bean;

public class ChargeRecordItem {

    private int mId = -1;
    private int mChargeLevel = -1;
    private int mConsumeTime = -1;
    public ChargeRecordItem() {
    }
    
    public ChargeRecordItem(int chargeLevel, int consumeTime) {
        this.mChargeLevel = chargeLevel;
        this.mConsumeTime = consumeTime;
    }
    
    public ChargeRecordItem(int id, int chargeLevel, int consumeTime) {
        // Delegates so the two value fields are set first, then adds the id on top.
        this(chargeLevel, consumeTime);
        this.mId = id;
    }
    
    public int getChargeLevel() {
        return mChargeLevel;
    }
    
    public int getConsumeTime() {
        return mConsumeTime;
    }
}
