/*
 * Ring-shaped progress indicator: a thin grey full circle with a coloured arc over it covering the
 * given percentage. Geometry, stroke width and colours are computed from the screen metrics in
 * init, which runs again from updateView on each new value. run() is meant for a separate thread
 * and requests a redraw every 100 ms until that thread is interrupted.
 */
package com.lenovo.powercenter.ui.gadget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;

import com.lenovo.powercenter.R;

public class CircleView extends View implements Runnable {
    Paint paint = null;
    Paint progressPaint = null;
    int center_X = 0;
    int center_Y = 0;
    int radius = 0;
    double percent = 0;
    Context context = null;
	int strokeWidth = 0;
	boolean isNewGUI;
    public CircleView(Context context,int percent, boolean isNewGUI) {
        super(context);
        this.context = context;
        this.isNewGUI = isNewGUI;
        init(context, percent);
        
       
    }
    
    /**
     * The context must be an Activity, because the display metrics are read through its window
     * manager.
     */
    private void init(Context context, int percent) {
        DisplayMetrics dm = new DisplayMetrics();  
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);  
        this.percent = percent / 100.00;
        int width = dm.widthPixels;
        // Integer division: densityDpi 480 gives 1 and a stroke of 10, while 320 gives 2 and a
        // stroke of 3.
        int dpi = 640 / dm.densityDpi;
        strokeWidth = dpi > 1 ? 3 : 10 / dpi;
		int pix = (int) ((width*0.25));
		int index = 3;
		if (isNewGUI) {
			// In the new GUI the margin grows with the stroke. For example, dpi 1 with stroke 10
			// gives 50, and dpi 2 with stroke 3 gives 6.
			index = dpi > 1 ? strokeWidth * 2 : strokeWidth * 5;
		}
        center_X = width / 2;
        center_Y = (width - pix) /2;
        // Width 1080, old GUI: pix is 270, center_X 540, center_Y 405 and radius (1080-270-3)/2 =
        // 403. With a height of 1600, 806 exceeds 720, so the block below sets pix to 410,
        // center_Y to 335 and radius to 333.
        radius = (width - pix - index)/2;
        int height = dm.heightPixels;
        // Shrink the circle when it would take too much of the screen height.
        if (radius*2 > height*0.45) {
        	
        	pix = (int) ((width*0.38));
            center_X = width / 2;
            center_Y = (width - pix) /2;
            radius = (width - pix - index)/2;
        }
        paint = new Paint();   
        paint.setAntiAlias(true);
        paint.setColor(context.getResources().getColor(R.color.circle_grey));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        
        progressPaint = new Paint(); 
        // Compares the integer percent argument, not the 0 to 1 fraction, so a value of 15 or less
        // gets the low colour.
        if(percent < 16){
            progressPaint.setColor(context.getResources().getColor(R.color.main_circle_low));
        } else {
        	 progressPaint.setColor(context.getResources().getColor(R.color.main_circle));
        }
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setDither(true);
    }
    public void updateView(int percent){
        init(context,percent);
        // postInvalidate is used so updateView may be called from any thread.
        postInvalidate();
    }
    protected void onDraw(Canvas canvas) {
        
        if (canvas == null) {
            return;
        }
        super.onDraw(canvas);  
        canvas.drawColor(context.getResources().getColor(R.color.bg_color));  
        // The grey circle's radius is enlarged by half the arc stroke so it lines up with the
        // arc's outer edge.
        canvas.drawCircle(center_X, center_Y, radius + strokeWidth / 2, paint);    
        RectF oval2 = new RectF(center_X - radius, center_Y - radius, center_X  
                + radius, center_Y + radius);  
        // Angle 90 is the bottom of the oval, and the arc sweeps clockwise. The sweep is truncated
        // to whole degrees, so 50 percent gives 180 and 33 percent gives 118.
        canvas.drawArc(oval2, 90, (int)(360* percent), false, progressPaint);
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {  
            try {  
                Thread.sleep(100);  
            } catch (Exception e) {  
                // Any exception sets the interrupt flag, so the loop posts one more redraw and
                // then exits.
                Thread.currentThread().interrupt();  
            }  
            postInvalidate();  
        }  
          
    } 
}
