/*
 * Splash screen shown before the main screen. onCreate starts a background thread that initialises
 * ShellUtils, picks either the holiday layout or the normal layout, then posts LOAD. The handler
 * answers LOAD by scheduling NEXT 800 ms later. NEXT opens MainActivity and finishes this activity
 * with a slide-out animation. Back presses are ignored, so the delayed NEXT is the only way out.
 */
package com.lenovo.powercenter.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.ComUtils;
import com.lenovo.powercenter.util.SettingsManager;
import com.lenovo.powercenter.commonui.BaseActivity;
import com.lenovo.powercenter.util2.ShellUtils;
import com.lenovo.powercenter.upgrade.SettingUtils;
import com.lenovo.powercenter.ui.phone.newer.MainActivity;
import com.lenovo.powercenter.utils.holiday.HolidayPrefs;

import java.io.File;

public class SplashActivity extends BaseActivity {
    private boolean isLearnedIntro = false;
    private static final int NEXT = 1;
    private static final int LOAD = 2;
    private TextView titleView = null;
    /**
     * Created during construction on the main thread, so the no-argument Handler is bound to the
     * main looper and its messages run on the UI thread.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {
            // Drops any message that arrives once the activity is finishing, so a late NEXT cannot
            // open MainActivity a second time.
            if (isFinishing()) {
                return;
            }

            switch (msg.what) {

            case NEXT:
                if (isFinishing()) {
                    return;
                }
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                finish();
                // No enter animation for MainActivity; this screen leaves with translate_out2left.
                overridePendingTransition(0,R.anim.translate_out2left);
                break;
            case LOAD:
                preLoad();
                break;
            default:
                break;

            }
            super.handleMessage(msg);
        }
    };

    /**
     * Intentionally empty: the splash cannot be dismissed with back before it forwards to
     * MainActivity.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Must run before setContentView, which follows in both branches below.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉程序标题
        super.onCreate(savedInstanceState);
        final Context context = getApplicationContext();

        // Initializes ShellUtils off the main thread. If root is still not obtained after 500 ms,
        // it initializes once more.
        new Thread(new Runnable() {
            public void run() {
                  Looper.prepare();
                  ShellUtils.initialize(context);
                  try {
                         // An interrupt during the wait is only printed; the second check still
                         // runs.
                         Thread.sleep(500);
                     } catch (InterruptedException e) {
                          e.printStackTrace();
                     }
                 if (!SettingsManager.getInstance().settings.enabled) {
                       ShellUtils.initialize(context);
                   }
                }
             }
        ).start();
        if (isShowHolidayImage()) {
            setContentView(R.layout.splash_holiday);// 全局splash可被节日图片覆盖
            showHolidayImage();
        } else {
            setContentView(R.layout.splash);
            initView();
            String loc = getResources().getConfiguration().locale.getCountry();
            LinearLayout splashTextLayout = (LinearLayout) findViewById(R.id.splashTextLayout);
            ImageView imgSplashTextLayout = (ImageView) findViewById(R.id.imgSplashTextLayout);
            // The country code chooses the text: CN shows zh_cn, TW or HK shows zh_tw, and US
            // shows en_us only when the display language reads as English. US with another display
            // language, or any other country such as DE, falls back to the text layout.
            if (!loc.equals("CN") && !loc.equals("US") && !loc.equals("TW") && !loc.equals("HK")) {
                splashTextLayout.setVisibility(View.VISIBLE);
                imgSplashTextLayout.setVisibility(View.GONE);
            } else {
                splashTextLayout.setVisibility(View.GONE);
                imgSplashTextLayout.setVisibility(View.VISIBLE);
                if (loc.equals("CN")){
                    imgSplashTextLayout.setImageResource(R.drawable.zh_cn);
                } else if (loc.equals("TW") || loc.equals("HK")) {
                    imgSplashTextLayout.setImageResource(R.drawable.zh_tw);
                } else if (loc.equals("US")){
                    String la = getResources().getConfiguration().locale.getDisplayLanguage();
                    // getDisplayLanguage names the language in the default locale, which is why
                    // both capitalisations are compared.
                    if (la.equals("english") || la.equals("English"))  {
                        imgSplashTextLayout.setImageResource(R.drawable.en_us);
                    } else {
                        splashTextLayout.setVisibility(View.VISIBLE);
                        imgSplashTextLayout.setVisibility(View.GONE);
                    }
                }
            }

        }
        isLearnedIntro = getSharedPreferences("smartPrefs", MODE_PRIVATE).getBoolean(
                "isCompletelyLearnedIntro", false);

        // 执行初始化
        mHandler.sendEmptyMessage(LOAD);
        trackLaunchEvent();
    }

    public void trackLaunchEvent() {
        // fromWidget is true only when launched through WidgetHelper.createLauncherPendingIntent;
        // it defaults to false.
        boolean isFirstLaunch = this.getIntent().getBooleanExtra("fromWidget", false);
    }

    private void initView() {
        titleView = (TextView) findViewById(R.id.app_name);
        titleView.getPaint().setFakeBoldText(true);
    }

    /**
     * Returns false for the ROW channel, or when either stored time fails to parse as a long.
     * Otherwise it returns true only if the id is non-empty, the image file exists, and now lies
     * strictly between start and end. For example, with start 1000 and end 2000, 1500 gives true
     * but 2000 gives false.
     */
    private boolean isShowHolidayImage() {
        boolean holidayImgShow = false;
        if (SettingUtils.getChannel(this).equals("ROW")) {
            return holidayImgShow;
        }
        HolidayPrefs holidayPrefs = new HolidayPrefs(this);
        String id = holidayPrefs.getImgId();
        long lStartTime;
        long lEndTime;
        try {
            lStartTime = Long.valueOf(holidayPrefs.getImgStartTime());
            lEndTime = Long.valueOf(holidayPrefs.getImgEndTime());
        } catch (Exception e) {
            return holidayImgShow;
        }
        File file = new File(getFilesDir(), ComUtils.identityPath("holiday_img.jpg"));
        boolean isFileExists = file.exists();
        long lCurrTime = System.currentTimeMillis();
        if (!TextUtils.isEmpty(id) && (lCurrTime < lEndTime) && (lCurrTime > lStartTime) && isFileExists) {
            holidayImgShow = true;
        }
        return holidayImgShow;
    }

    private void preLoad() {
        // The 800 ms delay is how long the splash stays up after LOAD is handled.
        mHandler.sendEmptyMessageDelayed(NEXT, 800);
    }


    private void showHolidayImage() {
        String path = getFilesDir()+"/holiday_img.jpg";
        File mfile = new File(path);
        // If the file is missing, the ImageView keeps whatever its layout sets. inSampleSize 1
        // decodes at full resolution.
        if (mfile.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            Bitmap bm = BitmapFactory.decodeFile(path, options);
            ImageView iView = (ImageView) findViewById(R.id.holidayimage);
            iView.setImageBitmap(bm);
        } 
    }

}
