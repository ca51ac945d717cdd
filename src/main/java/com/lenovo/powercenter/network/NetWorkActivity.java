/*
 * Lists the installed non-system apps that hold the INTERNET permission, each with a checkbox, and
 * saves which packages are checked through BatteryDBController. onCreate loads the saved package
 * names into protectedPackageList, then refreshApplistData builds two index-aligned lists, row
 * maps and checked flags, and gives both to AppInfoAdapter. Tapping a row flips its flag in the
 * shared selected list and calls updateAppPortected, which keeps the in-memory list and the
 * database in step. The adapter holds the same list objects as the activity, so a change to one
 * side shows on the other.
 */
package com.lenovo.powercenter.network;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.commonui.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 流量控制界面
 */
public class NetWorkActivity extends BaseActivity
{
    private ListView lv;
    private ImageView backbtn_layout;
    PackageManager pm = null;
    private AppInfoAdapter adapter = null;
    /**
     * Row maps with the keys icon, appName, packageName and check, one per row; entry i pairs with
     * selected.get(i).
     */
    ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

    /**
     * Checked state per row. The adapter reads and writes this list to draw and toggle checkboxes;
     * it never reads the map's "check" key.
     */
    ArrayList<Boolean> selected = new ArrayList<Boolean>();

    BatteryDBController dbController = null;
    /**
     * Static, so every instance shares it. onCreate replaces it with the database query result,
     * and checkAppPortected tolerates null here.
     */
    static ArrayList<String> protectedPackageList = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.network_listview);

        lv = (ListView) findViewById(R.id.network_listview);
        backbtn_layout = (ImageView) findViewById(R.id.backbtn_layout);
        pm = this.getPackageManager();
        dbController = new BatteryDBController(NetWorkActivity.this);
        // Must run before refreshApplistData, which uses this list to decide each row's checked
        // state and position.
        protectedPackageList = dbController.queryItems();
        Log.d("NetWorkActivity", "protectedPackageList:" + protectedPackageList.toString());
        refreshApplistData();
        backbtn_layout.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    private void refreshApplistData()
    {
        items.clear();
        selected.clear();
        // Unchecked apps wait here so they can be appended after all checked ones. Example: if
        // packages come back as A (unchecked), B (checked), C (unchecked), the rows become B, A,
        // C.
        ArrayList<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>();
        ArrayList<Boolean> selected_temp = new ArrayList<Boolean>();
        List<PackageInfo> packs = pm.getInstalledPackages(0);
        for (PackageInfo pi : packs)
        {
            // Apps without the INTERNET permission are skipped before any map is filled.
            boolean hasPermission = checkAppPermission(pi.applicationInfo.packageName);
            if (!hasPermission)
            {// 该APP 没有联网权限 ,continue;
                continue;
            }
            HashMap<String, Object> map = new HashMap<String, Object>();
            // Both flag bits must be clear, so preinstalled apps and updated system apps are both
            // left out.
            if (((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
                    && ((pi.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0))
            {
                // Only display the non-system app info
                map.put("icon", pi.applicationInfo.loadIcon(pm));
                map.put("appName", pi.applicationInfo.loadLabel(pm));
                map.put("packageName", pi.applicationInfo.packageName);
                boolean check = checkAppPortected(pi.applicationInfo.packageName);
                if (check)
                {
                    map.put("check", true);
                    items.add(map);
                    selected.add(true);
                } else
                {
                    map.put("check", false);
                    temp.add(map);
                    selected_temp.add(false);
                }
            }
        }
        if (!temp.isEmpty())
        {
            items.addAll(temp);
            selected.addAll(selected_temp);
        }

        // A new adapter is built on each refresh, bound to the freshly filled items and selected
        // lists.
        adapter = new AppInfoAdapter(this, items, selected);
        lv.setAdapter(adapter);

    }

    /**
     * Returns true only when PackageManager reports INTERNET as PERMISSION_GRANTED for the
     * package; a null name throws instead of returning false.
     */
    public boolean checkAppPermission(String packageName)
    {

        if (packageName == null) { throw new IllegalArgumentException("packageName is null"); }
        int value = pm.checkPermission("android.permission.INTERNET",packageName);
        return (PackageManager.PERMISSION_GRANTED == value);
    }

    public boolean checkAppPortected(String packageName)
    {

        boolean check = false;
        if (packageName == null) { throw new IllegalArgumentException("packageName is null"); }
        // A null or empty list means nothing is checked; otherwise membership is an equals match
        // on the package name.
        if (protectedPackageList == null || protectedPackageList.size() < 1)
        {
            check = false;
        } else
        {
            if (protectedPackageList.contains(packageName))
            {
                check = true;
            } else
            {
                check = false;
            }
        }
        return check;
    }

    /**
     * Adds only when absent and removes only when present. Repeated calls with the same state
     * leave both the list and the database unchanged, and the list never holds duplicates.
     */
    public void updateAppPortected(String packageName, boolean check)
    {
        Log.d("NetWorkActivity", "updateAppPortected:packageName:" + packageName + " , check,:" + check);
        if (packageName == null) { throw new IllegalArgumentException("packageName is null"); }
        if (check)
        {
            if (!protectedPackageList.contains(packageName))
            {
                protectedPackageList.add(packageName);
                dbController.addItem(packageName);
            }
        } else
        {
            if (protectedPackageList.contains(packageName))
            {
                protectedPackageList.remove(packageName);
                dbController.removeItem(packageName);
            }
        }
    }

    /**
     * Caches the child views of one inflated row so recycled rows skip the findViewById lookups.
     */
    final class AppInfoViewHolder
    {
        public ImageView app_icon;
        public TextView app_name;
        public TextView app_desc;
        public CheckBox checkView;
        public LinearLayout mlayout;
    }

    final class AppInfoAdapter extends BaseAdapter
    {

        private ArrayList<HashMap<String, Object>> data;
        private LayoutInflater mInflater;
        private ArrayList<Boolean> selects = new ArrayList<Boolean>();

        /**
         * Keeps references to the caller's lists, so toggles written to selects show up in the
         * activity's selected list.
         */
        public AppInfoAdapter(Context context, ArrayList<HashMap<String, Object>> data_t, ArrayList<Boolean> selected_t)
        {
            this.mInflater = LayoutInflater.from(context);
            this.data = data_t;
            this.selects = selected_t;
        }

        @Override
        public int getCount()
        {
            return data.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            AppInfoViewHolder holder = null;
            // A null convertView means there is no recycled row: inflate one and attach a holder
            // as its tag. Otherwise reuse the tagged holder.
            if (convertView == null)
            {
                holder = new AppInfoViewHolder();
                convertView = this.mInflater.inflate(R.layout.network_activity_cell_each, null);
                holder.app_icon = (ImageView) convertView.findViewById(R.id.network_icon);
                holder.app_name = (TextView) convertView.findViewById(R.id.network_name);
                holder.app_desc = (TextView) convertView.findViewById(R.id.network_desc);
                holder.checkView = (CheckBox) convertView.findViewById(R.id.network_check);
                holder.mlayout = (LinearLayout) convertView.findViewById(R.id.alarm_title);
                convertView.setTag(holder);
            } else
            {
                holder = (AppInfoViewHolder) convertView.getTag();
            }
            holder.app_icon.setImageDrawable((Drawable) data.get(position).get("icon"));
            holder.app_name.setText((CharSequence) data.get(position).get("appName"));
            final String packageName = (String) data.get(position).get("packageName");
            holder.app_desc.setText(packageName);

            // The checkbox is set on both branches, because a recycled view may still show the
            // previous row's state.
            boolean check = selects.get(position);
            if (check)
            {
                Log.d("NetWorkActivity", "getView. check == true,position():" + position);
                holder.checkView.setChecked(true);
            } else
            {
                holder.checkView.setChecked(false);
            }

            // A new listener is set on every bind, replacing the old one. Its captured position
            // and packageName therefore always match the row now shown.
            holder.mlayout.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    boolean check = false;
                    // The current flag at position decides the toggle. The new value is written to
                    // the checkbox under the tapped layout and to selects, then saved.
                    CheckBox cb = (CheckBox) v.findViewById(R.id.network_check);
                    if (selects.get(position))
                    {
                        check = false;
                        cb.setChecked(false);
                        selects.set(position, false);
                        Log.d("NetWorkActivity", "getView.onClick ,position():" + position + " ,check" + check);
                    } else
                    {
                        check = true;
                        cb.setChecked(true);
                        selects.set(position, true);
                        Log.d("NetWorkActivity", "getView.onClick ,position():" + position + " ,check" + check);
                    }

                    // Saves the toggled state to protectedPackageList and the database. The row
                    // keeps its place until the next refresh re-sorts checked apps first.
                    updateAppPortected(packageName, check);
                }
            });
            return convertView;
        }
    }
}
