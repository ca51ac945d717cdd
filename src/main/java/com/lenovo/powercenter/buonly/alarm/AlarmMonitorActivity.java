/*
 * Shows one row per package from the alarm monitor content provider and lets the user switch that
 * package's RTC wakeup alarm flag, one row at a time or for all rows at once. Each onResume runs a
 * query through ListLoadAsync, binds the cursor to AlarmCursorAdapter and registers a content
 * observer on it. Row clicks and the two bulk buttons write to the provider, and mHandler then
 * refreshes the list. Message 1000 from the observer requeries the current cursor, while 1001,
 * sent after a bulk update, replaces the cursor and adapter.
 */
package com.lenovo.powercenter.buonly.alarm;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.provider.AlarmMonitorProvider.AlarmColumns;
import com.lenovo.powercenter.settings.ComUtils;

import java.util.List;

public class AlarmMonitorActivity extends Activity {

    private ListView mAppAlarmListView = null;
    private AlarmCursorAdapter mAlarmCursorAdapter = null;
    /**
     * Shared by the loader, adapter, observer and handler; onResume, loadingData and
     * refreshDataAll each replace it with a fresh query.
     */
    private Cursor mCursor = null;
    /**
     * Registered on mCursor; onDestroy unregisters it from whichever cursor is current.
     */
    private AppAlarmContentObserver mObserver = null;
    private Button mEnableALl = null;
    private Button mDisableAll = null;
    private TextView alarm_empty_textview;
    private ProgressBar alarm_loading;
    /**
     * Package-name lists read from assets; bindView checks them in this order to choose a row's
     * advice text.
     */
    private List<String> systemCantDisabledList;
    private List<String> systemNotAdviseDisabledList;
    private List<String> adviseDisabledList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_alaram);
        mEnableALl = (Button) findViewById(R.id.enable_all);
        mDisableAll = (Button) findViewById(R.id.disable_all);
        alarm_empty_textview = (TextView) findViewById(R.id.alarm_empty_textview);
        alarm_loading = (ProgressBar) findViewById(R.id.alarm_loading);
        mAppAlarmListView = (ListView) findViewById(R.id.app_alarm_listview);
        ImageView mImageView = (ImageView) findViewById(R.id.app_alarm_reback);
        mImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });
        // Must run before any row is bound, since bindView calls contains on all three lists.
        initAppAdviseList();
        mEnableALl.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Writes 1 to the wakeup column with no selection, so every row's box shows
                // unchecked afterwards; message 1001 then rebuilds the cursor and adapter.
                updateAll(1);
                mHandler.sendEmptyMessage(1001);
            }
        });
        mDisableAll.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                updateAll(0);
                mHandler.sendEmptyMessage(1001);
            }
        });
    }

    /**
     * Each asset supplies one list, matched against ApplicationInfo.packageName in bindView.
     */
    private void initAppAdviseList() {
        systemCantDisabledList = ComUtils.readLinesFromAsset(getApplication(), "app_alarm_dont_stop");
        systemNotAdviseDisabledList = ComUtils.readLinesFromAsset(getApplication(), "app_alarm_advise_notstop");
        adviseDisabledList = ComUtils.readLinesFromAsset(getApplication(), "app_alarm_advise_stop");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The spinner is shown through runOnUiThread because the background step may run off the
        // UI thread.
        AsyncTaskDoing mDoingBackground = new AsyncTaskDoing() {

            @Override
            public Boolean mDoingBackground() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        alarm_loading.setVisibility(View.VISIBLE);
                        alarm_empty_textview.setVisibility(View.GONE);
                    }
                });
                loadingData();
                // True only when the query returned at least one row, so an empty table gives
                // false.
                return mCursor.getCount() > 0 ? true : false;
            }

            @Override
            public void onSucc() {
                // Observer registration, adapter creation and the spinner change follow the same
                // steps as onFail, but only this path attaches an adapter.
                mObserver = new AppAlarmContentObserver();
                mCursor.registerContentObserver(mObserver);
                mAlarmCursorAdapter = new AlarmCursorAdapter(AlarmMonitorActivity.this, mCursor);
                mAppAlarmListView.setAdapter(mAlarmCursorAdapter);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        alarm_loading.setVisibility(View.GONE);
                        alarm_empty_textview.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onFail() {
                // No adapter is set on this path, yet the observer is still registered so later
                // provider changes send message 1000.
                mObserver = new AppAlarmContentObserver();
                mCursor.registerContentObserver(mObserver);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        alarm_loading.setVisibility(View.GONE);
                        alarm_empty_textview.setVisibility(View.VISIBLE);
                    }
                });
            }

        };
        // The loader receives the whole callback object, whose methods load data and update the
        // views.
        new ListLoadAsync().execute(mDoingBackground);
    }

    /**
     * Runs the provider query and swaps the result into mCursor, closing the previous cursor if
     * there was one.
     */
    private void loadingData() {
        // Kept so the old cursor can be closed after mCursor has been replaced.
        final Cursor oldCursor = mCursor;
        mCursor = getContentResolver().query(AlarmColumns.contentUri,
                new String[] { AlarmColumns.idColumn, AlarmColumns.packageColumn, AlarmColumns.flagRtcEnableColumn,
                        AlarmColumns.rtcWakeupEnableColumn, AlarmColumns.elapsedEnableColumn,
                        AlarmColumns.elapsedWakeupEnableColumn }, null, null, null);
        Log.v("_fuck", "count = " + mCursor.getCount());
        // Closing is posted to the UI thread so it happens in order with the UI-thread work that
        // may still read the old cursor.
        if (oldCursor != null) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    oldCursor.close();
                }
            });
        }
    }

    /**
     * Sets only the RTC wakeup column; the other enable columns returned by the query are left
     * untouched.
     */
    private void updateAll(int status) {
        ContentResolver resolver = getContentResolver();
        Uri uri_alarm = Uri.parse(AlarmColumns.contentUriString);
        ContentValues cv_alarm = new ContentValues();
        cv_alarm.put(AlarmColumns.rtcWakeupEnableColumn, status);
        resolver.update(uri_alarm, cv_alarm, null, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCursor != null) {
            try {
                // An unregister of an observer that is not registered throws
                // IllegalStateException, which is printed and ignored here.
                if (mObserver != null)
                    mCursor.unregisterContentObserver(mObserver);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } finally {
                // In the finally block, so the cursor is closed even when unregistering fails.
                mCursor.close();
            }
        }
    }

    /**
     * Inflates applist_item rows and fills each one from the current cursor row. It reads the
     * advice lists of the enclosing activity and writes changes back through upateAppAlarmValue.
     */
    private final class AlarmCursorAdapter extends CursorAdapter {

        public AlarmCursorAdapter(Context context, Cursor c) {
            super(context, c);
        }

        /**
         * Views are reused across cursor rows, so every field is set again on each bind and the
         * click listener captures this row's package.
         */
        @Override
        public void bindView(final View view, Context context, Cursor cursor) {
            ImageView pkgImage = (ImageView) view.findViewById(R.id.appAlarmImage);
            TextView pkgLable = (TextView) view.findViewById(R.id.appAlarmLable);
            TextView pkgLableAdvise = (TextView) view.findViewById(R.id.appAlarmLableAdvise);
            CheckBox checkView = (CheckBox) view.findViewById(R.id.appAlarmCheckBox);
            final PackageManager pm = context.getPackageManager();
            // The package name is the only value used to look up the app and to build the update
            // URI.
            final String pkg = cursor.getString(cursor.getColumnIndex(AlarmColumns.packageColumn));
            ApplicationInfo appInfo = null;
            // A missing package leaves appInfo null, and the else branch then shows a delete icon
            // instead of the app's icon and label.
            try {
                appInfo = pm.getApplicationInfo(pkg, 0);
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }
            Log.v("ALARM_MONITOR", "2 pkg:" + pkg + ",pm=" + pm + ",pkgImage=" + pkgImage + ",appInfo=" + appInfo);
            // Cleared first so a reused view does not keep advice text from another package.
            pkgLableAdvise.setText("");
            if (appInfo != null) {
                pkgImage.setImageDrawable(appInfo.loadIcon(pm));
                pkgLable.setText(appInfo.loadLabel(pm));
                // The lists are checked in this order, so a package found in more than one list
                // gets the first matching message. If it is in none of them, the advice label
                // stays empty.
                if (systemCantDisabledList.contains(appInfo.packageName)) {
                    pkgLableAdvise.setText(R.string.app_alarm_advise_message_1);
                    pkgLableAdvise.setTextColor(getResources().getColor(getColorFromString(R.string.app_alarm_advise_message_1)));
                } else if (systemNotAdviseDisabledList.contains(appInfo.packageName)) {
                    pkgLableAdvise.setText(R.string.app_alarm_advise_message_2);
                    pkgLableAdvise.setTextColor(getResources().getColor(getColorFromString(R.string.app_alarm_advise_message_2)));
                } else if (adviseDisabledList.contains(appInfo.packageName)) {
                    pkgLableAdvise.setText(R.string.app_alarm_advise_message_3);
                    pkgLableAdvise.setTextColor(getResources().getColor(getColorFromString(R.string.app_alarm_advise_message_3)));
                }
            } else {
                // Package no longer installed; its record stays in the table
                pkgImage.setImageResource(android.R.drawable.ic_delete);
                pkgLable.setText("deleted pkg:" + pkg);
            }
            // The box is inverted against the stored value: 1 shows unchecked and 0 shows checked,
            // so a checked box marks a package whose wakeup flag is off.
            final int isChecked = cursor.getInt(cursor.getColumnIndex(AlarmColumns.rtcWakeupEnableColumn));
            if (isChecked == 1) {
                checkView.setChecked(false);
            } else {
                checkView.setChecked(true);
            }
            // The tag holds the row's current stored value so the click handler can toggle it
            // without reading the cursor again.
            view.setTag(new Integer(isChecked));
            checkView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    CheckBox checkBox = ((CheckBox) v.findViewById(R.id.appAlarmCheckBox));
                    boolean enable;
                    // Example: with tag 1 a click checks the box, sets the tag to 0 and writes 0
                    // for this package; the next click writes 1 again.
                    if (((Integer) view.getTag()).intValue() == 1) {
                        enable = false;
                        checkBox.setChecked(true);
                        view.setTag(new Integer(0));
                    } else {
                        enable = true;
                        checkBox.setChecked(false);
                        view.setTag(new Integer(1));
                    }
                    // The provider write triggers the observer, which sends message 1000 and
                    // requeries the list.
                    upateAppAlarmValue(pkg, enable, AlarmColumns.rtcWakeupEnableColumn);
                }
            });
        }

        /**
         * Message 1 maps to orange, message 2 to yellow, and any other id, including message 3,
         * falls back to white.
         */
        private int getColorFromString(int stringid) {
            int color = R.color.white;
            switch (stringid) {
            case R.string.app_alarm_advise_message_1:
                color = R.color.alert_orange;
                break;
            case R.string.app_alarm_advise_message_2:
                color = R.color.alert_yellow;
                break;
            default:
                break;
            }
            return color;
        }

        /**
         * Only inflates the row; all data is filled in by bindView.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(R.layout.applist_item, parent, false);
            return row;
        }

    }

    /**
     * Updates one column for a single package by adding the package name as the last segment of
     * the URI, for example contentUriString + "/com.example.app".
     */
    private void upateAppAlarmValue(String pkg, boolean enable, String key) {
        ContentResolver resolver = getContentResolver();
        Uri uri_alarm = Uri.parse(AlarmColumns.contentUriString + "/" + pkg);
        int status = enable ? 1 : 0;
        ContentValues cv_alarm = new ContentValues();
        cv_alarm.put(key, status);
        resolver.update(uri_alarm, cv_alarm, null, null);
    }

    /**
     * Turns provider change notifications for the registered cursor into message 1000 on mHandler.
     */
    private class AppAlarmContentObserver extends ContentObserver {

        public AppAlarmContentObserver() {
            // The Handler is bound to the looper of the thread that builds the observer, and
            // onChange is delivered there.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            mHandler.sendEmptyMessage(1000);
        }

    }

    /**
     * Closes the current cursor and queries again, then registers a new observer and sets a new
     * adapter. Message 1001 runs this through mHandler on the UI thread.
     */
    private void refreshDataAll() {
        if (mCursor != null)
            mCursor.close();
        mCursor = getContentResolver().query(AlarmColumns.contentUri,
                new String[] { AlarmColumns.idColumn, AlarmColumns.packageColumn, AlarmColumns.flagRtcEnableColumn,
                        AlarmColumns.rtcWakeupEnableColumn, AlarmColumns.elapsedEnableColumn,
                        AlarmColumns.elapsedWakeupEnableColumn }, null, null, null);
        // The new cursor needs its own observer because the old one was registered on the cursor
        // closed above.
        mObserver = new AppAlarmContentObserver();
        mCursor.registerContentObserver(mObserver);
        mAlarmCursorAdapter = new AlarmCursorAdapter(AlarmMonitorActivity.this, mCursor);
        mAppAlarmListView.setAdapter(mAlarmCursorAdapter);
    }

    /**
     * Reloads the current cursor's rows and tells the adapter to rebind them; a closed cursor is
     * left alone.
     */
    private void refreshData() {
        // Skipped when the cursor has already been closed by loadingData, refreshDataAll or
        // onDestroy.
        if (!mCursor.isClosed()) {
            mCursor.requery();
            if (mAlarmCursorAdapter != null)
                mAlarmCursorAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Created with the activity, so both refresh paths run on the thread that constructed the
     * activity.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            // Sent by the content observer after a single-row change.
            case 1000:
                refreshData();
                break;
            // Sent by the bulk buttons right after updateAll.
            case 1001:
                refreshDataAll();
                break;
            default:
                break;
            }
        }
    };

}
