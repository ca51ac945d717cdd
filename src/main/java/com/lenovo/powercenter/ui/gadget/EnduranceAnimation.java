/*
 * Shows a remaining time as four digit images (hour tens, hour units, minute tens, minute units)
 * and animates each changed digit by stepping through intermediate number drawables. A caller
 * first turns an {hours, minutes} pair into four digits with convert2fourDigits, capping values
 * from 100 hours up at 99:59. It then passes those digits to startRemainTimeAni. That method
 * compares them with the previously shown digits to pick one direction, up or down, for all four.
 * It builds a one-shot AnimationDrawable for each digit that differs, then keeps the new array as
 * oldTime for the next comparison.
 */
package com.lenovo.powercenter.ui.gadget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lenovo.powercenter.R;

public class EnduranceAnimation extends LinearLayout {

    private static final String LARGE = "large";
    private static final String SMALL = "small";
    private static final int[] MAX_HOUR_DIGIT = {9, 9};
    private static final int[] MAX_MINUTE_DIGIT = {5, 9};
    private static final int MAX_DIGIT = 9;
    private static final int MODULUS_DIGIT = 10;
    /**
     * Frame duration in milliseconds for every frame the digit animations add; with four
     * intermediate frames the target frame appears after 400 ms.
     */
    private static final int INTERVAL = 100;
    
    /**
     * Digits currently shown, in the order hour tens, hour units, minute tens, minute units;
     * startRemainTimeAni compares against it and then replaces it with the caller's own array, not
     * a copy.
     */
    private int[] oldTime;
    private final Context mContext;
    private final ImageView imageviewHourFront;
    private final ImageView imageviewHourRear;
    private final ImageView imageviewMinuteFront;
    private final ImageView imageviewMinuteRear;
    
    public EnduranceAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        inflate(context, R.layout.endurance, this);

        imageviewHourFront = (ImageView) findViewById(R.id.imageview_hour_front);
        imageviewHourRear = (ImageView) findViewById(R.id.imageview_hour_rear);
        
        imageviewMinuteFront = (ImageView) findViewById(R.id.imageview_minute_front);
        imageviewMinuteRear = (ImageView) findViewById(R.id.imageview_minute_rear);

        // One single-frame drawable showing zero is shared by all four views, matching the
        // all-zero oldTime, so the first update animates every nonzero digit starting from 0.
        AnimationDrawable aniDrawInit = new AnimationDrawable();
        Drawable temp = context.getResources().getDrawable(R.drawable.number_0);
        aniDrawInit.addFrame(temp, 10);
        aniDrawInit.setOneShot(true);
        imageviewHourFront.setBackgroundDrawable(aniDrawInit);
        imageviewHourRear.setBackgroundDrawable(aniDrawInit);
        imageviewMinuteFront.setBackgroundDrawable(aniDrawInit);
        imageviewMinuteRear.setBackgroundDrawable(aniDrawInit);
        aniDrawInit.start();
        
