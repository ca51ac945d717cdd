/*
 * Lists log records read from PowerLog's database and shows one record's details in a dialog.
 * setView reloads the records into logItems, binds a new LogAdapter and scrolls back to the
 * position saved when scrolling last stopped. Tapping a row calls onCreateDialog with its
 * position. That call stores the index in logId and the dialog in dialog, which the ignore button
 * then uses to delete the record, close the dialog and reload the list. logItems, logId, dialog
 * and record_pos are the state these steps share.
 */
package com.lenovo.powercenter.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.bean.LogInfo;
import com.lenovo.powercenter.reaper.PowerLPSReaper;
import com.lenovo.powercenter.utils.PowerLog;

import java.util.ArrayList;
import java.util.List;

public class EventRecordActivity extends Activity implements
		android.view.View.OnClickListener {
	
	private List<LogInfo> logItems = new ArrayList<LogInfo>();
	private LogAdapter adapter;
	private ListView listView;
	private LayoutInflater inflater;
	private ImageView loadingImg;
    private TextView log_empty_textview;
	/**
	 * Index in logItems of the record in the latest detail dialog; set in onCreateDialog and read
	 * when the record is deleted.
	 */
	private int logId;

	/**
	 * First visible list position, saved each time scrolling stops and reapplied by setView after
	 * every reload.
	 */
	private int record_pos;
	/**
	 * The latest detail dialog, which the return and ignore buttons dismiss.
	 */
	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_eventrecord);
		listView = (ListView) findViewById(R.id.log_listview);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		loadingImg = (ImageView) findViewById(R.id.log_loadmore);
		log_empty_textview = (TextView)findViewById(R.id.log_empty_textview);

		findViewById(R.id.log_btn_return).setOnClickListener(this);
		
		setView();
		
		LogItemListener itemListener = new LogItemListener();
		listView.setOnItemClickListener(itemListener);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only the idle state is recorded, so positions passed during a fling are not
				// saved.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					record_pos = listView.getFirstVisiblePosition();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.log_btn_return:
			this.finish();
			break;
		case R.id.log_detail_return:
			if (dialog != null) {
				dialog.dismiss();
			}
			break;
		case R.id.log_detail_ignore:
			// logId comes from the last onCreateDialog call, so this deletes the record shown in
			// the open dialog by its _id; setView then reloads the list.
			PowerLog.deleteLogFromDB(this, logItems.get(logId)._id);
			if (dialog != null) {
				dialog.dismiss();
			}
			setView();
		default:
			break;
		}
	}
	
	/**
	 * Maps a severity code to a string resource: INF to normal, WRN to warning and ERR to serious;
	 * VER, DBG, any other code, and null or empty input all give -1.
	 */
	private int getSeverityStringId(String severity) {
		int resId = -1;
		if (!TextUtils.isEmpty(severity)) {
			if ("VER".equals(severity)) {
				//verbose
			} else if ("DBG".equals(severity)) {
			} else if ("INF".equals(severity)) {
				resId = R.string.log_severity_normal;
			} else if ("WRN".equals(severity)) {
				resId = R.string.log_severity_warning;
			} else if ("ERR".equals(severity)) {
				resId = R.string.log_severity_serious;
			}
		}
		return resId;
	}


	private void setView() {
		logItems.clear();
		// clear empties the previous list, and the field then points at the fresh query result.
		logItems = PowerLog.getAllLogFromDB(this);
		loadingImg.setVisibility(View.GONE);
		if(logItems == null || logItems.size() == 0)
		{
		    log_empty_textview.setVisibility(View.VISIBLE);   
		}
        else {
            log_empty_textview.setVisibility(View.GONE);
        }
		// A new adapter is bound on each reload instead of notifying the old one.
		adapter = new LogAdapter();
		listView.setAdapter(adapter);
        listView.setSelection(record_pos);
	}

	class LogItemListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Called directly rather than through showDialog, so each tap builds a new dialog and
			// overwrites logId and dialog.
			Dialog dialog = onCreateDialog(position);
			dialog.show();
		}
	}

	class LogAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return logItems.size();
		}

		@Override
		public Object getItem(int position) {
			return logItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position is used as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row keeps its ViewHolder in the tag, so the findViewById lookups happen
			// only when the row is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.log_item_view, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.log_icon);
				holder.time = (TextView) convertView.findViewById(R.id.log_time);
				holder.detail = (TextView) convertView.findViewById(R.id.log_detail);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			LogInfo item = logItems.get(position);
			if (item != null) {
				// Every row gets the same icon, whatever its severity.
				holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_log_icon));
				holder.time.setText(item.time);
				holder.detail.setText(item.description);
			}
			return convertView;
		}

	}

	class ViewHolder {
		public ImageView icon;
		public TextView time;
		public TextView detail;

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		logId = id;
		dialog = new Dialog(this, R.style.custom_dialog);
		View view = inflater.inflate(R.layout.log_detail_view,null);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.addContentView(view, layoutParams);

		Button btn_return = (Button) view.findViewById(R.id.log_detail_return);
		TextView importance = (TextView) view.findViewById(R.id.log_detail_level);
		TextView date = (TextView) view.findViewById(R.id.log_detail_date);
		TextView time = (TextView) view.findViewById(R.id.log_detail_time);
		TextView description = (TextView) view.findViewById(R.id.log_detail_detail);
		
		LogInfo item = logItems.get(id);
		// The severity text is resolved through getSeverityStringId.
		importance.setText(getString(getSeverityStringId(item.severity)));
		date.setText(item.tag);
		time.setText(item.time);
		description.setText(item.description);

		// Both buttons are routed to this activity's onClick, which tells them apart by view id.
		btn_return.setOnClickListener(this);
		view.findViewById(R.id.log_detail_ignore).setOnClickListener(this);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		return dialog;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pause and resume are forwarded to the reaper as a pair.
		PowerLPSReaper.getInstance().onPause(this);	
	}

	@Override
	protected void onResume() {
		super.onResume();
		PowerLPSReaper.getInstance().onResume(this);
	}
}
