package com.lenovo.powercenter.syncholidayimg;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Builds the GET requests of HttpApiAsyncTask: the parameter map (id and version for the sync
 * request) is form-encoded and sent as the query string. The download request has no parameters.
 */
public final class HttpRequestFactory {

    private HttpRequestFactory() {
    }

    @SuppressWarnings("unchecked")
    public static HttpEntity getRequestEntity(Context context, int action, Object param) {
        if (!(param instanceof Map)) {
            return null;
        }
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) param).entrySet()) {
            pairs.add(new BasicNameValuePair(entry.getKey(), String.valueOf(entry.getValue())));
        }
        return new UrlEncodedFormEntity(pairs, org.apache.http.Consts.UTF_8);
    }

    public static HttpGet getRequest(String url, int action, HttpEntity entity, Object param, Context context) {
        String query = "";
        try {
            query = entity == null ? "" : EntityUtils.toString(entity);
        } catch (IOException e) {
            query = "";
        }
        return new HttpGet(query.isEmpty() ? url : url + "?" + query);
    }
}
