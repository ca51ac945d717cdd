/*
 * Lets the user draw on an image passed in by path and returns the result to the calling activity.
 * onCreate applies the theme, builds and styles the screen, then loads the image scaled to the
 * visible window into an EditableImageView. All exits go through the shared data Intent, which
 * starts with an empty imagePath and an imageId of -1 and is filled in before setResult. On
 * confirm, an unchanged image returns its original path; an edited one is saved from the view's
 * cache as a new JPEG, and that file's path is returned.
 */
package com.lenovo.feedback.editimage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.feedback.BaseActivity;
import com.lenovo.feedback.FeedbackConfig;
import com.lenovo.feedback.feedback.FeedbackUtil;
import com.lenovo.feedback.util.BitmapUtil;
import com.lenovo.feedback.util.FileUtils;
import com.lenovo.feedback.util.LogUtil;
import com.lenovo.lenovoabout.core.AboutConfig;
import com.lenovo.powercenter.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageEditActivity extends BaseActivity {
	/**
	 * Result Intent shared by every exit path; extras put here are what the caller receives
	 * through setResult.
	 */
	private Intent data = new Intent();
	private Context mContext = this;
	/**
	 * Passed to Bitmap.compress, which takes a quality from 0 to 100; 50 trades file size against
	 * detail.
	 */
	private static final int JPEG_QUALITY = 50;
	EditableImageView mEditImageView;
	private ImageView backBtn;
	private TextView titleTv;
	private Button mBtnOk;

	private String mImagePath;
	private Bitmap mBitmap = null;
	/**
	 * -1 means no id was passed; only other values are copied into the result.
	 */
	private int mImageId;

	// 0xFFFFFFFF = -1是白色
	private int mCustomStatusBarTintColor = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView so that the inflated
		// views pick up the dark style.
		if ("dark".equals(FeedbackConfig.mTheme)) {
			setTheme(R.style.FeedbackTheme_Dark);
		}
		super.onCreate(savedInstanceState);
		LogUtil.log(getClass(),"进入图片编辑界面ImageEditActivity");
		data.putExtra("imagePath", "");
		data.putExtra("imageId", -1);
		mImageId = -1;
		mImagePath = "";

		setContentView(R.layout.fb_activity_image_edit);
		findViews();
		setListeners();
		setViews();
		// customActionBar computes mCustomStatusBarTintColor, so it has to run before the tint is
		// applied on the next line.
		customActionBar();
		FeedbackUtil.setStatusBarTint(this, mCustomStatusBarTintColor);
		// Runs last because it reads the window's visible frame and fills the edit view found by
		// findViews.
		initEditView();
	}

	@Override
	protected void findViews() {
		super.findViews();
		backBtn = (ImageView) findViewById(R.id.back);
		titleTv = (TextView) findViewById(R.id.title);
		mEditImageView = (EditableImageView) findViewById(R.id.image_edit_view);
		mBtnOk = (Button) findViewById(R.id.btn_ok);
	}

	@Override
	protected void setListeners() {
		super.setListeners();
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				data.putExtra("imagePath", "");
				setResult(RESULT_CANCELED, data);
				finish();
			}
		});
		// A double tap asks for confirmation, then saves the view's cache without calling
		// saveAllPain first, unlike the OK button.
		mEditImageView.setOtherGesture(new EditableImageView.OtherGestureListener() {

			@Override
			public void onDoubleTap() {
				AlertDialog.Builder build = new AlertDialog.Builder(mContext);
				build.setMessage(R.string.fb_image_edit_commit);
				build.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						copyImage();
						if (mImageId != -1) {
							data.putExtra("imageId", mImageId);
						}
						setResult(RESULT_OK, data);
						finish();
					}
				});
				build.setNegativeButton(R.string.cancel, null);
				build.show();
			}
		});
		mBtnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Strokes are committed before isNotDraw is checked and before copyImage reads the
				// view's cache.
				mEditImageView.saveAllPain();
				if (mEditImageView.isNotDraw()) {
					// Nothing was drawn, so the untouched source path is returned and no new file
					// is written.
					data.putExtra("imagePath", mImagePath);
				} else {
					// If copyImage cannot get a cache or fails to write, imagePath keeps its
					// earlier value, which is the empty string from onCreate.
					copyImage();
				}
				if (mImageId != -1) {
					data.putExtra("imageId", mImageId);
				}
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	@Override
	protected void setViews() {
		super.setViews();
		titleTv.setText(getString(R.string.fb_image_edit));
		backBtn.setVisibility(View.VISIBLE);
		titleTv.setVisibility(View.VISIBLE);
	}

	/*
	 * 重写back，如果作图则清空
	 * */
	@Override
	public void onBackPressed() {
		// When strokes exist, back clears them instead of leaving. The screen closes with
		// RESULT_CANCELED only when no path was passed or isNotDraw reports nothing drawn.
		if (mImagePath == null || mEditImageView.isNotDraw()) {
			data.putExtra("imagePath", "");
			setResult(RESULT_CANCELED, data);
			finish();
		} else {
			mEditImageView.clearAllPain();
		}
	}

	/**
	 * 获取传来的图片,可视区域
	 * */
	private void initEditView() {
		// A null path skips all loading and leaves an empty edit view. mImagePath then stays null,
		// which onBackPressed checks.
		mImagePath = this.getIntent().getStringExtra("imagePath");
		if (mImagePath != null) {
			mImageId = this.getIntent().getIntExtra("imageId", -1);
			// These options are set up but never passed to the decode call below, which only
			// receives the path and the window size.
			BitmapFactory.Options bfOptions = new BitmapFactory.Options();
			bfOptions.inDither = false;
			bfOptions.inPurgeable = true;
			bfOptions.inInputShareable = true;
			bfOptions.inTempStorage = new byte[32 * 1024];
			Rect rect = new Rect();

			getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

			int windowHeight = rect.height();
			int windowWidth = rect.width();
			LogUtil.log(getClass().getName(), "可视区域宽：" + windowWidth + ", 可视区域高：" + windowHeight);
			try {
				// Scales the image to the visible window frame, so a 1080×1920 frame bounds the
				// decoded bitmap. Any exception is logged and leaves mBitmap null.
				mBitmap = BitmapUtil.bitmapScaleForWindows(mImagePath, windowWidth, windowHeight);
			} catch (Exception e) {
				LogUtil.error(getClass(), "decodeFileDescriptor error ", e);
			}
			if (mBitmap == null) {
				Toast.makeText(this, R.string.fb_image_edit_error_analyze, Toast.LENGTH_SHORT).show();
				// Finishes without calling setResult, so the caller gets the Activity default of
				// RESULT_CANCELED.
				finish();
			} else {
				LogUtil.log(getClass().getName(), "图片宽：" + mBitmap.getWidth() + ", 图片高：" + mBitmap.getHeight());
				mEditImageView.setImageBitmap(mBitmap);
				// The reference is cleared once the view holds the bitmap, so the recycle in
				// onDestroy is not given the image on screen.
				mBitmap = null;
			}

		}
	}

	/*
	 * 复制图片并保存
	 */
	private void copyImage() {
		if (mEditImageView == null) {
			mEditImageView = (EditableImageView) findViewById(R.id.image_edit_view);
		}
		// getCache supplies the rendered image with strokes; null means there is nothing to save.
		Bitmap image = mEditImageView.getCache();
		if (image == null) {
			LogUtil.error(getClass(), "ImageEditActivity: can not decode image from path = " + mImagePath);
			return;
		} else {
			// The file name comes from createFileName() plus ".jpeg" in the shared image
			// directory, so each save makes a new file.
			File savedImage =
					new File(FileUtils.getImageDirectory(), FileUtils.createFileName()
							+ ".jpeg");
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(savedImage);
				image.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, fos);
				fos.close();
				// The result path is set only after the stream closes without an exception.
				data.putExtra("imagePath", savedImage.getAbsolutePath());
				// The cache bitmap is recycled right after saving, so it must not be used after
				// copyImage.
				image.recycle();
			} catch (FileNotFoundException e) {
				LogUtil.error(getClass(), "get FileOutputStream error ", e);
			} catch (IOException e) {
				LogUtil.error(getClass(), "FileOutputStream close error ", e);
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BitmapUtil.recycleBitmap(mBitmap);
	}

	/**
	 * 自定义ActionBar
	 */
	private void customActionBar() {
		// A negative value means no custom action bar style. In that case only the
		// fbActionBarBackground fallback tint below is used.
		int theme = new AboutConfig(this).getActionbarTheme();
		// 0xFFFFFFFF = -1是白色
		TypedValue tv = new TypedValue();
		getTheme().resolveAttribute(R.attr.fbActionBarBackground, tv, true);
		mCustomStatusBarTintColor = tv.data;
		if (theme >= 0) {
			// Values are read below by position in this array: 0 is the status bar tint, 1 the bar
			// background, 2 the title color, and 3 to 10 are icon and background pairs.
			TypedArray ta = obtainStyledAttributes(theme, new int[] { R.attr.abStatusBarTintColor, R.attr.abActionBarBackground, R.attr.abActionBarTitleTextColor, R.attr.abBackButton, R.attr.abBackButtonBackground, R.attr.fbMyFeedbackBtn, R.attr.fbMyFeedbackBtnBackground, R.attr.fbPersonalInfoBtn, R.attr.fbPersonalInfoBtnBackground, R.attr.fbAddFeedbackBtn, R.attr.fbAddFeedbackBtnBackground });
			// If the style leaves abStatusBarTintColor unset, getColor returns tv.data, the
			// fbActionBarBackground color resolved above.
			mCustomStatusBarTintColor = ta.getColor(0, tv.data);

			Drawable actionbarBg = ta.getDrawable(1);
			if (actionbarBg != null) {
				findViewById(R.id.fbActionBar).setBackground(actionbarBg);
			}

			// tv is reused for the title color fallback; the status bar fallback was already read
			// from it above.
			getTheme().resolveAttribute(R.attr.actionBarTitleTextColor, tv, true);
			int abActionBarTitleTextColor = ta.getColor(2, tv.data);
			TextView title = (TextView) findViewById(R.id.title);
			title.setTextColor(abActionBarTitleTextColor);
			TextView title2 = (TextView) findViewById(R.id.title2);
			title2.setTextColor(abActionBarTitleTextColor);

			Drawable abBackButton = ta.getDrawable(3);
			ImageView back = (ImageView) findViewById(R.id.back);
			if (null != abBackButton) {
				back.setImageDrawable(abBackButton);
			}

			Drawable abBackButtonBackground = ta.getDrawable(4);
			if (null != abBackButtonBackground) {
				back.setBackground(abBackButtonBackground);
			}

			Drawable myFeedbackDrawable = ta.getDrawable(5);
			ImageView myFeedbackBtn = (ImageView) findViewById(R.id.myFeedbackBtn);
			if (null != myFeedbackDrawable) {
				myFeedbackBtn.setImageDrawable(myFeedbackDrawable);
			}

			Drawable myFeedbackDrawableBackground = ta.getDrawable(6);
			if (null != myFeedbackDrawableBackground) {
				myFeedbackBtn.setBackground(myFeedbackDrawableBackground);
			}

			Drawable personalInfoDrawable = ta.getDrawable(7);
			ImageView personalInfoBtn = (ImageView) findViewById(R.id.personalInfoBtn);
			if (null != personalInfoDrawable) {
				personalInfoBtn.setImageDrawable(personalInfoDrawable);
			}

			Drawable personalInfoDrawableBackground = ta.getDrawable(8);
			if (null != personalInfoDrawableBackground) {
				personalInfoBtn.setBackground(personalInfoDrawableBackground);
			}

			Drawable addFeedbackDrawable = ta.getDrawable(9);
			ImageView addFeedbackBtn = (ImageView) findViewById(R.id.addFeedbackBtn);
			if (null != addFeedbackDrawable) {
				addFeedbackBtn.setImageDrawable(addFeedbackDrawable);
			}

			Drawable addFeedbackDrawableBackground = ta.getDrawable(10);
			if (null != addFeedbackDrawableBackground) {
				addFeedbackBtn.setBackground(addFeedbackDrawableBackground);
			}

			// The TypedArray is recycled only after every index has been read.
			ta.recycle();
		}
	}

}
