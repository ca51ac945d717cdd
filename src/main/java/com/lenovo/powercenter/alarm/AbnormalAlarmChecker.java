/*
 * Drives one background pass that gathers per-app alarm statistics and stamps a start checkpoint
 * in shared static fields of AbnormalAppChecker. Call start to remove any existing overlay, reset
 * the checker state and launch the task. Call finishCheck later to start the notification service,
 * but only if that task has completed and abnormal apps were found. Call stop to clear the
 * checkpoints and drop the task, after which finishCheck does nothing.
 */
package com.lenovo.powercenter.alarm;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import com.lenovo.powercenter.settings.ComUtils;
import com.lenovo.powercenter.util.DataSet;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.util.PowerSettings;
import com.lenovo.powercenter.util.SettingsManager;

public class AbnormalAlarmChecker extends DataSet {
    /**
     * Static, so overlay removal is serialized across every instance, not just this one.
     */
    private static final Object lock = new Object();
    private AlarmCheckTask checkTask;
    private Context context;
    private final PowerSettings config;
    /**
     * Nothing in this class assigns this field, so removeOverlay acts only if something else sets
     * it.
     */
    private View overlayView;

    public AbnormalAlarmChecker(Context con) {
        this.context = con;
        this.config = SettingsManager.getInstance().settings;
    }

    @SuppressLint({"NewApi"})
    public synchronized void start() {
        removeOverlay(this.context);
        startTask(this.context);
    }

    /**
     * Does nothing unless start has run since the last stop, because checkTask is null otherwise.
     */
    public synchronized void finishCheck() {
        if (this.checkTask != null) {
            this.checkTask.showResultIfNeeded();
        }
    }

    private void removeOverlay(Context context) {
        synchronized (lock) {
            if (this.overlayView != null) {
                // "window" is the string value of Context.WINDOW_SERVICE.
                WindowManager windowManager = (WindowManager) context.getSystemService("window");
                try {
                    PowerLog.logIfEnabled("abnormal ", "clear before pop view");
                    windowManager.removeView(this.overlayView);
                } catch (Exception e) {
                    PowerLog.logErrorWithThrowable("abnormal ", e.getMessage(), e);
                }
            }
        }
    }

    @SuppressLint({"NewApi"})
    private synchronized void startTask(Context context) {
        // Clears the shared checker state before the new task starts writing to it.
        AbnormalAppChecker.reset();
        this.checkTask = new AlarmCheckTask(context);
        // From API 11, execute uses a serial executor, so the thread pool is chosen to avoid
        // queueing behind other AsyncTasks.
        if (Build.VERSION.SDK_INT >= 11) {
            this.checkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            this.checkTask.execute(new Void[0]);
        }
    }

    public synchronized void stop() {
        if (this.checkTask != null) {
            // Clears only the static checkpoints. The task is not cancelled and may still run
            // doInBackground afterwards.
            this.checkTask.reset();
            this.checkTask = null;
        }
    }

    private class AlarmCheckTask extends AsyncTask<Void, Void, Integer> {
        private final FloatingWindow abnormalChecker;
        private Context context = null;
        /**
         * Written in onPreExecute and onPostExecute on the main thread and read by
         * showResultIfNeeded. It becomes true only after doInBackground has returned.
         */
        private boolean finished = false;

        public AlarmCheckTask(Context context) {
            this.context = context;
            this.abnormalChecker = new FloatingWindow(this.context);
        }

        public void showResultIfNeeded() {
            // hasAbnormalApps is evaluated even when the task is unfinished, so its side effects
            // happen either way.
            boolean ifNeedShow = AbnormalAppChecker.hasAbnormalApps(this.context);
            PowerLog.logIfEnabled("abnormal ", "BEFORE CHECKING:isfinished:" + this.finished + "|ifNeededShow:" + ifNeedShow);
            if (this.finished && ifNeedShow) {
                if (AbnormalAppChecker.abnormalApps.size() > 0) {
                    PowerLog.logIfEnabled("abnormal ", "THE FINAL ABNORMAL APPS:" + AbnormalAppChecker.abnormalApps.toString());
                }
                ComUtils.startNotificationService(this.context);
            }
        }

        protected void onPreExecute() {
            this.finished = false;
            super.onPreExecute();
        }

        protected Integer doInBackground(Void... params) {
            PowerLog.logIfEnabled("abnormal_alarm ", "ALARM CHECK TASK lOADING.......");
            // In intelligent mode no alarm stats are read and cachedAlarmApps keeps whatever value
            // it had.
            if (!AbnormalAlarmChecker.this.config.intelligentMode) {
                AlarmManagerAdapter alarmManagerAdapter = new AlarmManagerAdapter((AlarmManager) this.context.getSystemService("alarm"), this.context);
                AbnormalAppChecker.cachedAlarmApps = alarmManagerAdapter.getAbnormalAlarms();
            }
            // Set in both modes, so a checkpoint exists even when no alarm data was collected.
            AbnormalAppChecker.startCheckPoint = ComUtils.getCurrentTimeString();
            PowerLog.logIfEnabled("abnormal_alarm ", "ALARM START SET mAlarmStartCheckPoint=" + AbnormalAppChecker.startCheckPoint);
            // The result is always 0 and is only passed on to markFinished.
            return Integer.valueOf(0);
        }

        protected void onPostExecute(Integer result) {
            markFinished(result);
        }

        protected void markFinished(Integer result) {
            this.finished = true;
            super.onPostExecute(result);
        }

        void reset() {
            AbnormalAppChecker.startCheckPoint = null;
            AbnormalAppChecker.endCheckPoint = null;
        }
    }
}
