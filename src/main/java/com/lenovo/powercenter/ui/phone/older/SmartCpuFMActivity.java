/*
 * Shows a grid of CPU cores with each core's current frequency and keeps it refreshed while the
 * screen is visible. onStart launches a background task that reads a core-to-frequency map from
 * CpuFreqUtils every two seconds and turns it into a list sorted by core index. The task posts
 * that list through a Handler to the main thread, where the adapter's contents are replaced and
 * the grid redrawn. onStop ends the polling loop and onDestroy empties the adapter; a core whose
 * reading is "0" is shown as sleeping.
 */
package com.lenovo.powercenter.ui.phone.older;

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

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.upgrade.CpuFreqUtils;
import com.lenovo.powercenter.util.PowerLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SmartCpuFMActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "CpuFM";
    
    /**
     * Divisor applied once to reach the MHz branch and again to reach the GHz branch in
     * formatCpuFreq.
     */
    private static final int HZ_DIVIDOR = 1000;
    
    // UI widgets
    private GridView mCpuGrid = null;
    private CpuAdapter mCpuInfoAdapter = null;
    private CpuInfoTask mGetCpuInfoTask = null;
    private WidgetRefresher mHandler = null;
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.return_button:
                SmartCpuFMActivity.this.finish();
                break;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.smart_cpu_fm);
        mHandler = new WidgetRefresher();
        initView();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCpuInfoAdapter != null) {
            mCpuInfoAdapter.clear();
            mCpuInfoAdapter = null;
        }
        mCpuGrid = null;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // A fresh task is created on every start because an AsyncTask instance can only be
        // executed once.
        mGetCpuInfoTask = new CpuInfoTask(mHandler);
        mGetCpuInfoTask.execute();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        if (mGetCpuInfoTask != null) {
            // stop() both sets the loop flag and interrupts the sleeping thread, so polling ends
            // promptly instead of after the current two-second wait.
            mGetCpuInfoTask.stop();
            mGetCpuInfoTask = null;
        }
    }
    
    /**
     * Converts a raw reading into a display string: empty or non-numeric input yields the error
     * string. Otherwise the value is divided by 1000 and the unit is picked by size: "1500000"
     * gives 1500 and then 1.5, so the GHz string; "800000" gives 800, so the MHz string; "500"
     * gives 0.5, so the kHz string with the undivided 500.
     */
    private String formatCpuFreq(final String freq) {
        String format = null;
        if (TextUtils.isEmpty(freq)) {
            format = getString(R.string.cpu_fm_error);
        } else {
            // calculate the frequency.
            double dFreq = 0.0;
            try {
                dFreq = Double.valueOf(freq);
            } catch (NumberFormatException e) {
                return getString(R.string.cpu_fm_error);
            }
            double mhz = dFreq / HZ_DIVIDOR;
            if (mhz < 1.0) {
                format = getString(R.string.cpu_freq_khz, dFreq);
            } else {
                double ghz = mhz / HZ_DIVIDOR;
                if (ghz >= 1) {
                    format = getString(R.string.cpu_freq_ghz, ghz);
                } else {
                    format = getString(R.string.cpu_freq_mhz, mhz);
                }
            }
            
        }
        return format;
    }

    private void initView() {
        mCpuGrid = (GridView) findViewById(R.id.cpu_info_list);
        mCpuInfoAdapter = new CpuAdapter(this);
        mCpuGrid.setAdapter(mCpuInfoAdapter);
        // The grid is used only as a display, so its items are not interactive.
        mCpuGrid.setEnabled(false);
        findViewById(R.id.return_button).setOnClickListener(this);
    }
    
    @Override
    protected void onPause(){
    	super.onPause();
    }
    
    @Override
    protected void onResume(){
    	super.onResume();
    }
    
    /**
     * Defaults describe core 1 running at "0"; loadCpuInfo overwrites all three fields for each
     * entry.
     */
    private static final class CpuInfo implements Comparable {
        public int index = 1;
        public String freq = "0";
        public String state = "1"; // "0" indicates the core is powered down
        
        @Override
        public int compareTo(Object x0) {
            return compareIndex((CpuInfo)x0);
        }
        
        /**
         * Compare the index of the cpu core. the cpu0 shall put in the first place of list.
         */
        public int compareIndex(final CpuInfo other) {
            // A null argument leaves -1, so this instance counts as smaller than null.
            int compare = -1; // < 
            if (other != null) {
                if (this.index > other.index) {
                    compare = 1; // >
                } else if (this.index >= other.index) {
                    compare = 0; // =
                }
            }
            return compare;
        }
    }
    
    private final class CpuAdapter extends BaseAdapter {
        private List<CpuInfo> cpus = null;
        private LayoutInflater inflater = null;
        
        public CpuAdapter(Context context) {
            cpus = new ArrayList<CpuInfo>();
            inflater = LayoutInflater.from(context);
        }
        
        public void addCpus (List<CpuInfo> new_cpus) {
            if (new_cpus == null) throw new IllegalArgumentException();
            cpus.addAll(new_cpus);
        }
        
        public void clear() {
            if (cpus != null) cpus.clear();
        }
        
        @Override
        public int getCount() {
            return cpus.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions yield null rather than throwing.
            return (position < 0 || position >= cpus.size()) ? null : cpus.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cpuInfoView = null;
            // Recycled grid cells are reused so that only new cells are inflated.
            if (convertView != null) {
                cpuInfoView = convertView;
            } else {
                cpuInfoView = inflater.inflate(R.layout.cpu_info, null);
            }
            
            CpuInfo cpuInfo = cpus.get(position);
            TextView tv_name = (TextView) cpuInfoView.findViewById(R.id.cpu_name);
            TextView tv_freq = (TextView) cpuInfoView.findViewById(R.id.cpu_current_freq);
            
            tv_name.setText(getString(R.string.cpu_core_name, cpuInfo.index));
            ImageView iconView = (ImageView) cpuInfoView.findViewById(R.id.cpu_status_icon);
            // Only the exact state "1" counts as running; any other state shows the sleep icon and
            // text instead of a frequency.
            if ("1".equals(cpuInfo.state)) {
                iconView.setImageResource(R.drawable.cpu_icon_mini);
                tv_freq.setText(formatCpuFreq(cpuInfo.freq));
            } else {
                iconView.setImageResource(R.drawable.cpu_icon_mini_sleep);
                tv_freq.setText(R.string.cpu_status_sleep);
            }
            return cpuInfoView;
        }
    }
    
    private class WidgetRefresher extends Handler {
        private static final int MSG_UPDATE_CPUINFO = 1;
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_UPDATE_CPUINFO:
                    // The adapter is cleared before the new list is added, so each update replaces
                    // the grid's contents rather than appending to them. The adapter null check
                    // skips messages that arrive after onDestroy.
                    if (message.obj != null && mCpuInfoAdapter != null) {
                        mCpuInfoAdapter.clear();
                        mCpuInfoAdapter.addCpus((List<CpuInfo>)message.obj);
                        mCpuInfoAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
        
        public void sendCpuList(List<CpuInfo> list) {
            // The handler was created in onCreate on the main thread, so handleMessage runs on the
            // UI thread even though this is called from the background loop.
            Message message = new Message();
            message.what = MSG_UPDATE_CPUINFO;
            message.obj = list;
            sendMessage(message);
        }
    }

    private class CpuInfoTask extends AsyncTask<Void, Void, Void> {
        private WidgetRefresher handler = null;
        private volatile boolean cancelled = false;
        public CpuInfoTask(WidgetRefresher handler) {
            if (handler == null) throw new IllegalArgumentException();
            this.handler = handler;
        }

        public void stop() {
            cancelled = true;
            cancel(true);
        }
        
        private List<CpuInfo> loadCpuInfo() {
            Map<Integer, String> cores = CpuFreqUtils.getCoreFreqMap();
            List<CpuInfo> list = null;
            // A missing or empty map gives an empty list, which doInBackground does not send, so
            // the grid keeps its last values.
            if (cores == null || cores.size() <= 0) {
                list = new ArrayList<CpuInfo>(0);
            } else {
                list = new ArrayList<CpuInfo>();
                CpuInfo info;
                for (Map.Entry<Integer, String> entry: cores.entrySet()) {
                    info = new CpuInfo();
                    info.index = entry.getKey();
                    info.freq = entry.getValue();
                    // A frequency of exactly "0" marks the core as powered down.
                    if ("0".equals(info.freq)) {
                        info.state = "0";
                    } else {
                        info.state = "1";
                    }
                    list.add(info);
                }
                if (list.size() <= 0) {
                    list = new ArrayList<CpuInfo>(0);
                } else {
                    // Sorting goes through compareTo, ordering cores by ascending index so that
                    // the lowest core appears first.
                    Collections.sort(list); // sort the list order by cpu core.
                }
            }
            return list;
        }

        @Override
        protected Void doInBackground(Void... params) {
            
            // Polls until stop() sets the flag, sending each non-empty reading and then waiting
            // 2000 ms. An interrupt during the sleep is only logged, after which the flag decides
            // whether the loop continues.
            while (!cancelled) {
                List<CpuInfo> cores = loadCpuInfo();
                if (cores != null && cores.size() > 0) {
                    handler.sendCpuList(cores);
                }
                try {
                    Thread.sleep(2000);
                } catch(InterruptedException e) {
                	PowerLog.logException(e.toString());
                }
            }
            return null;
        }

    }
}
