/*
 * Groups the screen, app and cut settings into one object. Its clone replaces each non-null part
 * in the shallow copy with that part's own clone, and toString lists the three parts.
 */
package com.lenovo.powercenter.settings;

import com.lenovo.powercenter.util.DataSet;

public class ConfigSettings extends DataSet {

    public CutInfo smartCut;
    public SmartAppInfo smartApp;
    public ScreenInfo smartScreen;

    public ConfigSettings(ScreenInfo smartScreen, SmartAppInfo smartApp,
                          CutInfo smartCut) {
        this.smartScreen = smartScreen;
        this.smartApp = smartApp;
        this.smartCut = smartCut;
    }

    @Override
    public String toString() {
        return "ConfigSettings<: | smartScreen=" + smartScreen
                + " | smartApp=" + smartApp
                + " | smartCut=" + smartCut
                + ">";
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone gives a shallow copy still pointing at the same parts; parts that are null
        // stay null in the copy.
        ConfigSettings stu = (ConfigSettings) super.clone();
        if (smartScreen != null) {
            stu.smartScreen = (ScreenInfo) smartScreen.clone();
        }
        if (smartApp != null) {
            stu.smartApp = (SmartAppInfo) smartApp.clone();
        }
        if (smartCut != null){
            stu.smartCut = (CutInfo)smartCut.clone();
        }
        return stu;
    }

}
