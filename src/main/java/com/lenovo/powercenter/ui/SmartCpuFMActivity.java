/*
 * Shows a grid of CPU cores with each core's online state and formatted frequency, refreshed about
 * every two seconds while the activity is started. onStart launches a GetCpuInfoTask that polls
 * CpuFMTools on a background thread and builds a list sorted by core id. The task posts each list
 * through CpuHandler to the main thread, where the adapter's contents are replaced. onStop stops
 * the polling loop, and onDestroy clears and drops the adapter, so a late message is ignored.
 */
package com.lenovo.powercenter.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.integrationsdk.lib.R;
import com.lenovo.powercenter.cpu.CpuFMTools;
import com.lenovo.powercenter.reaper.PowerLPSReaper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SmartCpuFMActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "CpuFM";

	/**
	 * Ratio between successive units; formatCpuFreq divides by it up to twice.
	 */
	private static final int HZ_DIVIDOR = 1000;

	private GridView mCpuGrid = null;
	private CpuInfoAdapter mCpuInfoAdapter = null;

	/**
	 * A new task is created in each onStart and stopped and cleared in onStop.
	 */
	private GetCpuInfoTask mGetCpuInfoTask = null;

	/**
	 * Built in onCreate on the main thread, so its messages are handled there, where the adapter
	 * may be touched.
	 */
	private CpuHandler mHandler = null;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:

			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 设置Activity的标题不显示
		setContentView(R.layout.activity_powption);
		mHandler = new CpuHandler();
		initView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Nulling the adapter makes CpuHandler drop any list that arrives after destroy.
		if (mCpuInfoAdapter != null) {
			mCpuInfoAdapter.clear();
			mCpuInfoAdapter = null;
		}

		mCpuGrid = null;
	}

	@Override
	public void onStart() {
		super.onStart();
		mGetCpuInfoTask = new GetCpuInfoTask(mHandler);
		// 注意一个异步任务只能执行一次。
		mGetCpuInfoTask.execute();
	}

	@Override
	public void onStop() {
		super.onStop();
		// stop sets the loop flag and cancels the task, so the background loop ends.
		if (mGetCpuInfoTask != null) {
			mGetCpuInfoTask.stop();
			mGetCpuInfoTask = null;
		}
	}

	/**
	 * Empty or non-numeric input gives the none string. Otherwise the value is divided by 1000
	 * and, if at least 1, by 1000 again. For example, "500" gives 0.5 and uses the hz string with
	 * 500. "800000" gives 800, then 0.8, and uses the mhz string with 800. "1500000" gives 1500,
	 * then 1.5, and uses the ghz string with 1.5.
	 */
	private String formatCpuFreq(String szFreq) {
		String result = null;
		if (TextUtils.isEmpty(szFreq)) {
			result = getString(R.string.oss_config_none);
		} else {
			double freq = 0;
			try {
				freq = Double.valueOf(szFreq);
			} catch (NumberFormatException e) {
				return getString(R.string.oss_config_none);
			}
			// scale the frequency to the next larger unit
			double freqMHZ = freq / HZ_DIVIDOR;
			if (freqMHZ < 1.0) {
				result = getString(R.string.smart_cpu_fm_item_cpu_freq_hz,
						freq);
			} else {
				// scale the frequency to the next larger unit again
				double freqGHZ = freqMHZ / HZ_DIVIDOR;
				if (freqGHZ >= 1.0) {
					result = getString(R.string.smart_cpu_fm_item_cpu_freq_ghz,
							freqGHZ);
				} else {
					result = getString(R.string.smart_cpu_fm_item_cpu_freq_mhz,
							freqMHZ);
				}
			}
		}

		return result;
	}

	private void initView() {
		mCpuGrid = (GridView) findViewById(R.id.gridview_cpu);
		mCpuInfoAdapter = new CpuInfoAdapter(this);
		mCpuGrid.setAdapter(mCpuInfoAdapter);
		// Disabled, so the grid only displays rows and takes no item interaction.
		mCpuGrid.setEnabled(false);
		findViewById(R.id.back).setOnClickListener(this);
	}

	private class CpuHandler extends Handler {
		private static final int CPU_INFO_LIST = 1;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CPU_INFO_LIST:
				// A null list, or an adapter already cleared by onDestroy, drops the message.
				if (msg.obj != null && mCpuInfoAdapter != null) {
					// Clearing first makes each refresh replace the rows instead of appending to
					// them.
					mCpuInfoAdapter.clear();
					mCpuInfoAdapter.addCpuInfo((List<CpuInfo>) msg.obj);
					mCpuInfoAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}

		/**
		 * Called from the background task; sending the message moves the list to the handler's
		 * thread.
		 */
		public void sendRefreshList(List<CpuInfo> cpuList) {
			Message msg = new Message();
			msg.what = CPU_INFO_LIST;
			msg.obj = cpuList;
			sendMessage(msg);
		}
	}

	private final class CpuInfoAdapter extends BaseAdapter {
		private List<CpuInfo> mCpuInfoList = null;
		private LayoutInflater mInflater = null;

		public CpuInfoAdapter(Context context) {
			mCpuInfoList = new ArrayList<CpuInfo>();
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * A null list throws IllegalArgumentException; entries are appended, so callers clear
		 * first.
		 */
		public void addCpuInfo(List<CpuInfo> cpuList) {
			if (cpuList == null) {
				throw new IllegalArgumentException();
			}

			mCpuInfoList.addAll(cpuList);
		}

		public void clear() {
			if (mCpuInfoList != null) {
				mCpuInfoList.clear();
			}
		}

		@Override
		public int getCount() {
			return mCpuInfoList.size();
		}

		@Override
		public Object getItem(int position) {
			// Positions outside the list return null instead of throwing.
			return position >= 0 && position < mCpuInfoList.size() ? mCpuInfoList
					.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled view when one is given, and inflates a new row only otherwise.
			View cpuInfoView = convertView != null ? convertView : mInflater
					.inflate(R.layout.item_cpu_info, null);
			CpuInfo cpuInfoItem = mCpuInfoList.get(position);
			TextView cpuNameTextView = (TextView) cpuInfoView
					.findViewById(R.id.item_cpu_name);
			TextView cpuFreqTextView = (TextView) cpuInfoView
					.findViewById(R.id.item_cpu_freq);

			cpuNameTextView.setText(getString(R.string.smart_cpu_fm_item_cpu,
					cpuInfoItem.mCoreId));

			ImageView cpuStatusImageView = (ImageView) cpuInfoView
					.findViewById(R.id.item_cpu_status);
			// Status "1" shows the on icon and the formatted frequency; any other status shows the
			// off icon and the offline text.
			if ("1".equals(cpuInfoItem.mCpuStatus)) {
				cpuStatusImageView
						.setImageResource(R.drawable.smart_cpu_fm_on);
				cpuFreqTextView.setText(formatCpuFreq(cpuInfoItem.mCpuFreq));
			} else {
				cpuStatusImageView
						.setImageResource(R.drawable.smart_cpu_fm_off);
				cpuFreqTextView.setText(R.string.smart_cpu_fm_item_cpu_offline);
			}

			return cpuInfoView;
		}
	}

	private static final class CpuInfo implements Comparable<CpuInfo> {
		/**
		 * Defaults only; updateCpuInfo overwrites all three fields for each core.
		 */
		public int mCoreId = 1;
		public String mCpuFreq = "0";
		public String mCpuStatus = "1";

		@Override
		public int compareTo(CpuInfo another) {
			int result = -1;
			if (another != null) {
				if (mCoreId > another.mCoreId) {
					result = 1;
				} else if (mCoreId == another.mCoreId) {
					result = 0;
				}
			}
			return result;
		}
	}

	private class GetCpuInfoTask extends AsyncTask<Void, Void, Void> {
		private CpuHandler mHandler = null;
		/**
		 * Checked at the top of each loop pass in doInBackground; set from the main thread by
		 * stop.
		 */
		private boolean mIsStop = false;

		public GetCpuInfoTask(CpuHandler handler) {
			if (handler == null) {
				throw new IllegalArgumentException();
			}

			mHandler = handler;
		}

		public void stop() {
			mIsStop = true;
			// Cancelling with interruption wakes the sleep early; the exception is swallowed and
			// the loop then sees the flag.
			cancel(true);
		}

		/**
		 * @return the cores sorted by id, or an empty list if no core status is available
		 */
		private List<CpuInfo> updateCpuInfo() {
			List<CpuInfo> updateCpuList = null;
			// Maps core id to a frequency string; a value of "0" marks the core offline.
			Map<Integer, String> cpuStatus = CpuFMTools.getCpuCoreStatus();
			if (cpuStatus != null && cpuStatus.size() > 0) {
				List<CpuInfo> cpuList = new ArrayList<CpuInfo>();
				for (Map.Entry<Integer, String> entry : cpuStatus.entrySet()) {
					CpuInfo item = new CpuInfo();
					item.mCoreId = entry.getKey();
					item.mCpuFreq = entry.getValue();
					// "0"代表离线，否则上线
					if ("0".equals(item.mCpuFreq)) {
						item.mCpuStatus = "0";
					} else {
						item.mCpuStatus = "1";
					}
					cpuList.add(item);
				}

				if (cpuList.size() > 0) {
					// Sorting by compareTo orders the cores by id, whatever order the map iterates
					// in.
					Collections.sort(cpuList);
					updateCpuList = cpuList;
				} else {
					updateCpuList = new ArrayList<CpuInfo>(0);
				}
			} else {
				updateCpuList = new ArrayList<CpuInfo>(0);
			}

			return updateCpuList;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// An empty list is not sent, so the grid keeps its last contents until a non-empty
			// poll.
			while (!mIsStop) {
				List<CpuInfo> updateCpuList = updateCpuInfo();
				if ((updateCpuList != null) && updateCpuList.size() > 0) {
					mHandler.sendRefreshList(updateCpuList);
				}
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					// do nothing
				}
			}

			return null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the onResume call on the same singleton.
		PowerLPSReaper.getInstance().onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PowerLPSReaper.getInstance().onResume(this);
	}

}
