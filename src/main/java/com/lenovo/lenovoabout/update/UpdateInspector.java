/*
 * Contract for checking for a newer app version, toggling a checking indicator and exposing the
 * local app's details.
 */
package com.lenovo.lenovoabout.update;

public interface UpdateInspector
{
	public void checkForUpdate(boolean show_notification, boolean show_dialog);

	public void showCheckingIndicator();

	public void hideCheckingIndicator();

	public LocalAppInfo getLocalAppInfo();
}
