/*
 * Reads a package's installed details from PackageManager into public fields: label, version code
 * and name, icon, an app key and a channel. The constructor does all the work once. A failure such
 * as an unknown package is caught and printed, and the remaining fields keep their defaults (null
 * or 0). The channel comes from manifest metadata, keyed by the channel AboutConfig reports; if
 * that is empty it falls back to a fixed metadata key, then to the device model.
 */
package com.lenovo.lenovoabout.update;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import com.lenovo.lenovoabout.core.AboutConfig;

public class LocalAppInfo
{
    public String label;
    public String versionName;
    public String packageName;
    public int iconResId;
    public int versionCode;
    private ApplicationInfo appInfo;
    private PackageManager packageManager;
    public String channel;
    public String appKey;
	private Context context;

    /**
     * Describes the calling app itself.
     */
    public LocalAppInfo(Context context)
        {
        this(context, context.getPackageName());
        }

    /**
     * Loads the drawable afresh on each call; appInfo is set only if the constructor's lookup
     * reached it.
     */
    public Drawable getIcon()
        {
        return appInfo.loadIcon(packageManager);
        }

    public LocalAppInfo(Context context, String packageName)
        {
		this.context = context;
        this.packageName = packageName;
        AboutConfig aboutConfig = new AboutConfig(context);
        packageManager = context.getPackageManager();

        try
            {
            PackageInfo packageInfo = packageManager.getPackageInfo(this.packageName, 0);
            // GET_META_DATA is needed so that metaData below holds the manifest meta-data entries.
            appInfo = packageManager.getApplicationInfo(this.packageName, PackageManager.GET_META_DATA);
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
            // Concatenating with "" turns the CharSequence label into a String.
            label = "" + appInfo.loadLabel(packageManager);
            iconResId = appInfo.icon;

            if (appInfo != null && appInfo.metaData != null)
                {
                appKey = appInfo.metaData.getString("SUS_APPKEY");
                channel = aboutConfig.getChannel();

                // The configured channel name picks the metadata entry whose key is the fixed
                // prefix plus that name; if the entry is absent, channel becomes null and the next
                // fallback applies.
                if(!TextUtils.isEmpty(channel))
                    {
                    channel = appInfo.metaData.getString("Lenovo_" + channel);
                    }

                if(TextUtils.isEmpty(channel))
                    {
                    channel = appInfo.metaData.getString("SUS_CHANNEL");
                    }

                if(TextUtils.isEmpty(channel))
                    {
                    // Last resort: the device model with spaces turned into underscores, so a
                    // model "X 1" gives "X_1".
                    channel = Build.MODEL.replaceAll(" ", "_");
                    }
                }
            }
        catch (Exception e)
            {
            e.printStackTrace();
            }
        }

}
