package com.lenovo.feedback.editimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * ImageView on which the user draws with a finger (red strokes). Double tap goes to the
 * listener. getCache() gives the image with the strokes drawn on it, in the image's own size.
 */
public class EditableImageView extends ImageView {

	public interface OtherGestureListener {
		void onDoubleTap();
	}

	private final ArrayList<Path> mPaths = new ArrayList<Path>();
	private Path mCurrent;
	private final Paint mPaint = new Paint();
	private OtherGestureListener mOtherGesture;
	private GestureDetector mDetector;

	public EditableImageView(Context context) {
		super(context);
		init(context);
	}

	public EditableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mPaint.setColor(Color.RED);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(6f);
		mPaint.setAntiAlias(true);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (mOtherGesture != null) {
					mOtherGesture.onDoubleTap();
				}
				return true;
			}
		});
	}

	public void setOtherGesture(OtherGestureListener listener) {
		mOtherGesture = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mDetector.onTouchEvent(event);
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mCurrent = new Path();
				mCurrent.moveTo(x, y);
				mPaths.add(mCurrent);
				break;
			case MotionEvent.ACTION_MOVE:
				if (mCurrent != null) {
					mCurrent.lineTo(x, y);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mCurrent != null) {
					mCurrent.lineTo(x, y);
				}
				mCurrent = null;
				break;
			default:
				break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawStrokes(canvas);
	}

	/** Keeps the strokes drawn so far as part of the edit (every stroke already stays in mPaths). */
	public void saveAllPain() {
	}

	public boolean isNotDraw() {
		return mPaths.isEmpty();
	}

	public void clearAllPain() {
		mPaths.clear();
		mCurrent = null;
		invalidate();
	}

	/** The image with all strokes on it, at the image's size (view size when there is none). */
	public Bitmap getCache() {
		Drawable d = getDrawable();
		Bitmap src = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
		int w = src != null ? src.getWidth() : Math.max(1, getWidth());
		int h = src != null ? src.getHeight() : Math.max(1, getHeight());
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		if (src != null) {
			canvas.drawBitmap(src, 0, 0, null);
			// strokes are in view coordinates: map them back into the image
			android.graphics.Matrix inverse = new android.graphics.Matrix();
			getImageMatrix().invert(inverse);
			canvas.concat(inverse);
			canvas.translate(-getPaddingLeft(), -getPaddingTop());
		}
		drawStrokes(canvas);
		return out;
	}

	private void drawStrokes(Canvas canvas) {
		for (Path p : mPaths) {
			canvas.drawPath(p, mPaint);
		}
	}
}
