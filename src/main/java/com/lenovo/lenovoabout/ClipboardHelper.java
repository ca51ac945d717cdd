/*
 * Wraps the system clipboard service, obtained once from the given Context, and replaces its
 * contents with plain text on request.
 */
package com.lenovo.lenovoabout;

import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardHelper {
    
    private final ClipboardManager clipboardManager;
    
    public ClipboardHelper(Context ctx){
        clipboardManager = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
    }
    public void copyText(String text){
        clipboardManager.setText(text);
    }

}
