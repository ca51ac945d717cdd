/*
 * Hosts the app settings page as a TabHost kept in step with a ViewPager. TabsAdapter registers
 * each tab with both widgets; tab clicks move the pager, and page swipes move the tab. Here it
 * registers a single deep-clear page, labelled through the tabmimi layout and string resources.
 * The current tab tag is saved in onSaveInstanceState and restored in onCreate, and fragments hand
 * back an edited ModeInfo through updateActivityData.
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

import java.util.ArrayList;

public class AppFragmentTabActivity extends SettingBaseActivity implements View.OnClickListener, FragmentActivityListener{
    private TabHost mTabHost;
    private ViewPager mViewPager;
    private TabsAdapter mTabsAdapter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_tabs_pager);
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup();
        String fragment1 = getResources().getString(R.string.fragment_tab_clear);
        String fragment2 = null;
        String fragment3 = getResources().getString(R.string.fragment_tab_deepclear);
        if(mAppAdapter.intelligentMode){
        	fragment2 = getResources().getString(R.string.fragment_tab_alarm);
        }        
        mViewPager = (ViewPager) findViewById(R.id.pager);
        View tabmi= LayoutInflater.from(this).inflate(R.layout.tabmimi, null);
        TextView Tvi = (TextView)tabmi.findViewById(R.id.tab_label);
        Tvi.setText(fragment3);
        
        if(mAppAdapter.intelligentMode){
            View tabmi2= LayoutInflater.from(this).inflate(R.layout.tabmimi, null);
            TextView Tvi2 = (TextView)tabmi2.findViewById(R.id.tab_label);
            Tvi2.setText(fragment2);
        }
   
        mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);
        // Only the deep-clear page is added. Its tag is the deep-clear string, while its indicator
        // is tabmi, which shows the fragment_tab_deepclear text.
        mTabsAdapter.addTab(mTabHost.newTabSpec(fragment3).setIndicator(tabmi),
                AppDeepClearFragment.class, null);       
        // The saved tag is applied after addTab, because a tag can only match a tab that has
        // already been added.
        if (savedInstanceState != null) {
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }
        
        findViewById(R.id.return_button).setOnClickListener(this);
        
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tab", mTabHost.getCurrentTabTag());
    }

    /**
     * Index i in mTabs is also tab i in the TabHost and page i in the ViewPager, because addTab
     * appends to both in the same call. The two listeners rely on that index to move one widget
     * when the other changes.
     */
    public static class TabsAdapter extends FragmentPagerAdapter
            implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
        private final Context mContext;
        private final TabHost mTabHost;
        private final ViewPager mViewPager;
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

        /**
         * Holds what getItem needs to build a page, namely the fragment class and its optional
         * arguments, along with the tag taken from the TabSpec.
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
         * TabHost needs content for every tab. This factory supplies an empty zero-size view,
         * because the page itself is shown by the ViewPager.
         */
        static class EmptyTabContentFactory implements TabHost.TabContentFactory {
            private final Context context;

            public EmptyTabContentFactory(Context context) {
                this.context = context;
            }

            @Override
            public View createTabContent(String tag) {
                final View v = new View(context);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }

        /**
         * Installs itself as the pager's adapter and as the listener of both widgets. The TabHost
         * passed in must already have had setup() called, because addTab adds tabs to it.
         */
        public TabsAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
            super(activity.getSupportFragmentManager());
            mContext = activity;
            mTabHost = tabHost;
            mViewPager = pager;
            mTabHost.setOnTabChangedListener(this);
            mViewPager.setAdapter((PagerAdapter) this);
            mViewPager.setOnPageChangeListener((ViewPager.OnPageChangeListener) this);
        }

        public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
            tabSpec.setContent(new EmptyTabContentFactory(mContext));
            String tag = tabSpec.getTag();

            TabInfo info = new TabInfo(tag, clss, args);
            mTabs.add(info);
            mTabHost.addTab(tabSpec);
            // notifyDataSetChanged lets the pager pick up the new page count.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            TabInfo info = mTabs.get(position);
            // FragmentPagerAdapter calls this only when the fragment for a page does not exist
            // yet. A new fragment is made from the class name with the stored args, which may be
            // null.
            return Fragment.instantiate(mContext, info.clazz.getName(), info.args);
        }

        @Override
        public void onTabChanged(String tabId) {
            // The TabHost index is also the pager position.
            int position = mTabHost.getCurrentTab();
            mViewPager.setCurrentItem(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Unfortunately when TabHost changes the current tab, it kindly
            // also takes care of putting focus on it when not in touch mode.
            // This hack tries to prevent this from pulling focus out of our
            // ViewPager.
            TabWidget widget = mTabHost.getTabWidget();
            int oldFocusability = widget.getDescendantFocusability();
            widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            mTabHost.setCurrentTab(position);
            widget.setDescendantFocusability(oldFocusability);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.return_button:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void updateActivityData(ModeInfo mActivityDataInfo){
		// Replaces the held ModeInfo reference with the one passed in; the deep-clear fragment
		// passes the ModeInfo it has just edited.
		mModeInfo = mActivityDataInfo;
	}


}
