/*
 * Puts a one-time confirmation dialog in front of a network action. promptThenRun runs the task at
 * once unless AboutConfig reports isCmcc or isCta and the user has not yet ticked the "don't
 * prompt" box for that prompt type. Otherwise it shows a dialog and runs the task only when the
 * user confirms. The per-type flag is stored in UpdatePreferences for the calling app's package.
 */
package com.lenovo.lenovoabout.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.lenovo.lenovoabout.core.AboutConfig;
import com.lenovo.powercenter.R;

public class NetworkPromptDialog
{
    Context context;
    UpdatePreferences preferences;
    AboutConfig aboutConfig;

    public NetworkPromptDialog(Activity activity)
        {
        this.context = activity;
        this.preferences = new UpdatePreferences(context);
        this.aboutConfig = new AboutConfig(context);
        }

    /**
     * promt_type doubles as the preference key for the user's choice; when both config checks are
     * false the flag is never read.
     */
    public void promptThenRun(String promt_type, Runnable next)
	{
    
        if((!aboutConfig.isCmcc() && !aboutConfig.isCta()) || preferences.getPromptFlag(promt_type))
            {
            next.run();
            }
        else
            {
            showPrompt(promt_type, next);
            }
	}

    /**
     * Uses the Activity passed to the constructor, because an AlertDialog needs an activity
     * context to be shown.
     */
    private void showPrompt(final String promt_type, final Runnable next)
        {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        View contentView = LayoutInflater.from(context).inflate(R.layout.ab_network_prompt, null);
        final CheckBox dont_promt_next = (CheckBox) contentView.findViewById(R.id.lenovo_about_cmcc_checkbox);
        // The cancel-labelled button has no listener and only dismisses the dialog. The
        // ok-labelled one, registered as the negative button, saves the flag if the box is ticked
        // and then runs next.
        dialog.setTitle(R.string.lenovo_about_prompt) .setView(contentView)
            .setPositiveButton(android.R.string.cancel, null)
            .setNegativeButton(android.R.string.ok,
                new DialogInterface.OnClickListener() 
                    {
                    @Override
                    public void onClick(DialogInterface dialog, int which) 
                        {
                        if(dont_promt_next.isChecked())
                            {
                            preferences.setPromptFlag(promt_type);
                            }
						next.run();
                        }
                })
            .show();
        }
}
