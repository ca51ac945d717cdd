/*
 * Holds four screen-related switch values, each treated as on only when it equals 1. It checks
 * them against the feature flags of the shared PowerSettings, which it captures from
 * SettingsManager when it is built. countEnabledFeatures pairs each value with a flag and lets
 * ComUtils.getSelectionState reduce the list, while hasAnyFeatureEnabled consults only the flags.
 */
package com.lenovo.powercenter.settings;

import java.util.ArrayList;

import com.lenovo.powercenter.util.DataSet;
import com.lenovo.powercenter.util.PowerSettings;
import com.lenovo.powercenter.util.SettingsManager;
import com.lenovo.powercenter.util.SwitchState;

public class ScreenInfo extends DataSet{
    public int smartBrightness;
    public int smartBacklight;
    public int smsBlocker;
    public int vmx;
    private PowerSettings sharedConfig;

    public ScreenInfo(int smartBrightness, int smartBacklight, int smsBlocker,
            int vmx) {
        this.smartBrightness = smartBrightness;
        this.smartBacklight = smartBacklight;
        this.smsBlocker = smsBlocker;
        this.vmx = vmx;
        // The reference is read once here, so a later reassignment of the manager's settings field
        // is not seen by this instance.
        this.sharedConfig = SettingsManager.getInstance().settings;
    }

    public int countEnabledFeatures() {
        ArrayList<SwitchState> states = new ArrayList<SwitchState>();

        // Pairing is positional: smartBrightness goes with cleanupControl, smartBacklight with
        // lowPowerMode, smsBlocker with soiSupported and vmx with vmxSupported. Any value other
        // than 1, such as 0 or 2, counts as off.
        states.add(new SwitchState(sharedConfig.cleanupControl, smartBrightness == 1));
        states.add(new SwitchState(sharedConfig.lowPowerMode, smartBacklight == 1));
        states.add(new SwitchState(sharedConfig.soiSupported, smsBlocker == 1));
        states.add(new SwitchState(sharedConfig.vmxSupported, vmx == 1));

        return ComUtils.getSelectionState(states);
    }

    public boolean hasAnyFeatureEnabled() {
        // The four instance values play no part here, so this can return true even when every
        // switch is 0.
        return sharedConfig.cleanupControl ||
                sharedConfig.lowPowerMode ||
                sharedConfig.soiSupported ||
                sharedConfig.vmxSupported;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("ScreenInfo<: | smartbrightness=");
        sb.append(smartBrightness);
        sb.append(" | smartbacklight=");
        sb.append(smartBacklight);
        sb.append(" | smsBlocker=");
        sb.append(smsBlocker);
        sb.append(" | vmx=");
        sb.append(vmx);
        sb.append(">");
        return sb.toString();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // No fields are deep-copied here, so the copy's sharedConfig and int fields are whatever
        // super.clone produces.
        ScreenInfo stu = (ScreenInfo) super.clone();
        return stu;
    }
}
