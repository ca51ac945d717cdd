/*
 * Holds an update-check response parsed from JSON. parse reads RES and, only when it equals
 * SUCCESS, fills the other fields with URL-decoded strings, with empty values becoming null. The
 * getters turn the stored text into a numeric version code and a version name without any
 * parenthesised suffix.
 */
package com.lenovo.lenovoabout.utils;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateInfo {
    public boolean valid;

    public String result;
    public String versionCode;
    public String channelKey;
    public String packageId;
    public String versionName;
    public String downloadUrl;
    public String fileSize;
    public String updateDesc;
    public String fileName;
    public String custKey;
    public String forceUpdate;

    public int getVersionCode() {
        int ret = 0;
        try {
            // A null or non-numeric versionCode, such as "12a", makes parseInt throw and gives 0.
            ret = Integer.parseInt(versionCode);
        } catch (Exception e) {
        }
        return ret;
    }

    public String getVersionName() {
        String version_name = versionName;
        // For example, "2.1.0(beta)" becomes "2.1.0"; a name starting with "(" (index 0) or with
        // no "(" is returned unchanged.
        if (version_name != null && version_name.indexOf("(") > 0) {
            version_name = version_name.substring(0, version_name.indexOf("("));
        }

        return version_name;
    }

    public static UpdateInfo parse(String info) throws Exception {
        UpdateInfo ui = new UpdateInfo();
        JSONObject jo = new JSONObject(info);
        // A missing RES makes getString throw, so parse fails; any other result returns an object
        // with only result set.
        ui.result = jo.getString("RES");
        if ("SUCCESS".equals(ui.result)) {
            ui.versionCode = readString(jo, "VerCode");
            ui.channelKey = readString(jo, "ChannelKey");
            ui.versionName = readString(jo, "VerName");
            ui.downloadUrl = readString(jo, "DownloadURL");
            ui.fileSize = readString(jo, "Size");
            ui.updateDesc = readString(jo, "UpdateDesc");
            ui.fileName = readString(jo, "FileName");
            ui.custKey = readString(jo, "CustKey");
            ui.forceUpdate = readString(jo, "ForceUpdate");
            // Only PackageId is optional: its missing key is caught and leaves packageId null,
            // while any other missing key throws out of parse.
            try {
                ui.packageId = readString(jo, "PackageId");
            } catch (Exception e) {}
        }
        return ui;
    }

    private static String readString(JSONObject jo, String key) throws JSONException {
        String result = jo.getString(key);
        if (result != null && result.length() > 0) {
            // Uses the single-argument URLDecoder overload, which decodes with the platform
            // default charset; for example, "a%20b+c" becomes "a b c".
            result = URLDecoder.decode(result);
        } else {
            result = null;
        }
        return result;
    }
}
