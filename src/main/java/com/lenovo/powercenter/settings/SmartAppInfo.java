package com.lenovo.powercenter.settings;

import com.lenovo.powercenter.util.DataSet;
import com.lenovo.powercenter.util.SwitchState;

import java.util.ArrayList;

/**
 * The smart-app part of a mode's settings: appclean is 1 when the mode cleans apps.
 */
public class SmartAppInfo extends DataSet {

    public int appclean;

    public SmartAppInfo(int appclean) {
        this.appclean = appclean;
    }

    /**
     * compute score to demonstrate module state, as CutInfo does: 1 on, 0 off.
     */
    public int computeScore() {
        ArrayList<SwitchState> tem = new ArrayList<SwitchState>();
        tem.add(new SwitchState(true, appclean == 1));
        return ComUtils.getSelectionState(tem);
    }

    @Override
    public String toString() {
        return "SmartAppInfo<: | appclean=" + appclean + ">";
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
