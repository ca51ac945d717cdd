/*
 * Builds a share intent from the text and any image files that exist, then opens the system
 * chooser. The number of existing images picks a plain-text send, a single-stream send or a
 * multiple send.
 */
package com.lenovo.feedback.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Shares a feedback's text (and its images) through the system chooser. */
public class SharedUtils {
	public static void share(Activity activity, String text, List<String> imagePaths) {
		Intent intent;
		ArrayList<Uri> uris = new ArrayList<Uri>();
		if (imagePaths != null) {
			for (String p : imagePaths) {
				// Null paths and files missing on disk are skipped, so given two paths of which
				// only one exists, a single image is sent.
				if (p != null && new File(p).exists()) {
					uris.add(Uri.fromFile(new File(p)));
				}
			}
		}
		if (uris.isEmpty()) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
		} else if (uris.size() == 1) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		} else {
			intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.setType("image/*");
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
		intent.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(Intent.createChooser(intent, null));
	}
}
