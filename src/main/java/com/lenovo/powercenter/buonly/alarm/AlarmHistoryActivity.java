/*
 * Shows the alarm history recorded for one package, named by the PKG intent extra, in a list
 * backed by a content-provider cursor. onResume builds an AsyncTaskDoing and hands it to
 * ListLoadAsync; its background step calls loadingData, which queries the package's history URI,
 * swaps in the new cursor and registers a content observer on it. When that cursor reports a
 * change, the observer sends message 1000 to mHandler, whose refreshData requeries the cursor and
 * tells the adapter to redraw. The clear button deletes the package's history rows through the
 * same URI. mCursor, mObserver, mHandler and the adapter are shared by these callbacks and
 * replaced on each load.
 */
package com.lenovo.powercenter.buonly.alarm;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import com.lenovo.powercenter.provider.AlarmMonitorProvider.AlarmHistoryColumns;
import android.widget.TextView;

import com.lenovo.powercenter.R;

public class AlarmHistoryActivity extends Activity {
	private TextView mPkgLabe = null;
	private Button mClearBtn = null;
	private ListView mAppHisListView = null;
	private AlarmHisCursorAdapter mAlarmCursorAdapter = null;
	private Cursor mCursor = null;
	private AlarmHistoryContentObserver mObserver = null;
	private Handler mHandler = null;
	private TextView alarm_empty_textview;
	private ProgressBar alarm_loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarm_history);
		mPkgLabe = (TextView) findViewById(R.id.alarm_monitor_title_txt);
		mClearBtn = (Button) findViewById(R.id.delete_btn);
		alarm_empty_textview = (TextView) findViewById(R.id.alarm_empty);
		alarm_loading=(ProgressBar)findViewById(R.id.alarm_loading);
		// The back image only finishes the activity; the list view is looked up later, in
		// loadingData.
		ImageView mImageView=(ImageView) findViewById(R.id.top_left_back);
		mImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlarmHistoryActivity.this.finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
       // A fresh loader runs on every resume, so returning to this screen reloads the history and
       // shows the spinner again.
       AsyncTaskDoing mDoingBackground =new AsyncTaskDoing() {
			@Override
			public Boolean mDoingBackground() {									
				// View changes inside the background step are posted with runOnUiThread; the
				// spinner is shown and the empty message hidden before the query starts.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						alarm_loading.setVisibility(View.VISIBLE);
						alarm_empty_textview.setVisibility(View.GONE);
					}
				});
				loadingData();
				  // The result is true only when the query produced a cursor with at least one
				  // row; a null cursor or zero rows gives false.
				  if (mCursor == null) {
					 return false; 
				  } else{
					  if (mCursor.getCount() > 0) {
						  return true;
					} else {
						return false;
					}
				  }
			}
			
			@Override
			public void onSucc() {
		
				//把结果加载入Listview.
				mAlarmCursorAdapter = new AlarmHisCursorAdapter(AlarmHistoryActivity.this,
						mCursor);
				mAppHisListView.setAdapter(mAlarmCursorAdapter);			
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
			
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						alarm_loading.setVisibility(View.GONE);
						alarm_empty_textview.setVisibility(View.VISIBLE);
					}
				});
			}
		};
		ListLoadAsync backgroundloading=new ListLoadAsync(); 
		backgroundloading.execute(mDoingBackground);      
	}
	
	private void loadingData(){
		// PKG selects whose history is shown; without it nothing is queried, and the cursor,
		// observer and handler stay as they were.
		final String pkg = (String) this.getIntent().getExtras().get("PKG");
		if (pkg != null) {
			PackageManager pm = this.getPackageManager();
			try {
				
				// If the package is not installed, getApplicationInfo throws, and the catch below
				// skips the query and observer setup, so no new history is loaded.
				ApplicationInfo appInfo = pm.getApplicationInfo(pkg, 0);
				if (appInfo != null) {
					final CharSequence label = appInfo.loadLabel(pm);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mPkgLabe.setText(label);
						}
					});
				}
				mAppHisListView = (ListView) findViewById(R.id.alarms_his_list);				
											
				
				// The old cursor and observer are captured before mCursor is replaced, so the
				// runnable below can detach them after the swap.
				final Cursor oldCursor = mCursor;
				final AlarmHistoryContentObserver oldObserver = mObserver;
				mCursor = getContentResolver().query(
						Uri.parse(AlarmHistoryColumns.historyContentUriString + "/pkg/" + pkg),
						new String[] { AlarmHistoryColumns.idColumn,
								AlarmHistoryColumns.packageColumn,
								AlarmHistoryColumns.flagColumn,
								AlarmHistoryColumns.actionColumn,
								AlarmHistoryColumns.resultColumn,
								AlarmHistoryColumns.hashcodeColumn,
								AlarmHistoryColumns.intervalColumn,
								AlarmHistoryColumns.triggerTimeColumn },
						null, null, null);
				final Cursor newCursor = mCursor;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// changeCursor closes the cursor it replaces, so the old one is closed
						// directly only when no adapter exists yet; on the first load oldCursor is
						// null and nothing is done.
						if (oldCursor != null) {
							if (oldObserver != null) {
								oldCursor.unregisterContentObserver(oldObserver);
							}
							if (mAlarmCursorAdapter != null) {
								mAlarmCursorAdapter.changeCursor(newCursor);
							} else {
								oldCursor.close();
							}
						}
					}
				});
				
				// Deletes every history row of this package through the same pkg URI; the list
				// itself is refreshed only through the observer path, not by this click.
				mClearBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {						
							getContentResolver().delete(
									Uri.parse(AlarmHistoryColumns.historyContentUriString
											+ "/pkg/" + pkg), null, null);	
					
					}
				});
				// Message 1000 is the only one handled. It is sent by the content observer and
				// triggers refreshData. This runs on the loading thread, so the handler is bound
				// to the main looper.
				mHandler = new Handler(Looper.getMainLooper()) {

					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						switch (msg.what) {
						case 1000:
							refreshData();
							break;
						default:
							break;
						}
					}

				};
				// A new observer is registered on every load; the previous one is removed from the
				// old cursor in the runnable above.
				mObserver = new AlarmHistoryContentObserver();
				mCursor.registerContentObserver(mObserver);
				Log.v("AlarmMonitorActivity", "mCursor count=" + mCursor.getCount());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes only the current cursor; earlier ones were closed when they were swapped out.
		if (mCursor != null) {
			mCursor.close();
		}
	}

	private void refreshData() {
		// A closed cursor, for example after onDestroy, is skipped so requery is never called on
		// it.
		if (!mCursor.isClosed()) {
			mCursor.requery();
			if (mAlarmCursorAdapter != null) {
				mAlarmCursorAdapter.notifyDataSetChanged();
			}
		}
	}

	private class AlarmHistoryContentObserver extends ContentObserver {

		public AlarmHistoryContentObserver() {
			// Binding to the main looper delivers onChange on the main thread; the notice is then
			// forwarded through mHandler as message 1000.
			super(new Handler(Looper.getMainLooper()));
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			mHandler.sendEmptyMessage(1000);
		}

	}

	private final class AlarmHisCursorAdapter extends CursorAdapter {
		

		@SuppressWarnings("deprecation")
		public AlarmHisCursorAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView alarmTypeActionResultTxt = (TextView) view.findViewById(R.id.alarm_type_action_result_txt);
			TextView alarmTypeActionTimeTxt = (TextView) view.findViewById(R.id.alarm_type_action_time_txt);
			ImageView alarmRunIcon = (ImageView) view.findViewById(R.id.alarm_run_status_icon);
			// Columns are looked up by name on each bind, so their order in the query projection
			// does not matter.
			int alarmAction = cursor.getInt(cursor.getColumnIndex(AlarmHistoryColumns.actionColumn));
			int alarmActionResult = cursor.getInt(cursor
					.getColumnIndex(AlarmHistoryColumns.resultColumn));
			String alarmTime = cursor.getString(cursor
					.getColumnIndex(AlarmHistoryColumns.triggerTimeColumn));
			Log.v("AlarmMonitorActivity", "alarmTime="+alarmTime);
			// Rows with action 3 get no icon or result text, only the trigger time. Results other
			// than 0 or 1 show "unknow" with no icon.
			if (alarmAction != 3) {
				// Results 0 and 1 each get their own icon and fill the same format string with a
				// different word.
				if (alarmActionResult == 0) {
					alarmRunIcon.setImageResource(2130838120);
					alarmTypeActionResultTxt.setText(getString(2131099979,
							getString(2131099978)));
				} else if (alarmActionResult == 1) {
					alarmRunIcon.setImageResource(2130838121);
					alarmTypeActionResultTxt.setText(getString(2131099979,
							getString(2131099977)));
				} else {
					alarmRunIcon.setImageDrawable(null);
					alarmTypeActionResultTxt.setText("unknow");
				}
			} else {
				alarmRunIcon.setImageDrawable(null);
				alarmTypeActionResultTxt.setText("");
			}
			alarmTypeActionTimeTxt.setText(alarmTime);
			

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View child = null;
			LayoutInflater from = LayoutInflater.from(context);
			// Inflates the row with attachToRoot false so the ListView attaches it itself; the
			// row's content is filled later by bindView.
			LinearLayout row = (LinearLayout) from.inflate(2130903042, parent, false);
			child = row;
			Log.v("AlarmMonitorActivity", " new View");

			return child;
		}

	}

}
