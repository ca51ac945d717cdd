/*
 * Lists the applications that hold wakelocks. onCreate wires a list, an empty-state text and a
 * progress bar, then starts WakelockTask. The task asks WakelockTools on a background thread to
 * dump the system wakelock list and reads the items back. On the main thread, onPostExecute hides
 * the progress bar, refills the adapter and toggles the empty view. Tapping a row opens the system
 * details screen for that row's package, tapping the header title closes the activity, and
 * PowerLPSReaper is told of each pause and resume.
 */
package com.lenovo.powercenter.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.bean.WakelockItem;
import com.lenovo.powercenter.reaper.PowerLPSReaper;
import com.lenovo.powercenter.root.WakelockTools;
import com.lenovo.powercenter.utils.PackageUtils;

import java.util.ArrayList;
import java.util.List;

public class WakelockActivity extends Activity implements View.OnClickListener {

    private ListView mListView = null;
    private WakelockAdapter mAdapter = null;
    private TextView mWakelockEmptyView = null;
    private ProgressBar mLoading = null;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The header title doubles as the back control.
            case R.id.lb_header_title: {
                this.finish();
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_wakelock);
        View viewById = findViewById(R.id.lb_header_title);
        viewById.setOnClickListener(this);
        mListView = (ListView) findViewById(R.id.wakelock_list);
        mAdapter = new WakelockAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new WakelockListener());
        mWakelockEmptyView = (TextView) findViewById(R.id.wakelock_empty);
        mLoading = (ProgressBar) findViewById(R.id.loading_item_0);

        // Start task
        WakelockTask task = new WakelockTask();
        // Each creation of the activity starts a fresh load, and the progress bar stays visible
        // until onPostExecute runs.
        task.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // After destroy the adapter's list and inflater are null. From then on getCount returns 0
        // and notifyDataChanged does nothing.
        if (null != mAdapter)
            mAdapter.destroy();

        mListView = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        PowerLPSReaper.getInstance().onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        PowerLPSReaper.getInstance().onResume(this);
    }

    /**
     * <p>
     * WakelockTask.
     */

    private final class WakelockTask extends AsyncTask<Void, Object, List<WakelockItem>> {

        private List<WakelockItem> getWakelockList() {
            // The read only happens if the dump succeeded. A failed dump yields an empty list,
            // which onPostExecute shows as the empty view.
            boolean isSucess = WakelockTools.dumpSystemWakeLockListSync(WakelockActivity.this);
            return isSucess ? WakelockTools.getWakelockItems(WakelockActivity.this)
                    : new ArrayList<WakelockItem>(0);
        }

        @Override
        protected List<WakelockItem> doInBackground(Void... params) {
            return getWakelockList();
        }

        @Override
        protected void onPostExecute(List<WakelockItem> items) {
            mLoading.setVisibility(View.GONE);
            // Clearing first means a repeated run replaces the rows instead of appending
            // duplicates.
            mAdapter.clear();

            // A null result and a zero-length result are treated the same way: the adapter stays
            // empty and the blank text is shown.
            if (null == items || 0 == items.size()) {
                // Show blank view
                mWakelockEmptyView.setVisibility(View.VISIBLE);
            } else {
                mAdapter.addItems(items);
                mWakelockEmptyView.setVisibility(View.GONE);
            }

            // The list is notified even when empty, so rows from an earlier load disappear.
            mAdapter.notifyDataChanged();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mLoading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * <p>
     * OnItemClickListener.
     */
    private final class WakelockListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (null == mAdapter) {
                return;
            }

            String pkgName = mAdapter.getItemPkgName(position);
            // getItemPkgName returns null for out-of-range positions and for items without a
            // package, so such taps are ignored.
            if (!TextUtils.isEmpty(pkgName)) {
                PackageUtils.openAppDetails(WakelockActivity.this, pkgName);
            }
        }
    }

    /**
     * <p>
     * WakelockAdapter.
     */
    private final class WakelockAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;
        private List<WakelockItem> mWakelockItems = null;

        public WakelockAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mWakelockItems = new ArrayList<WakelockItem>();
        }

        public void addItems(List<WakelockItem> items) {
            if (null == items) {
                // Rejects null outright. onPostExecute only calls this with a non-null, non-empty
                // list.
                throw new IllegalArgumentException();
            }

            // After destroy the backing list is null, and added items are silently dropped.
            if (null != mWakelockItems) {
                mWakelockItems.addAll(items);
            }
        }

        public void clear() {
            if (null != mWakelockItems) {
                mWakelockItems.clear();
            }
        }

        public void destroy() {
            clear();

            mWakelockItems = null;
            mInflater = null;
        }

        @Override
        public int getCount() {
            return (null == mWakelockItems) ? 0 : mWakelockItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions return null instead of throwing. For example, with 3 items,
            // position 3 or -1 gives null.
            return ((position < 0)
                    || (null == mWakelockItems) || position >= mWakelockItems.size()) ? null
                    : mWakelockItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public String getItemPkgName(int position) {
            String pkg = null;
            // Uses the same bounds rule as getItem. A null item also yields null.
            if (position >= 0 && null != mWakelockItems && position < mWakelockItems.size()) {
                WakelockItem item = mWakelockItems.get(position);
                if (null != item) {
                    pkg = item.mPkgName;
                }
            }

            return pkg;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // Inflation happens only when the list offers no recycled row. The holder is stored in
            // the view's tag so recycled rows skip the findViewById lookups.
            if (null == convertView) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.wakelcok_item, null);
                holder.mIcon = (ImageView) convertView.findViewById(R.id.wakelock_app_icon);
                holder.mName = (TextView) convertView.findViewById(R.id.wakelock_app_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Unlike getItem, this indexes directly, relying on ListView to request only positions
            // below getCount.
            WakelockItem item = mWakelockItems.get(position);
            // A null item leaves a recycled row showing whatever icon and name it last held.
            if (null != item) {
                holder.mIcon.setImageDrawable(item.mIcon);
                holder.mName.setText(item.mAppName);
            }

            return convertView;
        }

        public void notifyDataChanged() {
            // Skips the notification once destroy has nulled both fields.
            if (null != mWakelockItems && null != mInflater) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * <p>
     * ViewHolder.
     */
    private final class ViewHolder {
        /**
         * These hold a row's views, set once at inflation and reused on every later bind of that
         * row.
         */
        public ImageView mIcon = null;
        public TextView mName = null;
    }
}
