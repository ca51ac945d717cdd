/*
 * A pair of flags: whether a switch is supported and whether it is on.
 */
package com.lenovo.powercenter.util;

public class SwitchState {
    public SwitchState(boolean supporting,boolean switchingOn) {
        this.supported = supporting;
        this.open = switchingOn;
    }
    public boolean supported;
    public boolean open;
}
