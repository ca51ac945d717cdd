package com.lenovo.powercenter.syncholidayimg;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a 200 reply into the result HttpApiAsyncTask hands to its listener: for the sync request
 * (action 0) a map of the reply's JSON fields as strings (expiredId, id, imageurl, starttime,
 * endtime, version); for the download (action 1) a stream over the image bytes. A reply that cannot
 * be read gives null.
 */
public final class HttpResponseFactory {

    private HttpResponseFactory() {
    }

    public static Object getResponse(Context context, int action, HttpResponse response) {
        try {
            if (action == 1) {
                return new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
            }
            JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
            HashMap<String, String> result = new HashMap<String, String>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                result.put(key, json.getString(key));
            }
            return result;
        } catch (IOException e) {
            return null;
        } catch (JSONException e) {
            return null;
        }
    }
}
