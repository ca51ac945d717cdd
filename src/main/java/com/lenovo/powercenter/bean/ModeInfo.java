/*
 * Holds a name, an id and a set of integer setting values, filled through setters and read back
 * through getters. toString dumps every field, one "name=value" per line. Setters store values as
 * given, with no range check, so what each number means is up to the code that fills and reads it.
 */
package com.lenovo.powercenter.bean;

public class ModeInfo {
    /**
     * Stays -1 until setId is called, so -1 marks an object that has not been given an id.
     */
    private int mId = -1;
    /**
     * The other int fields stay 0 until their setters run.
     */
    private int mAirplane;
    private int mAutorotate;
    private int mAutosync;
    private int mRingtone;
    private int mBrightness;
    private int mBluetooth;
    private int mVibrator;
    private int mWifi;
    private int mData;
    private int mTimeout;
    private String mName;

    public int getId() {
        return mId;
    }

    public int getAirplane() {
        return mAirplane;
    }

    public int getAutorotate() {
        return mAutorotate;
    }

    public int getAutosync() {
        return mAutosync;
    }

    public int getBluetooth() {
        return mBluetooth;
    }

    public int getBrightness() {
        return mBrightness;
    }

    public int getData() {
        return mData;
    }

    public int getRingtone() {
        return mRingtone;
    }

    public int getTimeout() {
        return mTimeout;
    }

    public int getVibrator() {
        return mVibrator;
    }

    public int getWifi() {
        return mWifi;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public void setAirplane(int airplane) {
        this.mAirplane = airplane;
    }

    public void setAutorotate(int autorotate) {
        this.mAutorotate = autorotate;
    }

    public void setAutosync(int autosync) {
        this.mAutosync = autosync;
    }

    public void setBluetooth(int bluetooth) {
        this.mBluetooth = bluetooth;
    }

    public void setBrightness(int brightness) {
        this.mBrightness = brightness;
    }

    public void setData(int data) {
        this.mData = data;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setRingtone(int ringtoneMode) {
        this.mRingtone = ringtoneMode;
    }

    public void setTimeout(int timeout) {
        this.mTimeout = timeout;
    }

    public void setVibrator(int vibrator) {
        this.mVibrator = vibrator;
    }

    public void setWifi(int wifi) {
        this.mWifi = wifi;
    }

    @Override
    public String toString() {
        return "ModeInfo:\n" +
        "mId=" + mId + '\n' +
        "mName=" + mName + '\n' +
        "mAutorotate=" + mAutorotate + '\n' +
        "mAutosync=" + mAutosync + '\n' +
        "mBluetooth=" + mBluetooth + '\n' +
        "mBrightness=" + mBrightness + '\n' +
        "mData=" + mData + '\n' +
        "mRingtone=" + mRingtone + '\n' +
        "mTimeout=" + mTimeout + '\n' +
        "mVibrator=" + mVibrator + '\n' +
        "mWifi=" + mWifi + '\n' +
        "mAirplane=" + mAirplane + '\n';
    }

}
