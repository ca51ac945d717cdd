package com.lenovo.lenovoabout;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lenovo.lenovoabout.core.AboutConfig;
import com.lenovo.lenovoabout.update.LocalAppInfo;
import com.lenovo.lenovoabout.update.NetworkPromptDialog;
import com.lenovo.lenovoabout.support.IntentLauncher;
import com.lenovo.lenovoabout.support.NetworkChecker;
import com.lenovo.lenovoabout.support.PackageChecker;
import com.lenovo.lenovoabout.support.PeriodicTask;
import com.lenovo.lenovoabout.support.ToastHelper;
import com.lenovo.lenovoabout.ui.ListItemView;
import com.lenovo.lenovoabout.ui.SingleLineListItemView;
import com.lenovo.lenovoabout.ui.StatusBarTinter;
import com.lenovo.lenovoabout.utils.AboutItem;
import com.lenovo.powercenter.R;

import java.util.ArrayList;
import java.util.Calendar;

public class LenovoAboutActivity extends Activity {

	private static final long DELAY_TO_CHECK_UPDATE = 3000;

    /**
     * Starts at -1 and is filled by applyThemeColors, then read by initStatusBar, so
     * applyThemeColors must run first.
     */
    int statusBarColor = -1;
    NetworkChecker networkHelper;
    PackageChecker updateValidator;
    LocalAppInfo appInfo;
    NetworkPromptDialog promptHelper;
    IntentLauncher intentLauncher;
    ClipboardHelper clipboardCopier;
    ToastHelper messageToaster;
    AboutConfig aboutConfig;

    /**
     * Started in onResume and stopped in onPause.
     */
    PeriodicTask delayedTask = new PeriodicTask(new Runnable() {

        @Override
        public void run() {
			checkForUpdate();
        }
    }, DELAY_TO_CHECK_UPDATE);
    EasterEggController aboutStats;
    FeedbackItemPresenter feedbackLoader;
    ContactItemsPresenter aboutLoader;

    /**
     * Either UpdatePagePresenter or UpdateItemPresenter, chosen in onCreate; checkForUpdate calls
     * refreshStatus on it.
     */
    UpdateCheckable updateTask;

	ListItemView qqGroupItem;

	ListItemView sinaItem;

	ListItemView emailItem;

	ListItemView websiteItem;

	ListItemView versionIntroItem;

	ListItemView contactItem;

	ListItemView feedbackItem;

	ListItemView checkUpdateItem;

	ImageView appIcon;

	TextView appName;

	TextView appVersion;

	/**
	 * Comes from the "version_introduction" extra; when it is null, versionIntroItem is hidden,
	 * and the item's click sends this intent.
	 */
	PendingIntent versionIntroIntent;

	TextView titleText;

	TextView copyrightEnText;

	TextView copyrightCnText;

	View centerLayout;

	ViewFlipper listFlipper;

	View centerLine;

	ViewGroup listTopLayout;

	/**
	 * Index of the ViewFlipper child on display; saved across recreation under
	 * "view_flipper_index" and checked by onBackPressed.
	 */
	int currentPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	appInfo = new LocalAppInfo(this);
		networkHelper = new NetworkChecker(this);
		promptHelper = new NetworkPromptDialog(this);
    	intentLauncher = new IntentLauncher(this);
    	aboutConfig = new AboutConfig(this);
		messageToaster = new ToastHelper(this);
		updateValidator = new PackageChecker(this);
		clipboardCopier = new ClipboardHelper(this);

		// Must come before the theme is read, since the extras may set it, and before
		// bindAboutInfo. It sets versionIntroIntent, which decides whether versionIntroItem is
		// shown.
		readIntentExtras();
		// "dark" selects the black style, and any other value, null included, selects the light
		// one; setTheme runs before setContentView so the inflated views use it.
		String theme = aboutConfig.getTheme();
		if ("dark".equals(theme))
			setTheme(R.style.AboutTheme_Black);
		else
			setTheme(R.style.AboutTheme_Light);
		
		configureWindow();
    	setContentView(R.layout.ab_about);
    	
    	findViews();
    	bindListeners();
		bindAboutInfo();
		
