/*
 * Base screen for editing one mode's ModeInfo that saves only when something changed. onResume
 * loads mModeInfo, either for the current mode or for mAction, and keeps a clone in copyInfo as
 * the baseline. Subclasses edit mModeInfo between resume and pause. onPause compares the two,
 * saves and broadcasts only on a difference, and then calls the fireFun hook, which subclasses may
 * override.
 */
package com.lenovo.powercenter.ui.phone.newer;

import android.os.Bundle;

import com.lenovo.powercenter.settings.ModeInfo;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.commonui.BaseActivity;

public class SettingBaseActivity extends BaseActivity {

    /**
     * Set only when no action is given; otherwise the mode comes from getModeInfoByAction.
     */
    private int modeId;
    protected ModeInfo mModeInfo;
    /**
     * Baseline for the change check in onPause. It stays null when loading or cloning fails, and
     * then nothing is saved.
     */
    protected ModeInfo copyInfo;
    protected FragmentChangeListener  fragmentChangeListener;
    protected boolean isChanged = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {

        if(mAction == null) {
            modeId = mSettingsHelper.getCurrentMode();
            mModeInfo = mSettingsHelper.openLocationSettings(modeId);
        } else {
            mModeInfo = mSettingsHelper.getModeInfoByAction(mAction);
        }

        if(mModeInfo != null) {
            try {
                // The change check only works if later edits to mModeInfo do not also change this
                // copy.
                copyInfo = (ModeInfo) mModeInfo.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            PowerLog.logIfEnabled("Data Set ", "Successfully copied data");
        }
        PowerLog.logIfEnabled("Data Set ", "onResume>copyInfo " + copyInfo);
        PowerLog.logIfEnabled("Data Set ", "onResume>mModeInfo" + mModeInfo);

        // Cleared on every resume, so it reports only whether the last pause saved a change.
        isChanged = false;
        super.onResume();
    }

    @Override
    protected void onPause() {
        PowerLog.logIfEnabled("Data Set ", "pause>copyInfo " + copyInfo);
        PowerLog.logIfEnabled("Data Set ", "pause>mModeInfo" + mModeInfo);
        if(copyInfo != null) {
            if(!mModeInfo.equals(copyInfo)){
                storeTaskData();
                PowerLog.logIfEnabled("Data Set ", "Data changes, store");
                isChanged = true;
                // Saves before sending the refresh broadcast, so receivers of the broadcast read
                // the new values.
                mSettingsHelper.saveModeInfo(mModeInfo);
                mSettingsHelper.sendSmartRefreshBroadcast();
            } else {
                PowerLog.logIfEnabled("Data Set ", "Consistent data without storage");
            }
        } else {
            PowerLog.logIfEnabled("Data Set ", "copyInfo=null,No need to store");
        }

        super.onPause();
        // Runs on every pause, whether or not data was saved, and after super.onPause.
        fireFun(fragmentChangeListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mModeInfo = null;
        mSettingsHelper = null;
    }

    /**
     * By default only invokes the listener when one is set; subclasses can replace this behaviour
     * entirely.
     */
    protected void fireFun(FragmentChangeListener fragmentChangeListener){
        if(fragmentChangeListener != null){
            fragmentChangeListener.apply();
        }
    }

    protected interface FragmentChangeListener{
        void apply();
    }
}
