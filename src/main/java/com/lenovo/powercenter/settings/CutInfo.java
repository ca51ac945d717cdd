/*
 * Holds six integer settings that the constructor fills once. computeScore turns only total and
 * net into a score: each becomes a SwitchState whose second argument is true only when the value
 * equals 1, and the list goes to ComUtils.getSelectionState.
 */
package com.lenovo.powercenter.settings;

import com.lenovo.powercenter.util.DataSet;
import com.lenovo.powercenter.util.SwitchState;

import java.util.ArrayList;

public class CutInfo extends DataSet {

    public int wifi;
    public int bluetooth;
    public int gps;
    public int time;
    public int total;
    public int net;


    /**
     * The parameters start with gps, not in field order, so pass them as gps, wifi, bluetooth,
     * time, total, net.
     */
    public CutInfo(int gps, int wifi, int bluetooth, int time, int total, int net) {
        this.wifi = wifi;
        this.bluetooth = bluetooth;
        this.gps = gps;
        this.time = time;
        this.total = total;
        this.net = net;
    };

    /**
     * compute score to demonstrate module state
     */
    public int computeScore() {
        ArrayList<SwitchState> tem = new ArrayList<SwitchState>();


        tem.add(new SwitchState(true, total == 1));

        tem.add(new SwitchState(true, net == 1));

        return ComUtils.getSelectionState(tem);
    }
    @Override
    public String toString() {
        return "CutInfo<: " + "| total=" + total+" | time="+time+" | gps="+gps+" | wifi="+wifi+" | bt="+bluetooth+" | net="+net +">";

    }
    @Override
    public Object clone() throws CloneNotSupportedException {
    	CutInfo stu = (CutInfo) super.clone();
        return stu;

    }
}
