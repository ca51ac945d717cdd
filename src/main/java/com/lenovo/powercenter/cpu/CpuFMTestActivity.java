/*
 * Provides a manual test screen that lists the available CPU frequencies and, on demand, steps
 * through them on a worker thread while reporting the current frequency and per-core status.
 * onCreate fills the info view once. The start button launches a thread that repeats passes over
 * the frequency list until the volatile flag is cleared by the stop button or by onDestroy.
 * Results go back through sendString and the handler, which updates the log view on the thread
 * that created the activity.
 */
package com.lenovo.powercenter.cpu;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.utils.PowerLog;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class CpuFMTestActivity extends Activity implements OnClickListener {
     /**
      * Written on the UI thread and read by worker threads, hence volatile. It is checked only
      * before each full pass over the list, so stopping takes effect only after the current pass
      * ends.
      */
     private volatile boolean isSetFreqTest = true;

private final String TAG = "CpuFreqSwitchTestActivity";

/**
 * Created without a Looper argument, so it binds to the Looper of the thread constructing the
 * activity, and handleMessage runs there, letting worker threads update views. It ignores msg.what
 * and shows only the "text" entry, leaving the view unchanged when that text is empty or missing.
 */
public Handler handler = new Handler(){
         @Override
    public void handleMessage(Message msg) {
          Bundle data = msg.getData();
         String text = data.getString("text");
         TextView textView = (TextView)findViewById(R.id.logcat);
         if(!TextUtils.isEmpty(text))
          textView.setText(text);
         }
     };

     @Override
     public void onClick(View v) {
          if(v.getId() == R.id.start_switch) {
           this.isSetFreqTest = true;
          // Each start click spawns a new thread, so repeated clicks run several loops at once,
          // and all of them are stopped by the same flag.
          new Thread(new Runnable() {
               @Override
               public void run() {
                while(isSetFreqTest) {
                    // get cpu list freq
                    Map<Integer, String> list = CpuFMTools.getCpuFreqList();
                     Set<Entry<Integer, String>> set = list.entrySet();
                    Iterator<Entry<Integer, String>> it = set.iterator();
                    while(it.hasNext()) {
                        Map.Entry<Integer, String> entry = (Map.Entry<Integer, String>) it.next();
                        int freq = entry.getKey();
                        CpuFMTools.setFrequency(CpuFMTestActivity.this, freq, freq);
                        try {
                            // The six-second wait gives the new setting time to apply before it is
                            // read back. An interrupt is only logged and the loop goes on, so only
                            // the flag ends the test.
                            Thread.sleep(6000);
                        } catch (InterruptedException e) {
                            PowerLog.d(TAG, "sleep error!");
                        }
                        String str = "";
                        // Only core 0's current frequency is read, and it is shown beside the
                        // list's value for the key just requested.
                        str += ("cur : " + CpuFMTools.getCurFreq(0) + " expect : " + entry.getValue() + "\n");
                        Map<Integer, String> coreStat = CpuFMTools.getCpuCoreStatus();
                        Set<Entry<Integer, String>> stats = coreStat.entrySet();
                        Iterator<Entry<Integer, String>> it2 = stats.iterator();
                        while(it2.hasNext()) {
                            Map.Entry<Integer, String> stat = (Map.Entry<Integer, String>) it2.next();
                            str += (stat.getKey() + ": " + stat.getValue() + "\n");
                        }
                        sendString("text", str);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            PowerLog.d(TAG, "sleep error!");
                        }
                    }
                }
                }
          }).start();
          }
          if(v.getId() == R.id.stop_switch) {
                this.isSetFreqTest = false;
           }
     }
    @Override
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.cpu_status);
          Button startSwitch = (Button) findViewById(R.id.start_switch);
         startSwitch.setOnClickListener(this);
         Button stopSwitch = (Button) findViewById(R.id.stop_switch);
         stopSwitch.setOnClickListener(this);
         TextView cpuInfo = (TextView)findViewById(R.id.cpu_info);
         String str = "";
         String name = null;
         str += ("cpu name : " + name + "\n");
         str += ("cpu max freq : " + CpuFMTools.getStandardMaxFreq() + "\n");
         str += ("cpu min freq : " + CpuFMTools.getStandardMinFreq() + "\n");
         Map<Integer, String> avacpuFreq = CpuFMTools.getCpuFreqList();
        Set<Entry<Integer, String>> set = avacpuFreq.entrySet();
        Iterator<Entry<Integer, String>> it = set.iterator();
        while(it.hasNext()){
             Entry<Integer, String> entry = it.next();
            str += (entry.getKey() + " " + entry.getValue() + "\n");
        }
         cpuInfo.setText(str);
    }
    /**
     * Wraps the value in a Bundle under keyWord. Because handleMessage reads only the "text" key,
     * values sent under any other keyword are not displayed.
     */
    public void sendString(String keyWord, String value){
        Message msg = new Message();
        msg.what = 1;
         Bundle data = new Bundle();
        data.putString(keyWord, value);
         msg.setData(data);
         handler.sendMessage(msg);
     }

    @Override
    protected void onDestroy() {
        // Clearing the flag lets any running test thread exit after its current pass rather than
        // looping forever after the activity is gone.
        this.isSetFreqTest = false;
        super.onDestroy();
    }
}
