/*
 * Shows the stored power log entries in a list and lets the user open one in a detail dialog and
 * delete it. onCreate finds the views and calls setView, which reloads the entries from PowerLog
 * into logItems and rebuilds LogAdapter over them. Tapping a row calls onCreateDialog with the row
 * position, which keeps that position in logId and the new dialog in dialog. The dialog's remove
 * button uses logId to pick the entry to delete, then dismisses the dialog and calls setView
 * again. The scroll listener keeps record_pos at the first visible row so each rebuild returns to
 * the same place.
 */
package com.lenovo.powercenter.ui.phone.newer;

import android.app.Activity;
import android.app.Dialog;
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
import com.lenovo.powercenter.util.LogInfo;
import com.lenovo.powercenter.util.PowerLog;

import java.util.ArrayList;
import java.util.List;

public class EventRecordActivity extends Activity implements View.OnClickListener {
	
	private ListView listView;
	private LayoutInflater inflater;
	/**
	 * Rows currently shown; setView replaces the list on each reload, and both the adapter and the
	 * dialog index it by list position.
	 */
	private List<LogInfo> logItems = new ArrayList<LogInfo>();
	private LogAdapter adapter;
	/**
	 * First visible row, saved when scrolling stops; setView scrolls back to it after installing a
	 * new adapter.
	 */
	private int record_pos = 0;
	private ImageView loadingImg;
	/**
	 * Most recently created detail dialog; the return and remove buttons dismiss this one.
	 */
	private Dialog dialog;
	private TextView log_empty_textview;
	/**
	 * List position of the entry shown in the dialog, not the entry's own logId, which the remove
	 * branch reads from logItems.
	 */
	private int logId;
	
	@Override  
    public void onClick(View v) {  
        // Handles the title-bar return button and both dialog buttons, since onCreateDialog
        // registers this activity as their listener.
        switch (v.getId()) {
        	// 主界面返回
        case R.id.return_button:
        	finish(); 
        	break;
        	// 弹出对话框的返回按钮
        case R.id.btn_return:
        	if (dialog != null) {
        		dialog.dismiss();
        	}
        	break;
        	// 记录删除按钮的监听事件
        case R.id.btn_remove:  
        	// Deletes by the stored id of the entry at the dialog's position, then setView reloads
        	// so the list no longer shows it.
        	PowerLog.deleteLogById(this, logItems.get(logId).logId);
        	if (dialog != null) {
        		dialog.dismiss();
        	}
        	setView();
            break;  
        } 
    }  
	
	// 将严重等级的标志字符串转换为跟语言无关的String
	private int getSeverityStringId(String severity){
		// Maps the severity codes INF, WRN and ERR to string resources; any other code, including
		// VER, DBG, null or empty, falls through to -1.
		if(!TextUtils.isEmpty(severity)){
			if("INF".equals(severity)){
				return R.string.importance_infomation;
			}
			if("WRN".equals(severity)){
				return R.string.importance_warnning;
			}
			if("ERR".equals(severity)){
				return R.string.importance_error;
			}
			if("VER".equals(severity)){
				
			}
			if("DBG".equals(severity)){
				
			}
		}
		return -1;
	}
	
	/**
	 * Reloads entries, hides the loading image, shows the empty text when the result is null or
	 * empty, then installs a fresh adapter and restores the saved scroll position.
	 */
	private void setView() {
		logItems.clear();
		logItems = PowerLog.getLogInfos(this);
		loadingImg.setVisibility(View.GONE);
		if(logItems==null || logItems.size()==0){
			log_empty_textview.setVisibility(View.VISIBLE);
		}else{
			log_empty_textview.setVisibility(View.GONE);
		}
		adapter = new LogAdapter();
		listView.setAdapter(adapter);
		listView.setSelection(record_pos);
	}
	
	/**
	 * Caches a row's child views in the row's tag so recycled rows skip the findViewById lookups.
	 */
	class LogItemHolder {
		public ImageView icon;
		public TextView time;
		public TextView detail;
	}
	
	class LogAdapter extends BaseAdapter{
		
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LogItemHolder holder = null;
			// A new row is inflated and tagged only when there is no recycled view to reuse.
			if (convertView == null) {
				holder = new LogItemHolder();
				convertView = inflater.inflate(R.layout.power_logitems,null);
				holder.icon = (ImageView) convertView.findViewById(R.id.item_log_icon);
				holder.time = (TextView) convertView.findViewById(R.id.item_log_time);
				holder.detail = (TextView) convertView.findViewById(R.id.item_log_detail);
				convertView.setTag(holder);
			} else {
				holder = (LogItemHolder) convertView.getTag();
			}
			LogInfo logItem = logItems.get(position);
			if (logItem != null) {
				// Every row uses the same battery icon whatever the entry's severity.
				holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_battery));
				holder.time.setText(logItem.time);
				holder.detail.setText(logItem.describe);
			}
			return convertView;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.power_logsystem);
		
		listView = (ListView) findViewById(R.id.log_list);
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		loadingImg = (ImageView) findViewById(R.id.power_log_loading);
		log_empty_textview=(TextView) findViewById(R.id.log_empty_textview);

		findViewById(R.id.return_button).setOnClickListener(this); 
		
		// 初始化设置开始界面
		setView();
		// 设置对话框显示
		ItemClickListener itemListener = new ItemClickListener();
		listView.setOnItemClickListener(itemListener);
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only the idle state updates record_pos, so positions passed during a fling are
				// not recorded.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					record_pos = listView.getFirstVisiblePosition();
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}
	
	class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			// Builds a new dialog on every tap by calling onCreateDialog directly, passing the row
			// position as the id.
			EventRecordActivity.this.onCreateDialog(position).show();
		}

	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The id is a list position; it is kept so the remove button acts on the same entry.
		logId = id;
		dialog = new Dialog(this,R.style.dialog);
		View view = inflater.inflate(R.layout.dialog_log,null);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.addContentView(view, lp);
		
		Button btn_return = (Button) view.findViewById(R.id.btn_return);
		TextView importance = (TextView) view.findViewById(R.id.log_dialog_importance);
		TextView date = (TextView) view.findViewById(R.id.log_dialog_date);
		TextView time = (TextView) view.findViewById(R.id.log_dialog_time);
		TextView description = (TextView) view.findViewById(R.id.log_dialog_description);
		
		LogInfo logInfo = logItems.get(id);
		importance.setText(getString(getSeverityStringId(logInfo.severity)));
		// The date field shows the entry's tag value.
		date.setText(logInfo.tag);
		time.setText(logInfo.time);
		description.setText(logInfo.describe);
		btn_return.setOnClickListener(this);
		
		view.findViewById(R.id.btn_remove).setOnClickListener(this);
		
		// Cancelling the dialog simply dismisses it.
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
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
