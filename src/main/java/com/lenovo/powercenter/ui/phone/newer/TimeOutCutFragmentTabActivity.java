/*
 * Builds a two-tab screen whose tab labels (a TabHost) and pages (a ViewPager of fragments) are
 * kept in step by the nested TabsAdapter. The first tab shows TimeoutCutFragment and the second
 * shows AppNetFragment. The selected tab's tag is saved under the key "tab" and selected again
 * when the activity is recreated. updateActivityData stores a ModeInfo, and onPause reads its
 * smartCut values to set timeout lengths and then enable or cancel the bluetooth, GPS and wifi
 * timeouts through the TimeoutController singleton.
 */
package com.lenovo.powercenter.ui.phone.newer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.ModeInfo;
import com.lenovo.powercenter.settings.TimeoutController;
import com.lenovo.powercenter.util.PowerLog;

import java.util.ArrayList;

public class TimeOutCutFragmentTabActivity extends SettingBaseActivity implements View.OnClickListener, FragmentActivityListener {
	private TabHost mTabHost;
	private ViewPager mViewPager;
    private TabsAdapter mTabsAdapter;
    private TextView tabTitle;

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_tabs_pager);

        mTabHost = (TabHost)findViewById(android.R.id.tabhost);
        tabTitle = (TextView) findViewById(R.id.tabTitle);
        tabTitle.setText(getResources().getString(R.string.settings_timeout_disconn));
        // setup() is needed before addTab because this TabHost comes from the layout rather than
        // from a TabActivity; adding tabs first would fail.
        mTabHost.setup();

        // These localized titles are both the tab labels and the tab tags, so the value saved
        // under "tab" is one of these strings.
        final String title_cut = getResources().getString(R.string.setttings_cut_connect);
        final String title_netcut = getResources().getString(R.string.screen_off_disable_network_title);
 
        mViewPager = (ViewPager)findViewById(R.id.pager);

        // Each tab gets its own inflated indicator view because a view can have only one parent.
        View tabview1 =LayoutInflater.from(this).inflate(R.layout.tabmimi,null);
        TextView listtitle1 = (TextView)tabview1.findViewById(R.id.tab_label);
        listtitle1.setText(title_cut);
        View tabview2 =LayoutInflater.from(this).inflate(R.layout.tabmimi,null);
        TextView listtitle2 = (TextView)tabview2.findViewById(R.id.tab_label);
        listtitle2.setText(title_netcut);


        // The constructor registers the listeners and sets the pager's adapter, so it has to run
        // before addTab. The order of the addTab calls fixes the positions: TimeoutCutFragment at
        // 0 and AppNetFragment at 1.
        mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);
        mTabsAdapter.addTab(mTabHost.newTabSpec(title_cut).setIndicator(tabview1),
                TimeoutCutFragment.class, null);
        mTabsAdapter.addTab(mTabHost.newTabSpec(title_netcut).setIndicator(tabview2),
                AppNetFragment.class, null);
        // On a first launch there is no saved state and the first tab stays selected. On
        // recreation, selecting the tab by tag fires onTabChanged, which moves the pager to the
        // same position.
        if(savedInstanceState != null){
        	mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }        
        findViewById(R.id.return_button).setOnClickListener(this);
	}
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("tab", mTabHost.getCurrentTabTag());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.return_button:
			finish();
			break;
		}
	}
	/*******************定时/关闭连接**************************/
	@Override
	public void updateActivityData(ModeInfo modeInfo) {
		// onPause later reads configSettings.smartCut from the object kept here.
		mModeInfo = modeInfo;
	}
	@Override
	public void onPause() {
		super.onPause();
		// This only runs when isChanged is set. All three timeout lengths are written first, each
		// from smartCut.time, so applySet enables each radio with the new value.
		if (isChanged) {
			PowerLog.logIfEnabled("Timeout Disabled ", "数据改变,onpause,功能重置");
			TimeoutController.getInstance().setBluetoothTimes(mModeInfo.configSettings.smartCut.time);
			TimeoutController.getInstance().setWifiTimes(mModeInfo.configSettings.smartCut.time);
			TimeoutController.getInstance().setGpsTimes(mModeInfo.configSettings.smartCut.time);
			applySet();
		}
	}

	/**
	 * Each radio is enabled only when total is 1 and its own smartCut field is also 1:
	 * bluetooth, gps and wifi. Any other value cancels
	 * that radio's timeout.
	 */
	private void applySet() {
		// Worked example: total=1, bluetooth=1, gps=0, wifi=1 enables bluetooth and wifi and
		// cancels GPS. Passing the application context keeps this activity out of the long-lived
		// singleton.
		if (mModeInfo.configSettings.smartCut.total == 1 && mModeInfo.configSettings.smartCut.bluetooth == 1) {
			TimeoutController.getInstance().enableBluetooth(getApplicationContext());
		} else {
			TimeoutController.getInstance().cancelBluetoothTimeout();
		}

		if (mModeInfo.configSettings.smartCut.total == 1 && mModeInfo.configSettings.smartCut.gps == 1) {
			TimeoutController.getInstance().enableGps(getApplicationContext());
		} else {
			TimeoutController.getInstance().cancelGpsTimeout();
		}

		if (mModeInfo.configSettings.smartCut.total == 1 && mModeInfo.configSettings.smartCut.wifi == 1) {
			TimeoutController.getInstance().enableWifi(getApplicationContext());
		} else {
			TimeoutController.getInstance().cancelWifiTimeout();
		}
	}
	/***************Tab********************/
    public static class TabsAdapter extends FragmentPagerAdapter
            implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
        private final Context mContext;
        private final TabHost mTabHost;
        private final ViewPager mViewPager;
        /**
         * An index in mTabs is also the TabHost tab index and the pager position, because addTab
         * appends to both lists in the same call.
         */
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

        /**
         * Holds what getItem needs to build a tab's fragment when the pager first asks for that
         * position.
         */
        static final class TabInfo {
            private final String tag;
            private final Class<?> tabClass;
            private final Bundle args;

            TabInfo(String _tag, Class<?> _class, Bundle _args) {
                tag = _tag;
                tabClass = _class;
                args = _args;
            }
        }

        /**
         * TabHost requires content for every tab, so this factory returns an empty, zero-size
         * view. The visible content comes from the ViewPager.
         */
        static class EmptyTabContentFactory implements TabHost.TabContentFactory {
            private final Context context;

            public EmptyTabContentFactory(Context context) {
                this.context = context;
            }

            @Override
            public View createTabContent(String tag) {
                View v = new View(context);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        } 
		
        public TabsAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
            super(activity.getSupportFragmentManager());
            mContext = activity;
            mTabHost = tabHost;
            mViewPager = pager;
            mTabHost.setOnTabChangedListener(this);
            mViewPager.setAdapter(this);
            // The adapter listens to both widgets: a tab tap moves the pager, and a swipe selects
            // the tab.
            mViewPager.setOnPageChangeListener((ViewPager.OnPageChangeListener) this);
        }

        public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
            tabSpec.setContent(new EmptyTabContentFactory(mContext));
            String tag = tabSpec.getTag();

            TabInfo info = new TabInfo(tag, clss, args);
            mTabs.add(info);
            mTabHost.addTab(tabSpec);
            // Tells the pager that getCount changed, so it picks up the tab that was just added.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            TabInfo info = mTabs.get(position);
            // The fragment is created by class name with the stored args, which are null for both
            // tabs here. FragmentPagerAdapter calls getItem only for a position it holds no
            // fragment for.
            return Fragment.instantiate(mContext, info.tabClass.getName(), info.args);
        }

        @Override
        public void onTabChanged(String tabId) {
            // This uses the tab index rather than tabId and relies on the index match kept by
            // addTab.
            int position = mTabHost.getCurrentTab();
            mViewPager.setCurrentItem(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Focusability of the tab row is blocked while the tab changes, so the change does not
            // move focus onto a tab, and then it is restored. The onTabChanged that follows asks
            // the pager for the page it is already on.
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
}
