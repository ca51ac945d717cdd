package com.lenovo.feedback.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.lenovo.feedback.feedback.FeedbackModel;
import com.lenovo.powercenter.R;

/**
 * The data-usage warning before network work (same dialog as FeedbackActivity's submit warning).
 * Unless the user chose "don't warn again" for the given key, asks first; confirming goes on,
 * with the box ticked the choice is stored under the key.
 */
public class DialogUitl {

	public interface DialogListener {
		void onNotConfirmContinue();

		void onCancel();
	}

	public static void isConfirmFlowSubmit(final Context context, final String key, final DialogListener listener) {
		if (!FeedbackModel.getInstance(context).isNoWarnFlow(key)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.tip);
			View view = LayoutInflater.from(context).inflate(R.layout.fb_dialog_choice, null);
			builder.setView(view);
			final CheckBox warnCheck = (CheckBox) view.findViewById(R.id.warn_check);
			builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (warnCheck.isChecked()) {
						FeedbackModel.getInstance(context).saveNoWarnFlow(key);
					}
					listener.onNotConfirmContinue();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					listener.onCancel();
				}
			});
			builder.setCancelable(false);
			builder.show();
		} else {
			listener.onNotConfirmContinue();
		}
	}
}
