/*
 * Runs one HTTP GET off the main thread and reports the outcome to a listener. The action index
 * set in the constructor (0 for sync, 1 for download) picks the URL from API_URLS. It is also
 * passed to HttpRequestFactory to build the request and to HttpResponseFactory to parse a 200
 * reply. doInBackground returns one of four things: the parsed reply, a non-200 status as an
 * Integer, TIMEOUT_ERROR on an I/O failure, or null when no network is connected. onPostExecute
 * maps these onto onSuccess or onError, and each task shuts its client down after its one request.
 */
package com.lenovo.powercenter.syncholidayimg;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.lenovo.powercenter.utils.PowerLog;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class HttpApiAsyncTask extends AsyncTask<Void, Void, Object> {

    /**
     * The base URL can be replaced through the system property, and the array order must match the
     * action index.
     */
    public final String API_BASE_URL = System.getProperty("powercenter.holiday.server", "http://api.example/sss/1.0/");
    public final String[] API_URLS ={
            API_BASE_URL + "holidayimgsync",
            API_BASE_URL + "downholidayimg",
    };

    /**
     * Codes outside the HTTP range: 600 for any I/O or protocol exception, 610 when no network is
     * connected.
     */
    public final int TIMEOUT_ERROR = 600;
    public final int BUSSINESS_ERROR = 610;

    private final String TAG = "HttpApiAsyncTask";

    private final Context mContext;
    private final int mRequestAction;
    private final Object mParameter;
    private final ApiRequestListener mListener;
    private final DefaultHttpClient mClient;

    public interface ApiRequestListener {
        /**
         * @param method the method of the request
         * @param data The response returned from the server
         */
        public void onSuccess(int method, Object data);

        /**
         * @param method the method of the request
         * @param errcode the error code when response return error.
         */
        public void onError(int method, int errcode);
    }

    /**
     * @param action The code of the action concerned: 0 for sync, 1 for download
     * @param listener Interface object to listen and handle the callback
     * @param param request parameters, a map of key-value pairs for the sync request
     */
    public HttpApiAsyncTask(Context context, int action, ApiRequestListener listener, Object param) {
        mContext = context;
        mRequestAction = action;
        mListener = listener;
        mParameter = param;
        mClient = new DefaultHttpClient();
        // Both the connect wait and the read wait are capped at 5000 ms. A stall past either ends
        // in an IOException and so in TIMEOUT_ERROR.
        mClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5 * 1000);
        mClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5 * 1000);
    }
    
    public boolean isNetworkAvailable(Context context) {   
        ConnectivityManager cm = (ConnectivityManager) context          
           .getSystemService(Context.CONNECTIVITY_SERVICE);      
        // Returns true as soon as any reported network is CONNECTED. A missing service or a null
        // list gives false.
        if (cm != null) {      
         NetworkInfo[] nis = cm.getAllNetworkInfo();      
            if (nis != null) {      
               for (NetworkInfo ni : nis) {      
                   if (ni.getState() == NetworkInfo.State.CONNECTED) {         
                           return true;      
                        }        
                    }      
                }      
            }      
        return false;   
    } 


    @Override
    protected Object doInBackground(Void... arg0) {
        if (!isNetworkAvailable(mContext)){
        	PowerLog.d(TAG, "<<<HttpApiAsyncTask doInBackground no net can used...>>>");
            return null;
        }

        PowerLog.d(TAG, "<<<HttpApiAsyncTask doInBackground >>> mRequestAction="+mRequestAction);

        // An action other than 0 or 1 throws ArrayIndexOutOfBoundsException here, outside the try.
        String requestUrl = API_URLS[mRequestAction];
        HttpEntity entity = HttpRequestFactory.getRequestEntity(mContext, mRequestAction, mParameter);

        HttpGet request = HttpRequestFactory.getRequest(
                requestUrl, mRequestAction, entity, mParameter, mContext);

        try {
            PowerLog.d(TAG, "<<<HttpApiAsyncTask doInBackground >>> start mClient.execute ");
            HttpResponse res = mClient.execute(request);
            int statusCode = res.getStatusLine().getStatusCode();
            PowerLog.d(TAG, "<<<HttpApiAsyncTask doInBackground >>> requestUrl "+requestUrl
                            + " statusCode: " + statusCode);
            // For a non-200 reply the body is consumed so the connection is released, and only the
            // status code is passed on.
            if (200 != statusCode && res.getEntity() != null) {
                res.getEntity().consumeContent();
            }
            return 200 != statusCode ? Integer.valueOf(statusCode) :
                    HttpResponseFactory.getResponse(mContext, mRequestAction, res);
        } catch (ClientProtocolException e) {
            PowerLog.e(TAG, "exception = " + e.getMessage());
            return TIMEOUT_ERROR;
        } catch (IOException e) {
            PowerLog.e(TAG, "exception = " + e.getMessage());
            return TIMEOUT_ERROR;
        } finally {
            // Runs on every path, including after a successful parse, so the client serves this
            // one request only.
            mClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Runs on the main thread. Traces: no network gives null and onError(action, 610). For action
     * 0, status 304 reaches onSuccess(0, 304) while 500 gives onError(0, 500). For action 1, any
     * Integer other than 200, such as 600, gives onError. Any non-Integer result goes to
     * onSuccess. With a null listener nothing is reported.
     */
    protected void onPostExecute(Object data){
        if(mListener != null){
            if (data == null) {
                mListener.onError(mRequestAction, BUSSINESS_ERROR);
            } else {
                if (data instanceof Integer) {
                    int error = (Integer) data;
                    if (mRequestAction == 0) {
                        if (error != 304) {
                            mListener.onError(mRequestAction, error);
                            return;
                        }
                    } else {
                        if (error != 200) {
                            mListener.onError(mRequestAction, error);
                            return;
                        }
                    }
                }
                mListener.onSuccess(mRequestAction, data);
                super.onPostExecute(data);
            }
        }

    }



}