		// Fills statusBarColor, so this call must stay ahead of initStatusBar.
		applyThemeColors();
		initStatusBar();
    	// Goes through the setTitle override below, which writes titleText, so it depends on
    	// findViews having run.
    	setTitle(R.string.lenovo_about);

		feedbackLoader = new FeedbackItemPresenter(this);
		aboutLoader = new ContactItemsPresenter(this);

		// A non-empty second package name that is installed selects UpdatePagePresenter for that
		// package; otherwise UpdateItemPresenter drives checkUpdateItem for this app's own
		// package.
		String second_check_update_app = aboutConfig.getSecondPackageName();
		if(!TextUtils.isEmpty(second_check_update_app) && updateValidator.isPackageInstalled(second_check_update_app))
			updateTask = new UpdatePagePresenter(this,second_check_update_app);
		else 
			updateTask = new UpdateItemPresenter(this,checkUpdateItem, getPackageName(), true);

    	aboutStats = new EasterEggController(this);
    	
    	aboutStats.onAccept();
    	feedbackLoader.onAccept();
    	aboutLoader.onAccept();
    	updateTask.onAccept();
    	
    	// Runs last so it sees the visibility left by bindAboutInfo and the rest of the setup
    	// above.
    	hideEmptySections();
    }

	@SuppressWarnings("deprecation")
	void applyThemeColors() {
		// A value of zero or more is treated as a style resource whose attributes override the
		// action bar look; a negative value keeps the colors of the current theme.
		int theme = aboutConfig.getActionbarTheme();
		
		TypedValue tv = new TypedValue();
		getTheme().resolveAttribute(
		            R.attr.statusBarTintColor, tv, true);
		// Default tint from the activity theme, also the fallback when the override style lacks
		// its first attribute.
		statusBarColor = tv.data;
		
		if(theme >= 0){ //has change theme
			TypedArray ta = obtainStyledAttributes(theme,
			        new int[] { R.attr.abStatusBarTintColor, R.attr.abActionBarBackground, R.attr.abActionBarTitleTextColor, R.attr.abBackButton, R.attr.abBackButtonBackground });
			statusBarColor = ta.getColor(0, tv.data);
			
			Drawable actionbarBg = ta.getDrawable(1);
			if(actionbarBg != null)
				findViewById(R.id.abActionBar).setBackground(actionbarBg);

			// tv is reused, so its data now holds the theme's title color, which serves as the
			// fallback for index 2; statusBarColor was already copied out above.
			getTheme().resolveAttribute(
			            R.attr.actionBarTitleTextColor, tv, true);
			int abActionBarTitleTextColor = ta.getColor(2, tv.data);
			
			TextView title = (TextView)findViewById(R.id.title);
			title.setTextColor(abActionBarTitleTextColor);
			
			Drawable abBackButton = ta.getDrawable(3);
			ImageView back = (ImageView)findViewById(R.id.back);
			if(abBackButton != null)
				back.setImageDrawable(abBackButton);
			Drawable abBackButtonBackground = ta.getDrawable(4);
			if(abBackButtonBackground != null)
				back.setBackground(abBackButtonBackground);
			
			// Releases the TypedArray after every read from ta is done.
			ta.recycle();
		}
	}

    private void initStatusBar() {
        // On API 19 and above the window gets FLAG_TRANSLUCENT_STATUS before tinting; on older
        // versions only the tinter calls run.
        if (android.os.Build.VERSION.SDK_INT >= 19) { 
        	setTranslucentStatus(true);
        } 

		StatusBarTinter tintManager = new StatusBarTinter(this); 
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintColor(statusBarColor);
    }
    @TargetApi(19)  
    private void setTranslucentStatus(boolean on) {  
        Window win = getWindow();  
        WindowManager.LayoutParams winParams = win.getAttributes();  
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;  
        // Sets or clears only the translucent-status bit and leaves the other window flags as they
        // were.
        if (on) {  
            winParams.flags |= bits;  
        } else {  
            winParams.flags &= ~bits;  
        }  
        win.setAttributes(winParams);  
    }  
      
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putInt("view_flipper_index", currentPage);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	// Defaults to page 0 when the key is absent; showPage restores both the flipper child and
    	// the title.
    	currentPage = savedInstanceState.getInt("view_flipper_index", 0);
    	showPage(currentPage);
    }

    @Override
    protected void onResume() {
        super.onResume();

        delayedTask.start();
		updateTask.onReject();
    }

    @Override
    protected void onPause() {
        super.onPause();

        delayedTask.stop();
    }

    /**
     * Binds base information
     */
    private void bindAboutInfo() {
        // A configured icon resource id above zero takes priority; otherwise the icon comes from
        // appInfo.
        if (aboutConfig.getAppIcon() > 0) {
            appIcon.setImageResource(aboutConfig.getAppIcon());
        } else {
            appIcon.setImageDrawable(appInfo.getIcon());
        }
        appName.setText(appInfo.label);
        appVersion.setText("V" + appInfo.versionName);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        if(year < 2014)
        	year = 2014;
        	
        copyrightEnText.setText(getString(R.string.lenovo_about_AboutInfoCopyRight_En).replaceFirst("\\d{4}", Integer.toString(year)));
		
		versionIntroItem.setVisibility(versionIntroIntent != null ? View.VISIBLE : View.GONE);
		if(aboutConfig.isRow()){
			copyrightCnText.setVisibility(View.GONE);
			sinaItem.setVisibility(View.GONE);
			qqGroupItem.setVisibility(View.GONE);
		}
		

    	if (!aboutConfig.isShowCheckUpdate()) {
    		checkUpdateItem.setVisibility(View.GONE);
    	}

    	if (!aboutConfig.isShowFeedback()) {
			feedbackItem.setVisibility(View.GONE);
    	}
	}

	/**
	 * Only VISIBLE children of listTopLayout count, so INVISIBLE and GONE are both treated as
	 * hidden; if none is visible, or there are no children, the divider and the whole flipper are
	 * hidden.
	 */
	void hideEmptySections() {
		boolean all_invisible = true;
		int count = listTopLayout.getChildCount();
		for(int i=0; i<count; ++i){
			View child = listTopLayout.getChildAt(i);
			switch (child.getVisibility()) {
			case View.VISIBLE:
				all_invisible = false;
				break;
			}
		}

		if(all_invisible){
			centerLine.setVisibility(View.GONE);
			listFlipper.setVisibility(View.GONE);
		}
	}


    /**
     * Check update
     */
	void checkForUpdate(){
		updateTask.refreshStatus();
	}

    /**
     * Finds all views.
     */
	private void findViews() {
		copyrightEnText = (TextView) findViewById(R.id.tvCopyrightEN);
		copyrightCnText = (TextView) findViewById(R.id.tvCopyrightCN);
		
		appIcon = (ImageView) findViewById(R.id.ivAppIcon);
    	appName = (TextView) findViewById(R.id.tvAppName);
    	appVersion = (TextView) findViewById(R.id.tvAppVersion);
    	sinaItem = (SingleLineListItemView) findViewById(R.id.tivSina);
    	emailItem = (SingleLineListItemView) findViewById(R.id.tivEmail);
    	qqGroupItem = (SingleLineListItemView) findViewById(R.id.tivQQGroup);
    	websiteItem = (SingleLineListItemView) findViewById(R.id.tivWebsite);
    	contactItem = (SingleLineListItemView) findViewById(R.id.tivContact);
    	checkUpdateItem = (SingleLineListItemView)findViewById(R.id.tivCheckUpdate);
		feedbackItem = (SingleLineListItemView) findViewById(R.id.tivFeedback);
		versionIntroItem = (SingleLineListItemView) findViewById(R.id.tivNewVersionIntroduction);
		listFlipper = (ViewFlipper) findViewById(R.id.vfList);
		
		titleText = (TextView) findViewById(R.id.title);
		centerLayout = findViewById(R.id.llCenter);
		listTopLayout = (ViewGroup) findViewById(R.id.llListTop);
		centerLine = findViewById(R.id.vCenterLine);
	}
    
	/**
	 * Writes into the layout's own title view instead of the window title.
	 */
	@Override
	public void setTitle(int titleId) {
		titleText.setText(titleId);
	}

    /**
     * 切换页面
     * @param index
     */
    void showPage(int index) {
        // Page 0 shows centerLayout and every other index hides it; only indexes 0, 1 and 2 change
        // the title, and any other index keeps the previous one.
        currentPage = index;
        listFlipper.setDisplayedChild(currentPage);
        
        if(index != 0){
        	centerLayout.setVisibility(View.GONE);
        }else
        	centerLayout.setVisibility(View.VISIBLE);
        
        switch (index) {
        case 0:
        	setTitle(R.string.lenovo_about);
			break;
		case 1:
			setTitle(R.string.ab_contacts);
			break;
		case 2:
			setTitle(R.string.lenovo_about_update);
			break;
		}
    }
    

	@Override
	public void onBackPressed() {
		// From page 1 or 2, back returns to page 0 instead of closing; on any other page the
		// default behaviour runs.
		if (currentPage == 1 || currentPage == 2) {
			showPage(0);
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean returnValue = false;
		
		switch (keyCode) {
		// The back key is always consumed and routed to onBackPressed, so it follows the same page
		// logic as the on-screen back button.
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			returnValue = true;
			break;
		default:
			returnValue = super.onKeyDown(keyCode, event);
			break;
		}

		return returnValue;
	}
	
	private void configureWindow() {
	}
	void bindListeners() {
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		sinaItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With an empty weibo URL the click does nothing; otherwise the URL is opened from
				// the runnable handed to promptHelper.promptThenRun.
				if(!TextUtils.isEmpty(aboutConfig.getWeiboUrl())){
					promptHelper.promptThenRun("cmcc_prompt_weibo",
				            new Runnable() {

				                @Override
				                public void run() {
				                    intentLauncher.openUrl(aboutConfig.getWeiboUrl());
				                }

				            });
				}
			}

		});
		
		sinaItem.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				clipboardCopier.copyText(aboutConfig.getWeiboUrl());
				// Returning true consumes the long press, so the click handler does not also run
				// after it.
				return true;
			}
		});
		sinaItem.setLongClickable(true);
		emailItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				promptHelper.promptThenRun("cmcc_prompt_eamil",
			            new Runnable() {

			                @Override
			                public void run() {
			                    // Sends mail to the configured address through the same
			                    // prompt-then-run path used by the website item.
			                    intentLauncher.sendMail(aboutConfig.getEmail());
			                }
			            });
			}
			
		});
		emailItem.setLongClickable(true);
		emailItem.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				clipboardCopier.copyText(aboutConfig.getEmail());
				return true;
			}
		});
		
		websiteItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				promptHelper.promptThenRun("cmcc_prompt_website",
			            new Runnable() {

			                @Override
			                public void run() {
				                intentLauncher.openUrl(aboutConfig.getWebsite());
			                }
			            });
			}
		});
		
		qqGroupItem.setLongClickable(true);
		qqGroupItem.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				clipboardCopier.copyText(aboutConfig.getQqGroup());
				return true;
			}
		});
		
		versionIntroItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reachable only when versionIntroIntent is non-null, since bindAboutInfo hides
				// the item otherwise; a cancelled intent is printed and ignored.
				try {
					versionIntroIntent.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
			}
		});
	}

    @SuppressWarnings("deprecation")
    private void readIntentExtras() {
    	Intent intent = getIntent();
    	if (intent != null) {
    		// Only the first AboutItem of the list is used; a missing or empty list leaves
    		// aboutConfig unchanged.
    		ArrayList<AboutItem> listItems = intent.getParcelableArrayListExtra("key_about_list");
    		if (listItems != null && !listItems.isEmpty()) {
    			AboutItem extras = listItems.get(0);
    			// Each setter copies the matching field of that first item into one edit, which
    			// commit then applies.
    			aboutConfig.beginEdit()
    			.setTheme(extras.getTheme())
					.setEmail(extras.getEmail())
					.setQqGroup(extras.getQqGroup())
					.setWeibo(extras.getWeibo())
					.setWeiboUrl(extras.getWeiboUrl())
					.setChannel(extras.getChannel())
					.setCmcc(extras.getCmcc())
					.setRow(extras.getRow())
					.setAutoCheckUpdateOnAboutActivityCreate(extras.getAutoCheckUpdateOnAboutActivityCreate())
					.commit();
    		}
    		
    		// When the extra is absent, versionIntroIntent stays null.
    		versionIntroIntent = (PendingIntent) intent.getParcelableExtra("version_introduction");
    	}
	}
}
