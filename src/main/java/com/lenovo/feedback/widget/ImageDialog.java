/*
 * Shows an image file in an AlertDialog whose only content is an ImageView, decoding it through
 * BitmapUtil at a size derived from the screen width and activity height. The dialog is built on
 * the first show and reused afterwards; tapping the image dismisses it, and each dismissal
 * recycles the decoded bitmap and clears the field so the next show decodes the file again.
 */
package com.lenovo.feedback.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lenovo.feedback.util.BitmapUtil;
import com.lenovo.feedback.util.LogUtil;
import com.lenovo.feedback.util.ScreenUtil;

public class ImageDialog implements DialogInterface.OnDismissListener{
	private Activity mContext;
	private AlertDialog mDialog;
	private String mFilePath;
	private int mWidth;
	private int mHeight;

	private Bitmap mBitmap;
	private ImageView imageView;
	
	public ImageDialog(Activity context,String filePath) {
		mContext = context;
		mFilePath= filePath;
		imageView = new ImageView(mContext);
	}
	
	public void show(){
		if (mDialog == null){
			mWidth = ScreenUtil.getScreenWidth(mContext);
			mHeight = ScreenUtil.getActivityHeight(mContext);
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			
			Bitmap bitmap = getBitmap();
			if (bitmap.isRecycled()) return;
			
			imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			imageView.setImageBitmap(bitmap);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
			
			builder.setView(imageView);
			mDialog = builder.create();
			mDialog.setOnDismissListener(this);
		} else {
			// Reused dialog: the bitmap recycled at the last dismissal is replaced by a fresh
			// decode before showing.
			imageView.setImageBitmap(getBitmap());
		}

		mDialog.show();
	}

	public void setOnLongClickListener(View.OnLongClickListener l){
		if (imageView != null){
			imageView.setOnLongClickListener(l);
		}
	}
	
	public void dismiss(){
		if (mDialog != null){
			mDialog.dismiss();
		}
	}
	
	/**
	 * Decodes only when no bitmap is held; after onDismiss clears mBitmap, the next call decodes
	 * again with the size saved by the first show.
	 */
	private Bitmap getBitmap(){
		if (mBitmap == null){
			mBitmap = BitmapUtil.createScaleBitmapIfNeed(mFilePath, mWidth, mHeight);
		}
		return mBitmap;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		LogUtil.log(getClass(), "onDismiss");
		BitmapUtil.recycleBitmap(mBitmap);
		mBitmap = null;
	}
}
