/*
 * An EditText that passes every context-menu action id to one optional listener before the normal
 * handling runs.
 */
package com.lenovo.feedback.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** EditText that tells a listener which context-menu item (paste, cut...) was chosen. */
public class ListenMenuEditText extends EditText {

	public interface TextContextMenuItemListener {
		void onTextContextMenuItem(int id);
	}

	private TextContextMenuItemListener mListener;

	public ListenMenuEditText(Context context) {
		super(context);
	}

	public ListenMenuEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListenMenuEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnTextContextMenuItemListener(TextContextMenuItemListener listener) {
		mListener = listener;
	}

	/**
	 * The listener is called before super runs, so it sees the text as it was before a paste or
	 * cut. It is called even when super then returns false.
	 */
	@Override
	public boolean onTextContextMenuItem(int id) {
		if (mListener != null) {
			mListener.onTextContextMenuItem(id);
		}
		return super.onTextContextMenuItem(id);
	}
}
