/*
 * Declares a single callback, OnViewChange, which implementers receive with an int oldPosistion.
 */
package com.lenovo.powercenter.ui.gadget;

public interface OnViewChangeListener {
	public void OnViewChange(int oldPosistion);
}
