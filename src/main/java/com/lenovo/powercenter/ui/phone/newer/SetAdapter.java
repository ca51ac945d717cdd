/*
 * Binds a list of row maps to list rows, each showing a description and either a select button or,
 * once the setting named by the row's type already meets a fixed condition, an image instead.
 * getView reads the current mode's ModeInfo and individual settings through ModeSettingsHelper on
 * every bind. Button clicks are not handled here: they post a Message to the caller's Handler with
 * the row type as what and the row position in the data bundle. For some types the button is also
 * swapped for the image at once, without waiting for the next bind.
 */
package com.lenovo.powercenter.ui.phone.newer;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.ModeInfo;
import com.lenovo.powercenter.settings.ModeSettingsHelper;

import java.util.HashMap;
import java.util.List;

public class SetAdapter extends BaseAdapter {
    /**
     * Row data; each map must hold an Integer under "type" and Strings under "select" and "desc".
     * A null list is shown as zero rows.
     */
    private List<HashMap<String, Object> > list;
    private LayoutInflater mInflater;
    private Handler handler;
    /**
     * Created once in the constructor and queried on every getView call, so setting changes made
     * elsewhere show up the next time a row is bound.
     */
    ModeSettingsHelper mSettingsHelper = null;
    /**
     * Replaced on every getView call with the current mode's settings; only the 1011, 1012 and
     * 1013 cases read it.
     */
    ModeInfo mInfo = null;
    private Context context;

    public SetAdapter(Context context, List<HashMap<String, Object>> list,
            Handler handler) {
        this.list = list;
        this.handler = handler;
        mInflater = LayoutInflater.from(context);
        this.context = context;
        mSettingsHelper = new ModeSettingsHelper(context);
    }

    @Override
    public int getCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position itself is the id, so ids follow list order rather than identifying the map.
        return position;
    }

    @Override
    public View getView(final int postition, View convertView, ViewGroup parent) {
        final ViewHolder vh;
        // Inflates and looks up the child views only for new rows; recycled rows reuse the
        // ViewHolder stored in the view's tag.
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = mInflater.inflate(R.layout.set_layout_item, null);
            vh.textDesc = (TextView) convertView.findViewById(R.id.desc);
            vh.selectButton = (Button) convertView.findViewById(R.id.select);
            vh.imageShow = (ImageView) convertView.findViewById(R.id.img_show);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        final Button btn_select = vh.selectButton;
        final ImageView img = vh.imageShow;
        // Resets to the default "button shown" state first, because a recycled view may still show
        // the image from the row it displayed before.
        img.setVisibility(View.GONE);
        btn_select.setVisibility(View.VISIBLE);

        HashMap<String, Object> map = (HashMap<String, Object>) list
                .get(postition);
        // Unboxing the cast value means a map without an Integer "type" throws here.
        final int type = (Integer) map.get("type");
        final String select =  (String) map.get("select");
        vh.textDesc.setText((String) map.get("desc"));

        mInfo = mSettingsHelper.openLocationSettings(mSettingsHelper.getCurrentMode());
        // Each known type tests one setting and shows the image instead of the button when the
        // test passes; any other type keeps the button. For example, type 1008 with a "timeout"
        // setting of 2 shows the image, while 3 keeps the button.
        switch (type) {
            case 1003:
                if (mSettingsHelper.getSetting("wifi") == 0) {
                    btn_select.setVisibility(View.GONE);
                    img.setVisibility(View.VISIBLE);
                }
                break;
            case 1004:
                if (mSettingsHelper.getSetting("data") == 0)  {
                    btn_select.setVisibility(View.GONE);
                    img.setVisibility(View.VISIBLE);
                }
                break;

            case 1005:
                if (mSettingsHelper.getSetting("gps") == 0)  {
                    btn_select.setVisibility(View.GONE);
                    img.setVisibility(View.VISIBLE);
                }
                break;

            case 1006:
                if (mSettingsHelper.getSetting("autosync") == 0) {
                    btn_select.setVisibility(View.GONE);
                    img.setVisibility(View.VISIBLE);
                }
                break;

            case 1007:
                if (mSettingsHelper.getSetting("bluetooth") == 0) {
                    btn_select.setVisibility(View.GONE);
                    img.setVisibility(View.VISIBLE);
                }
                break;

            case 1009:
                // Either test is enough: a "brightness" setting of exactly 5, or a value of 45 or
                // less from getScreenBrightness2() (for example 40), shows the image.
                if(mSettingsHelper.getSetting("brightness") == 5 ||
                        mSettingsHelper.getScreenBrightness2() <= 45) {
                    btn_select.setVisibility(View.GONE);
                    img.setVisibility(View.VISIBLE);
                }
                break;

            case 1008:
                if (mSettingsHelper.getSetting("timeout") <= 2) {
                    btn_select.setVisibility(View.GONE);
                    img.setVisibility(View.VISIBLE);
                }
                break;

            case 1012:
                if (mInfo.configSettings.smartCut.net == 1) {
                    btn_select.setVisibility(View.GONE);
                    img.setVisibility(View.VISIBLE);
                }
                break;

            case 1014:
                if (mSettingsHelper.isHabitLearnOn()) {
                    btn_select.setVisibility(View.GONE);
                    img.setVisibility(View.VISIBLE);
                }
                break;
            case 1011:
                // Passes only when exactly one smart-screen feature is enabled; zero or two or
                // more keep the button.
                if (mInfo.configSettings.smartScreen.countEnabledFeatures() == 1) {
                    btn_select.setVisibility(View.GONE);
                    img.setVisibility(View.VISIBLE);
                }
                break;

            case 1013:
                if (mInfo.configSettings.smartApp.appclean == 1) {
                     btn_select.setVisibility(View.GONE);
                     img.setVisibility(View.VISIBLE);
                }
                break;
        }

        // The label is set even when the button is hidden, so it is correct if the same view is
        // bound again with the button shown.
        btn_select.setText(select);
        btn_select.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The receiving Handler must switch on the type in what and read the position
                // under the exact key "posotion".
                Message message = new Message();
                message.what = type;
                message.getData().putInt("posotion", postition);
                handler.sendMessage(message);

                // Types 1001, 1003, 1004 and 1006 to 1009 swap to the image right after the click.
                // Types 1005, 1011 to 1014 and any others keep the button until the row is bound
                // again.
                if ((1001 == type || 1003 == type)
                        || 1004 == type
                        || 1006 == type
                        || 1007 == type
                        || 1008 == type
                        || 1009 == type) {
                    btn_select.setVisibility(View.GONE);
                    img.setVisibility(View.VISIBLE);
                }
            }

        });

        return convertView;
    }

    /**
     * Caches the three child views per row view so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        TextView textDesc;
        Button selectButton;
        ImageView imageShow;
    }
}