        oldTime = new int[] {0, 0, 0, 0};
    }
    
    /**
     * Counts downward from oldTime with wrap-around, adding at most four intermediate frames and
     * then newTime; for oldTime 2 and newTime 7 the frames are 1, 0, 9, 8 and then 7, while larger
     * gaps jump straight to the target after four steps.
     */
    public AnimationDrawable animationDrawableDown(int oldTime, int newTime, Context mContext) {
        AnimationDrawable ad = new AnimationDrawable();

        int i;
        int j = -1;
        for (i = 0; i < 4; i++) {
            // Once the walk would reach -1, j is reset to 9 - oldTime so the next value shown is
            // 9.
            if (oldTime + j == -1) {
                j = 9 - oldTime;
            }
            if (oldTime + j == newTime) {
                break;
            }
            int id = mContext.getResources().getIdentifier(
                    "number_" + (oldTime + j), "drawable", mContext.getPackageName());
            Drawable d = mContext.getResources().getDrawable(id);
            ad.addFrame(d, INTERVAL);
            j--;
        }

        // The target frame is added after the loop, whether the loop broke on reaching newTime or
        // used up its four steps, but only when a drawable named for it resolves to a nonzero id.
        int id = mContext.getResources().getIdentifier(
                "number_" + newTime, "drawable", mContext.getPackageName());
        if (id != 0) {
            Drawable d = mContext.getResources().getDrawable(id);
            ad.addFrame(d, INTERVAL); 
        }
        ad.setOneShot(true);
        return ad;
    }
    
    /**
     * Mirror of animationDrawableDown, counting upward with wrap-around; for oldTime 8 and newTime
     * 1 it adds 9 and 0, breaks when the value reaches 1, then appends 1.
     */
    public AnimationDrawable animationDrawableUp(int oldTime, int newTime, Context mContext) {
        AnimationDrawable ad = new AnimationDrawable();
        
        int i;
        int j = 1;
        for (i = 0; i < 4; i++) {
            // When the next value would be 10, j becomes -oldTime so the walk continues from 0.
            if ((oldTime + j) % 10 == 0) {
                j = -oldTime;
            }
            if ((oldTime + j) == newTime) {
                break;
            }
            int id = mContext.getResources().getIdentifier(
                    "number_" + (oldTime + j), "drawable", mContext.getPackageName());
            Drawable d = mContext.getResources().getDrawable(id);
            ad.addFrame(d, INTERVAL);
            j++;
        }

        int id = mContext.getResources().getIdentifier(
                "number_" + newTime, "drawable", mContext.getPackageName());
        if (id != 0) {
            Drawable d = mContext.getResources().getDrawable(id);
            ad.addFrame(d, INTERVAL);
        }   
        ad.setOneShot(true);
        return ad; 
    }
    
    /**
     * Splits {hours, minutes} into tens and units, e.g. {3, 45} gives {0, 3, 4, 5}, while {120,
     * 30} gives {9, 9, 5, 9} because the hour cap also forces the minutes.
     */
    public int[] convert2fourDigits(int[] timeArray) {
        int[] hour;
        int[] min;
        int[] fourDigits;
        int hourTime = timeArray[0];
        int minuteTime = timeArray[1];
        hour = valadateHourDigit(hourTime);
        min = valadateMinuteDigit(hourTime, minuteTime);
        fourDigits = new int[] {hour[0], hour[1], min[0], min[1]};
        return fourDigits;
    }
    
    public void startRemainTimeAni(int[] time) {
        // Compares array identity, so passing the same array instance again does nothing even if
        // its contents changed.
        if (time != oldTime) {
            // One direction serves all four digits: going from 03:00 to 02:59 gives false, so the
            // minute tens also counts down, 0 to 9, 8, 7, 6 and then 5.
            boolean b = compareFourDigits(time, oldTime);
            
            setDigitAnimation(oldTime[0], time[0], b, imageviewHourFront);
            setDigitAnimation(oldTime[1], time[1], b, imageviewHourRear);
            setDigitAnimation(oldTime[2], time[2], b, imageviewMinuteFront);
            setDigitAnimation(oldTime[3], time[3], b, imageviewMinuteRear);

            oldTime = time;
        }
    }
    
    /**
     * Compares digit by digit from the most significant and stops at the first difference; equal
     * arrays return true.
     */
    private Boolean compareFourDigits(int[] one4ditigs, int[] other4digits) {
        boolean b = true;
        for (int i = 0; i < 4; i++) {
            if (one4ditigs[i] > other4digits[i]) {
                b = true;
                break;
            } else if (one4ditigs[i] < other4digits[i]) {
                b = false;
                break;
            }
        }
        return b;
    }
    
    private void setDigitAnimation(int oldTime, int newTime, 
            boolean b, ImageView imageview) {
        AnimationDrawable ada;
        if (oldTime != newTime) {
            // Any animation still running on this view is stopped before its background is
            // replaced.
            ada = (AnimationDrawable) imageview.getBackground();
            if (ada != null && ada.isRunning()) {
                ada.stop();
            }
            // Clamps both digits into 0 to 9 so only the drawables number_0 to number_9 are looked
            // up.
            int validateHourfront = valadateDigit(oldTime);
            int validateHourfront_new = valadateDigit(newTime);
            if (b) {
                ada = animationDrawableUp(validateHourfront, 
                        validateHourfront_new, mContext);
            } else {
                ada = animationDrawableDown(validateHourfront, 
                        validateHourfront_new, mContext);
            }
            imageview.setBackgroundDrawable(ada);
            ada.start();
        }
    }
    
    private int valadateDigit(int digit) {
        int validateDigit = digit;
        if (digit >= 10) {
            validateDigit = 9;
        } else if (digit < 0) {
            validateDigit = 0;
        }
        return validateDigit;
    }
    
    private int[] valadateHourDigit(int hour) {
        int[] hourDigit;
        // Hours of 100 or more would need three digits, so the display is capped at 99.
        if (hour / 10 >= 10) {
            hourDigit = MAX_HOUR_DIGIT;
        } else {
            int hourFront = hour / 10;
            int hourRear = hour % 10;
            hourDigit = new int[]{hourFront, hourRear};
        }
        return hourDigit;
    }
    
    private int[] valadateMinuteDigit(int hour, int minute) {
        int[] minuteDigit;
        // Checks the hour value, not the minute value, so the minutes show 59 exactly when the
        // hours are capped.
        if (hour / 10 >= MODULUS_DIGIT) {
            minuteDigit = MAX_MINUTE_DIGIT;
        } else {
            int minuteFront = minute / 10;
            int minuteRear = minute % 10;
            minuteDigit = new int[]{minuteFront, minuteRear};
        }
        return minuteDigit;
    }

}
