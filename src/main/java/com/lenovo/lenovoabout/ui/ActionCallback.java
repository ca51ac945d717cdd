/*
 * Callback with one method for an accepted choice and one for a rejected choice.
 */
package com.lenovo.lenovoabout.ui;

public interface ActionCallback {
    void onAccept();
    void onReject();
}
