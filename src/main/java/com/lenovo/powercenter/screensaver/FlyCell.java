/*
 * An ImageView showing one of four randomly chosen images that drifts across its parent once it is
 * made visible. Each fade-in and move ends in onAnimationEnd, which calls computePosition to pick
 * a new random start and target and begin the next flight, so the loop never stops on its own. The
 * cell starts hidden. setVisible shows it and starts the loop on its first call, and later calls
 * do nothing.
 */
package com.lenovo.powercenter.screensaver;

import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.lenovo.powercenter.R;

import java.util.Random;

public class FlyCell extends ImageView implements Animation.AnimationListener {

	private int currentX;
	private int currentY;
	private int currentX_tmp;
	private int currentY_tmp;
	private int parentWidth;
	private int parentHeight;
	private boolean isVisiable;

	private static final Random random = new Random();
	private static final int[] imgArray = { R.drawable.firefly_ad,
			R.drawable.firefly_de_horse, R.drawable.firefly_horse,
			R.drawable.firefly_snail };

	private static AccelerateInterpolator interpolator = new AccelerateInterpolator();

	public FlyCell(Context context) {
		super(context);
		setImageDrawable();
		setVisibility(View.GONE);

		// Placeholder sizes between 50 and 59; computePosition overwrites both from the parent's
		// measurements before reading them.
		parentHeight = (int) (Math.random() *10+50);
		parentWidth = (int) (Math.random() *10+50);
	}

	public void onAnimationEnd(Animation animation) {
		computePosition();
	}
	public void onAnimationRepeat(Animation animation) {
	}
	public void onAnimationStart(Animation animation) {
	}

	public void setVisible() {
		if (!isVisiable) {
			isVisiable = true;
			setVisibility(View.VISIBLE);
			computePosition();
		}
	}
	private void computePosition() {
		int height = getMeasuredHeight();
		int width = getMeasuredWidth();
		
		View parent = (View) getParent();
		// The usable area is the parent's measured size minus the cell's own, which keeps the
		// cell's top-left corner inside the parent.
		parentWidth = parent.getMeasuredWidth() - width;
		parentHeight = parent.getMeasuredHeight() - height;
		// Both are zero when nothing has been measured yet, as when the cell is shown from its
		// parent's constructor. A random area between 5 and 404 wide and 5 and 804 high is used
		// instead.
		if (parentHeight == 0 && parentWidth == 0) {
			int defaultWidth = 400;
			int defaultHeight = 800;
			parentHeight = (int) (defaultHeight * Math.random()) +5;
			parentWidth = (int) (defaultWidth * Math.random()) +5;
		}
		currentX = (int) (parentWidth * Math.random());
		currentY = (int) (parentHeight * Math.random());
		
		
		currentX_tmp = (int) (parentWidth * Math.random());
		currentY_tmp = (int) (parentHeight * Math.random());
		if(parentWidth != 0 && parentHeight != 0){
			// A forward step of a third of the area or more is wrapped with modulo. For example,
			// width 300, x 50 and target 280 give 230 % 100 = 30, so the target becomes 80.
			// Backward steps are not limited.
			if(currentX_tmp - currentX >=  parentWidth /3){
				currentX_tmp = (currentX_tmp - currentX) % (parentWidth/3) + currentX;
			}
			if(currentY_tmp - currentY >=  parentHeight /3){
				currentY_tmp = (currentY_tmp - currentY) % (parentHeight/3) + currentY;
			}
		}
		
		//通过变换动画效果来改变显示位置
		AlphaAnimation al = new AlphaAnimation(0, 1);
		al.setDuration(2000);
		
		// This constructor takes absolute pixel offsets from the cell's layout position.
		// Fill-after holds the cell at the target until the next flight starts from a fresh random
		// point.
		TranslateAnimation ta = new TranslateAnimation(currentX, currentX_tmp,
				currentY, currentY_tmp);
		ta.setDuration((long) (Math.random() * 2000 + 2000));
		ta.setFillAfter(true);
		ta.setInterpolator(interpolator);
		ta.setAnimationListener(this);
		
		AnimationSet as = new AnimationSet(false);
		as.addAnimation(ta);
		as.addAnimation(al);
		startAnimation(as);
		
		currentX = currentX_tmp;
		currentY = currentY_tmp;
	}
	private void setImageDrawable() {
		int id = imgArray[Math.abs(random.nextInt()) % imgArray.length];
		setImageResource(id);
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
