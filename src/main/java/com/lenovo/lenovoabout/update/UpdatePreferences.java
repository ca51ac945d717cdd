/*
 * Stores update-check settings and the last fetched update info in SharedPreferences. The calling
 * app's own package uses the base file names, and any other package gets a suffix built from its
 * name, so one process can keep separate state per package. Settings go in one file and update
 * info in another. Update info is also cached in memory after the first save or load, and the
 * HasLastUpdateInfo flag tells a stored record apart from no record.
 */
package com.lenovo.lenovoabout.update;

import android.content.Context;
import android.content.SharedPreferences;

import com.lenovo.lenovoabout.utils.UpdateInfo;

public class UpdatePreferences
{
    private String keySuffix = "";
    Context context;
    SharedPreferences prefs;
    UpdateInfo cachedUpdateInfo;

    public UpdatePreferences(Context context)
        {
        this(context, context.getPackageName());
        }

    public UpdatePreferences(Context context, String packageName)
        {
        this.context = context;
        // For example, package "com.a.b" from another app gives the suffix "_com_a_b" and the file
        // "update_config_about_com_a_b".
        if (!context.getPackageName().equals(packageName))
            {
            keySuffix = "_" + packageName.replace(".", "_");
            }
        prefs = context.getSharedPreferences("update_config_about" + keySuffix, Context.MODE_PRIVATE);
        }

    public void setUpdateClicked(boolean clicked)
        {
        // apply() writes to disk asynchronously, but reads through the same prefs see the new
        // value at once.
        getEditor().putBoolean("about_update_click", clicked) .apply();
        }

    public int getUpdateVersionCode()
        {
        // 0 means no version has been stored.
        return prefs.getInt("update_vercode", 0);
        }

    public void setUpdateVersionCode(int versionCode)
        {
        getEditor().putInt("update_vercode", versionCode) .apply();
        }

    public int getPromptVersionCode()
        {
        return prefs.getInt("newversion_prompt_code", 0);
        }

    public void setPromptVersionCode(int versionCode)
        {
        getEditor().putInt("newversion_prompt_code", versionCode) .apply();
        }

    /**
     * Defaults to true, so alerts stay on until turned off.
     */
    public boolean isNewVersionPrompt()
        {
        return prefs.getBoolean("newversion_prompt", true);
        }

    public void setNewVersionPrompt(boolean promt)
        {
        getEditor().putBoolean("newversion_prompt", promt) .apply();
        }

    /**
     * -1 when never set, which isCheckDue treats as no limit.
     */
    public long getMinCheckInterval()
        {
        return prefs.getLong("min_check_interval_time", -1L);
        }

    public void setLastCheckTime(long lastCheckUpdateTime)
        {
        getEditor().putLong("last_check_update_time", lastCheckUpdateTime) .apply();
        }

    /**
     * -1 means no check has been recorded.
     */
    public long getLastCheckTime()
        {
        return prefs.getLong("last_check_update_time", -1L);
        }
    
    public void setLastInfoFetchedTime(long time)
        {
        getEditor().putLong("last_update_info_fetched_time", time) .apply();
        }

