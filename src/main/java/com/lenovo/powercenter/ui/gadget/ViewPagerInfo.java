/*
 * Shows three charge-tip pages in a VerticalViewPager, with a row of three dot images marking the
 * current page. The constructor inflates the layout, builds one ChargeTip view per tip from a
 * title and summary string, stores them in mViewList, and only then installs an adapter that hands
 * out those same view objects. The view listens to its own pager: each page selection clears every
 * dot and enables the one at the new position, and setPage moves the pager from outside. Pages and
 * dots line up by index, so page n maps to dot n.
 */
package com.lenovo.powercenter.ui.gadget;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lenovo.powercenter.R;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerInfo extends FrameLayout implements VerticalViewPager.OnPageChangeListener {

    private ImageView[] mDots = null;
    private VerticalViewPager mViewpager = null;
    private List<View> mViewList = null;
    /**
     * The adapter serves the prebuilt views in mViewList instead of creating pages. Each page's
     * key object is the view itself.
     */
    private final class ChargeTipPagerAdapter extends PagerAdapter {

        /**
         * The view is removed from the pager but stays in mViewList, so the same instance is added
         * again when that page comes back.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((VerticalViewPager) container).removeView(mViewList.get(position));
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public int getCount() {
            return mViewList.size();
        }

        /**
         * The view is returned as its own key, which is what lets isViewFromObject match by
         * identity.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((VerticalViewPager) container).addView(mViewList.get(position));
            return mViewList.get(position);
        }

        /**
         * This is a reference comparison, valid because instantiateItem returns the page view
         * itself.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        /**
         * No state is saved, which matches the empty restoreState above.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }

    }
    public ViewPagerInfo(Context context, AttributeSet attr) {
        super(context, attr);
        this.inflate(context, R.layout.charge_tips, this);
        ImageView dot1 = (ImageView) this.findViewById(R.id.dot1);
        ImageView dot2 = (ImageView) this.findViewById(R.id.dot2);
        ImageView dot3 = (ImageView) this.findViewById(R.id.dot3);
        mDots = new ImageView[] {
                dot1, dot2, dot3
        };
        // Dot 0 starts enabled so that it matches the first page before any selection callback
        // arrives.
        mDots[0].setEnabled(true);
        mDots[1].setEnabled(false);
        mDots[2].setEnabled(false);
        mViewpager = (VerticalViewPager) this.findViewById(R.id.viewpager);
        ViewFlipperInfo fast = new ViewFlipperInfo();
        fast.title = this.getResources().getString(R.string.fast_charge_tip_title);
        fast.summery = getResources().getString(R.string.fast_charge_tip_summery);
        ViewFlipperInfo consecutive = new ViewFlipperInfo();
        consecutive.title = getResources().getString(R.string.consucutive_charge_tip_title);
        consecutive.summery = this.getResources().getString(R.string.consucutive_charge_tip_summery);
        ViewFlipperInfo trickle = new ViewFlipperInfo();
        trickle.title = getResources().getString(R.string.trickle_charge_tip_title);
        trickle.summery = getResources().getString(R.string.trickle_charge_tip_summery);
        ChargeTip fast_charge_tip = new ChargeTip(context);
        ChargeTip consucutive_charge_tip = new ChargeTip(context);
        ChargeTip trickle_charge_tip = new ChargeTip(context);
        fast_charge_tip.setData(fast);
        consucutive_charge_tip.setData(consecutive);
        trickle_charge_tip.setData(trickle);
        mViewList = new ArrayList<View>();
        mViewList.add(fast_charge_tip);
        mViewList.add(consucutive_charge_tip);
        mViewList.add(trickle_charge_tip);
        // Set once the pages exist: setAdapter already asks the adapter for its count.
        mViewpager.setAdapter(new ChargeTipPagerAdapter());
        // Registering this view means onPageSelected below keeps the dots in step with page
        // changes.
        mViewpager.setOnPageChangeListener(this);

    }
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageSelected(int arg0) {
        // All dots are cleared first, so exactly one is enabled after the selected one is set.
        for (ImageView imageview : mDots) {
            imageview.setEnabled(false);
        }
        // arg0 indexes mDots directly, so it must be 0, 1 or 2, which matches the three pages in
        // mViewList.
        mDots[arg0].setEnabled(true);
    }

    public void setPage(int index) {
        // index is a page position and should stay within 0 to 2.
        mViewpager.setCurrentItem(index);
    }

}
