/*
 * Shows a tab strip above a swipeable pager of power-engine fragments: a screen tab, a VMX tab
 * only when SettingsManager reports vmxSupported, and an FPS tab. TabsAdapter keeps the two
 * widgets in step. Each addTab stores the fragment class and arguments in mTabs in the same order
 * the spec joins the TabHost, so tab index and page index match. Selecting a tab moves the pager,
 * and swiping a page selects the tab. Fragments are created on demand from the stored class names.
 * The return button finishes the activity, and updateActivityData stores the given mode info in
 * the inherited mModeInfo field.
 */
package com.lenovo.powercenter.ui.phone.newer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.ModeInfo;
import com.lenovo.powercenter.util.SettingsManager;

import java.util.ArrayList;

/**
 * ClassName: PowerEngineFragmentTabActivity Description: PowerEngineFragment
 * Activity
 */
public class PowerEngineFragmentTabActivity extends SettingBaseActivity
        implements View.OnClickListener, FragmentActivityListener {

    private TextView tabTitle;
    private TabHost mTabHost;
    private ViewPager mViewPager;
    private TabsAdapter mTabsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_tabs_pager);

        mTabHost = (TabHost) findViewById(android.R.id.tabhost);

        tabTitle = (TextView) findViewById(R.id.tabTitle);
        tabTitle.setText(getResources().getString(R.string.power_engine));

        // A TabHost found with findViewById must have setup called before any tab is added.
        mTabHost.setup();
        String title_screen = getResources().getString(R.string.setttings_screen2);
        String title_fps = getResources().getString(R.string.power_engine_fps);
        String title_vmx = getResources().getString(R.string.power_engine_vmx);
        mViewPager = (ViewPager) findViewById(R.id.pager);

        // Each tab gets its own inflated tabmimi indicator; the VMX indicator is inflated even
        // when that tab is not added.
        View firstTab = LayoutInflater.from(this).inflate(R.layout.tabmimi,
                null);
        TextView firstText = (TextView) firstTab.findViewById(R.id.tab_label);
        firstText.setText(title_screen);

        View secondTab = LayoutInflater.from(this).inflate(R.layout.tabmimi,
                null);
        TextView secondText = (TextView) secondTab.findViewById(R.id.tab_label);
        secondText.setText(title_vmx);

        View threeTab = LayoutInflater.from(this).inflate(R.layout.tabmimi,
                null);
        TextView threeText = (TextView) threeTab.findViewById(R.id.tab_label);
        threeText.setText(title_fps);

        // The constructor sets this adapter on the pager and registers both listeners, so tabs are
        // added only after it runs.
        mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);
        mTabsAdapter.addTab(mTabHost.newTabSpec(title_screen)
                .setIndicator(firstTab), SmartScreenFragment.class, null);
        // Without VMX support there are two pages, index 0 for the screen and index 1 for FPS, and
        // indexes shift accordingly.
        if (SettingsManager.getInstance().settings.vmxSupported) {
            mTabsAdapter.addTab(mTabHost.newTabSpec(title_vmx)
                    .setIndicator(secondTab), VmxFragment.class, null);
        }
        mTabsAdapter.addTab(mTabHost.newTabSpec(title_fps)
                .setIndicator(threeTab), FpsFragment.class, null);
        this.findViewById(R.id.return_button).setOnClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current tab's tag is saved under the key "tab".
        outState.putString("tab", mTabHost.getCurrentTabTag());
    }

    /**
     * onClick
     * 
     * @param v view
     */
    @Override
    public void onClick(android.view.View v) {
        // Only the return button is handled; clicks on any other view do nothing.
        switch (v.getId()) {
            case R.id.return_button:
                this.finish();
                break;
        }
    }

    /**
     * ClassName: TabsAdapter Description: Pager adapter that keeps the
     * TabHost and the ViewPager in step.
     */
    public static class TabsAdapter extends FragmentPagerAdapter
            implements ViewPager.OnPageChangeListener,
            TabHost.OnTabChangeListener {
        private final Context mContext;
        private final TabHost mTabHost;
        private final ViewPager mViewPager;
        /**
         * Index i holds the page for TabHost tab i; both listeners rely on this shared ordering.
         */
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

        /**
         * ClassName: DummyTabFactory Description: creates empty tab content
         * views
         */
        static class DummyTabFactory implements
                TabHost.TabContentFactory {
            private final Context context;

            public DummyTabFactory(Context context) {
                this.context = context;
            }

            /**
             * createTabContent
             * @param tag tag of tab 
             * @return view
             */
            @Override
            public View createTabContent(String tag) {
                // TabHost requires content for every tab, and the pager shows the real page, so
                // each tab's content is an empty zero-size view.
                View v = new View(context);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }

        /**
         * ClassName: TabInfo Description: tag, fragment class and arguments
         * of a tab
         */
        static final class TabInfo {
            private final String tag;
            private final Class<?> clazz;
            private final Bundle args;

            TabInfo(String _tag, Class<?> _class, Bundle _args) {
                tag = _tag;
                clazz = _class;
                args = _args;
            }
        }
        /**
         * constructor of TabsAdapter
         * @param activity activity in TabsAdapter 
         * @param tabHost tabHost in TabsAdapter
         * @param pager pager of TabsAdapter
         */
        public TabsAdapter(FragmentActivity activity, TabHost tabHost,
                ViewPager pager) {
            // The activity's support fragment manager owns the fragments; FragmentPagerAdapter
            // keeps pages it has already created and reuses them.
            super(activity.getSupportFragmentManager());
            mContext = activity;
            mTabHost = tabHost;
            mViewPager = pager;
            mTabHost.setOnTabChangedListener(this);
            mViewPager.setAdapter((PagerAdapter) this);
            mViewPager.setOnPageChangeListener((ViewPager.OnPageChangeListener) this);
        }
        /**
         * addTab to tabHost
         * @param tabSpec tabSpec
         * @param clss class object
         * @param args bundle args
         */
        public void addTab(TabHost.TabSpec tabSpec, Class<?> clss,
                Bundle args) {
            // Content must be set on the spec before TabHost.addTab accepts it.
            tabSpec.setContent(new DummyTabFactory(mContext));
            String tag = tabSpec.getTag();
            TabInfo info = new TabInfo(tag, clss, args);
            mTabs.add(info);
            mTabHost.addTab(tabSpec);
            // Tells the pager that getCount has grown so that it can lay out the new page.
            this.notifyDataSetChanged();
        }
        /**
         * getCount
         * @return count
         */
        @Override
        public int getCount() {
            return mTabs.size();
        }
        /**
         * getItem
         * @param position indicate position
         * @return Fragment 
         */
        @Override
        public Fragment getItem(int position) {
            TabInfo info = mTabs.get(position);
            // The fragment is created reflectively from its class name, so each tab class needs a
            // public no-argument constructor; args may be null, as in every shown addTab call.
            return Fragment.instantiate(mContext,
                    info.clazz.getName(), info.args);
        }
        /**
         * onTabChanged
         * @param tabId tabIid
         */
        @Override
        public void onTabChanged(String tabId) {
            // The current tab index is used rather than tabId, which works because mTabs has the
            // same order as the TabHost tabs.
            int position = mTabHost.getCurrentTab();
            mViewPager.setCurrentItem(position);
        }
        /**
         * onPageScrolled
         * @param position position of frangemnet 
         * @param positionOffset positionOffset
         * @param positionOffsetPixels positionOffsetPixels
         */
        @Override
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
        }
        
        /**
         * onPageSelected 
         * @param position position of fragment 
         */
        @Override
        public void onPageSelected(int position) {
            TabWidget widget = mTabHost.getTabWidget();
            int oldFocusability = widget.getDescendantFocusability();
            // Descendant focus is blocked while the tab is switched in code so the tab strip does
            // not take focus, and the previous focus setting is restored afterwards.
            widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            // This calls onTabChanged, which sets the pager to the page it already shows.
            mTabHost.setCurrentTab(position);
            widget.setDescendantFocusability(oldFocusability);
        }
        /**
         * onPageScrollStateChanged
         * @param state statue of ViewPager
         */
        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * updateActivityData
     * @param mActivityDataInfo activity data info
     */
    @Override
    public void updateActivityData(ModeInfo mActivityDataInfo) {
        // Only stores the reference; nothing here redraws the tabs.
        mModeInfo = mActivityDataInfo;
    }

}
