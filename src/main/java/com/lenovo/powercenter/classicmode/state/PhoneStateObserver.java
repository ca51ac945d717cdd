/*
 * Tracks incoming SMS broadcasts and call-state changes, and passes one shared StateHolder to
 * registered StateListener objects. The constructor fixes the mode to both kinds, so it creates
 * both observer lists and registers an SMS receiver and a telephony listener. addObserver then
 * places each listener in both lists. Incoming SMS and calls that rang without being answered
 * raise the counts and fire onActive. Every call-state change also stores the new phone state and
 * fires onInactive. release clears the lists and unregisters the receiver and the listener.
 */
package com.lenovo.powercenter.classicmode.state;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.lenovo.powercenter.util.PowerLog;

import java.util.ArrayList;
import java.util.List;

/**
 * <p/>
 * 用来监视手机的短信和电话状态，该类提供了一些用来获取当前手机状态的基本信息的方法。
 * <br>在此基础上也实现了可以只监听短信，也可以只监听电话的功能
 * <p/>
 * Get the phone sms/call state.
 */
public final class PhoneStateObserver {

    /**
     * Each list stays null until its init method runs; with the fixed mode of 2, both are created.
     */
    private List<StateListener> smsObservers = null;
    private List<StateListener> callObservers = null;
    // 1: calls only, 0: SMS only, otherwise both
    private int phoneState = -1;

    private Context context = null;

    /**
     * All listeners share this one holder, so a reset made by one listener is seen by all the
     * others.
     */
    private StateHolder stateHolder = null;
    private SmsReceiver smsReceiver = null;
    private CallStateListener callStateListener = null;

    public PhoneStateObserver(Context context) {
        // The value 2 matches neither 1 nor 0, so both the call path and the SMS path below are
        // set up.
        this.phoneState = 2;
        this.context = context;
        stateHolder = new StateHolder();
        if (phoneState == 1) {
            initCallStateObserver();
        } else if (phoneState == 0) {
            initSmsObserver();
        } else {
            initCallStateObserver();
            initSmsObserver();
        }
    }

    private void initCallStateObserver() {
        callObservers = new ArrayList<PhoneStateObserver.StateListener>();
        registerCallStateListener(context);
    }

    private void initSmsObserver() {
        smsObservers = new ArrayList<PhoneStateObserver.StateListener>();
        registerSmsReceiver(context);
    }

    public void release() {
        if (callObservers != null) {
            callObservers.clear();
        }
        if (smsObservers != null) {
            smsObservers.clear();
        }
        unregisterSmsReceiver(context);
        if (callStateListener != null) {
            TelephonyManager service = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // LISTEN_NONE stops all callbacks to this listener.
            service.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
            callStateListener = null;
        }
    }

    private IntentFilter createSmsFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        // Priority 1000 places this receiver early among the receivers of the ordered SMS
        // broadcast.
        filter.setPriority(1000);
        return filter;
    }

    private void registerSmsReceiver(Context context) {
        smsReceiver = new SmsReceiver();
        context.registerReceiver(smsReceiver, createSmsFilter());
    }

    private void unregisterSmsReceiver(Context context) {
        if (smsReceiver != null) {
            context.unregisterReceiver(smsReceiver);
        }
    }

    private void registerCallStateListener(Context context) {
        TelephonyManager service = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        callStateListener = new CallStateListener();
        // Service-state events are requested too, but only onCallStateChanged is handled.
        service.listen(callStateListener,
                PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SERVICE_STATE);
    }

    private void notifyActive(List<StateListener> observers) {
        for (StateListener observer : observers) {
            observer.onActive(stateHolder);
        }
    }

    private void notifyInactive(List<StateListener> observers) {
        for (StateListener observer : observers) {
            observer.onInactive(stateHolder);
        }
    }

    public void addObserver(Object observer) {
        // The parameter is an Object, so its type is checked at runtime. A listener added twice is
        // stored twice and notified twice.
        if (observer == null || !(observer instanceof StateListener)) {
            throw new IllegalArgumentException();
        }
        if (phoneState == 1) {
            callObservers.add((StateListener) observer);
        } else if (phoneState == 0) {
            smsObservers.add((StateListener) observer);
        } else {
            callObservers.add((StateListener) observer);
            smsObservers.add((StateListener) observer);
        }
    }

    public void removeObserver(Object observer) {
        if (observer == null || !(observer instanceof StateListener)) {
            throw new IllegalArgumentException();
        }
        if (phoneState == 1) {
            // List.remove(Object) drops only the first matching entry, so a listener added twice
            // needs two removals.
            callObservers.remove(observer);
        } else if (phoneState == 0) {
            smsObservers.remove(observer);
        } else {
            callObservers.remove(observer);
            smsObservers.remove(observer);
        }
    }

    public interface StateListener {
        void onActive(StateHolder holder);

        void onInactive(StateHolder holder);
    }

    private final class CallStateListener extends PhoneStateListener {

        /**
         * Remembers the previous state, so the IDLE case can recognise a call that rang and was
         * never answered.
         */
        private int callState = TelephonyManager.CALL_STATE_IDLE;

        public void onCallStateChanged(int state, String incomingNumber) {
            PowerLog.logDebug("PhoneMmsStateObserver", "onCallStateChanged   state = "
                    + state);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // For example, RINGING then IDLE counts one call and fires onActive. RINGING,
                    // OFFHOOK, IDLE counts none, because callState is OFFHOOK when IDLE arrives.
                    if (callState == TelephonyManager.CALL_STATE_RINGING) {
                        stateHolder.incrementCallCount();
                        notifyActive(callObservers);
                    }
                    callState = TelephonyManager.CALL_STATE_IDLE;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    callState = TelephonyManager.CALL_STATE_RINGING;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    callState = TelephonyManager.CALL_STATE_OFFHOOK;
                    break;
            }
            // onInactive follows every state change, including right after onActive for an
            // unanswered call, and the holder already carries the new state by then.
            stateHolder.setPhoneState(state);
            notifyInactive(callObservers);
        }

    }

    private final class SmsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            PowerLog.logDebug("PhoneMmsStateObserver", "MmsReceiver   action = " + action);
            // The action is checked again even though the filter admits only this action.
            if ("android.provider.Telephony.SMS_RECEIVED".equals(action)) {
                stateHolder.incrementSmsCount();
                notifyActive(smsObservers);
            }
        }

    }

    /**
     * Counts only grow until a listener resets them. The setters are package-private, so code
     * outside this package can read and reset the counts but not raise them.
     */
    public static final class StateHolder {

        private int smsCount = 0;
        private int callCount = 0;
        /**
         * Starts as idle and then mirrors the last raw state from the telephony callback.
         */
        private int phoneState = TelephonyManager.CALL_STATE_IDLE;

        void incrementSmsCount() {
            ++smsCount;
        }

        void setPhoneState(int state) {
            phoneState = state;
        }

        /**
         * 判断当前是否是"offhook"状态
         *
         * @return 当前电话状态为{@link TelephonyManager#CALL_STATE_OFFHOOK}时返回<code>true</code>
         */
        public boolean isOffhook() {
            return phoneState == TelephonyManager.CALL_STATE_OFFHOOK;
        }

        void incrementCallCount() {
            ++callCount;
        }

        public int getSmsCount() {
            return smsCount;
        }

        public int getCallCount() {
            return callCount;
        }

        public void resetSmsCount() {
            smsCount = 0;
        }

        public void resetCallCount() {
            callCount = 0;
        }

    }
}