    /**
     * Caches the passed object itself, so later changes to it show up in getUpdateInfo.
     */
    public void saveUpdateInfo(UpdateInfo updateInfoItem)
        {
        cachedUpdateInfo = updateInfoItem;
        SharedPreferences sharedPrefUpdateInfo = context.getSharedPreferences(
            "update_info" + keySuffix, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefUpdateInfo.edit();
        // 更新标识
        editor.putBoolean("bShowUpdateNew", updateInfoItem.valid);
        // 升级渠道
        editor.putString("ChannelKey", updateInfoItem.channelKey);
        // 升级版本号
        editor.putString("VerCode", updateInfoItem.versionCode);
        // 升级版本名
        editor.putString("VerName", updateInfoItem.versionName);
        // 应用下载地址
        editor.putString("DownloadURL", updateInfoItem.downloadUrl);
        // 升级文件大小
        editor.putString("Size", updateInfoItem.fileSize);
        // 该版本更新信息
        editor.putString("UpdateDesc", updateInfoItem.updateDesc);
        // 存储文件名
        editor.putString("FileName", updateInfoItem.fileName);
        // CustKey
        editor.putString("CustKey", updateInfoItem.custKey);
        // ForceUpdate
        editor.putString("ForceUpdate", updateInfoItem.forceUpdate);
        // PackageId
        editor.putString("PackageId", updateInfoItem.packageId);

        // 标记已获取到升级信息
        editor.putBoolean("HasLastUpdateInfo", true);
        editor.apply();
        }

    /**
     * Clearing the file also removes HasLastUpdateInfo, so getUpdateInfo returns null afterwards.
     */
    public void clearUpdateInfo()
        {
        cachedUpdateInfo = null;
        SharedPreferences sharedPrefUpdateInfo = context.getSharedPreferences(
            "update_info"+keySuffix, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefUpdateInfo.edit();
        editor.clear() .apply();
        }

    /**
     * The memory cache is checked first; it belongs to this instance, so another UpdatePreferences
     * sees only what is on disk.
     */
    public UpdateInfo getUpdateInfo()
        {
        if (cachedUpdateInfo != null)
            {
            return cachedUpdateInfo;
            }
        SharedPreferences sharedPrefUpdateInfo = context.getSharedPreferences(
            "update_info" + keySuffix, Context.MODE_PRIVATE);

        // 检查是否获取到过升级信息
        boolean hasLastUpdateInfo = sharedPrefUpdateInfo.getBoolean("HasLastUpdateInfo", false);
        // Without the flag, a file with no saved record gives null instead of an object filled
        // with defaults.
        if (!hasLastUpdateInfo)
            {
            return null;
            }

        UpdateInfo updateInfoItem = new UpdateInfo();
        // 更新标识
        updateInfoItem.valid = sharedPrefUpdateInfo.getBoolean("bShowUpdateNew", false);
        // 升级渠道
        updateInfoItem.channelKey = sharedPrefUpdateInfo.getString("ChannelKey", null);
        // 升级版本号
        updateInfoItem.versionCode = sharedPrefUpdateInfo.getString("VerCode", null);
        // 升级版本名
        updateInfoItem.versionName = sharedPrefUpdateInfo.getString("VerName", null);
        // 应用下载地址
        updateInfoItem.downloadUrl = sharedPrefUpdateInfo.getString("DownloadURL", null);
        // 升级文件大小
        updateInfoItem.fileSize = sharedPrefUpdateInfo.getString("Size", null);
        // 该版本更新信息
        updateInfoItem.updateDesc = sharedPrefUpdateInfo.getString("UpdateDesc", null);
        // 存储文件名
        updateInfoItem.fileName = sharedPrefUpdateInfo.getString("FileName", null);
        // CustKey
        updateInfoItem.custKey = sharedPrefUpdateInfo.getString("CustKey", null);
        // ForceUpdate
        updateInfoItem.forceUpdate = sharedPrefUpdateInfo.getString("ForceUpdate", null);
        // PackageId
        updateInfoItem.packageId = sharedPrefUpdateInfo.getString("PackageId", null);
        
        cachedUpdateInfo = updateInfoItem;
        return updateInfoItem;
        }

	/**
	 * Prompt flags share the settings file with the other keys, keyed by the caller's string; an
	 * unset flag reads as false.
	 */
	public boolean getPromptFlag(String pref_promt)
		{
        return prefs.getBoolean(pref_promt, false);
		}

	public void setPromptFlag(String pref_promt)
	{
	    getEditor().putBoolean(pref_promt, true).apply();
	}

	/**
	 * Each setter takes a fresh editor and applies its one change.
	 */
	SharedPreferences.Editor getEditor()
	{
		return prefs.edit();
	}
}
