/*
 * Callback interface whose single method receives an int view value.
 */
package com.lenovo.powercenter.screensaver;

public interface OnViewChangeListener {
	public abstract void OnViewChange(int view);
}
