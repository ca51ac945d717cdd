/*
 * Watches incoming SMS broadcasts and phone call state and passes both to registered observers.
 * Every observer shares one IconNotifier, which counts new messages and calls that went from
 * ringing straight to idle, and records the current call state. The constructor's type decides
 * which sources are wired up, and each source gets its own observer list, created only in that
 * mode. The SMS receiver raises the message counter and then notifies the message list. The call
 * listener raises the call counter on ring-to-idle, then always records the state and notifies the
 * phone list. Callers register observers after construction and call destroy to stop listening.
 */
package com.lenovo.powercenter.classicmode.phonestate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.lenovo.powercenter.utils.PowerLog;

import java.util.ArrayList;
import java.util.List;

/**
 * class desc:    消息及通知管理类
 */
public final class PhoneMmsStateParser {
    /**
     * Each list stays null unless the constructor's type enables its source; registerObserver and
     * unregisterObserver branch on the same type, so they only touch lists that exist.
     */
    private List<PhoneMmsStateObserver> mMessageObservers = null;
    private List<PhoneMmsStateObserver> mPhoneObservers = null;

    private int mObserverType = -1;

    private Context mContext = null;

    /**
     * Shared by both sources and handed to every observer, so its counters accumulate across
     * events until an observer calls a reset method.
     */
    private IconNotifier mIconNotifier = null;
    private MmsReceiver mMmsReceiver = null;
    private PhoneCallStateListener mPhoneStateListener = null;

    private final class MmsReceiver extends BroadcastReceiver {
        /**
         * Handles incoming SMS broadcasts.
         */
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                PowerLog.d("PhoneMmsStateObserver",
                        "MmsReceiver" + "   action = " + action);
                if ("android.provider.Telephony.SMS_RECEIVED".equals(action)) {
                    // for now,we just focus on new messages
                    mIconNotifier.updateNewMessage();
                    // The counter was raised first, so each observer sees a count that includes
                    // this message; the list exists whenever this receiver is registered because
                    // initMessageData creates it before registering.
                    notifyObserver(mMessageObservers);
                }
            }
        }
    }

    private final class PhoneCallStateListener extends PhoneStateListener {
        /**
         * Starts at 0, which is CALL_STATE_IDLE, so the first reported state is compared against
         * idle.
         */
        private int mPreState = 0;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            PowerLog.d("PhoneMmsStateObserver",
                    "onCallStateChanged" + "   state = " + state);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // Only a ring followed directly by idle counts as a new call: RINGING then
                    // IDLE raises the counter by 1, while RINGING, OFFHOOK, IDLE leaves it
                    // unchanged because OFFHOOK overwrites mPreState.
                    if (mPreState == TelephonyManager.CALL_STATE_RINGING) {
                        mIconNotifier.updateNewCall();
                        notifyObserver(mPhoneObservers);
                    }
                    mPreState = TelephonyManager.CALL_STATE_IDLE;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    mPreState = TelephonyManager.CALL_STATE_OFFHOOK;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    mPreState = TelephonyManager.CALL_STATE_RINGING;
                    break;
            }
            // This runs for every state. On ring-to-idle, observers therefore get
            // notityStateChanged first and then notityPhoneStateChanged.
            mIconNotifier.setPhoneState(state);
            notifyPhoneStateChanged(mPhoneObservers);
        }
    }

    public PhoneMmsStateParser(Context context, int type) {
        mObserverType = type;
        mContext = context;
        // The notifier exists before either source is registered, so a callback that arrives right
        // after registration finds it set.
        mIconNotifier = new IconNotifier();

        // 1: calls only, 0: messages only, otherwise both
        if (mObserverType == 1) {
            initCallData();
        } else if (mObserverType == 0) {
            initMessageData();
        } else {
            initCallData();
            initMessageData();
        }
    }

    private void initCallData() {
        mPhoneObservers = new ArrayList<PhoneMmsStateObserver>();
        registerPhoneStateListener(mContext);
    }

    private void initMessageData() {
        mMessageObservers = new ArrayList<PhoneMmsStateObserver>();
        registerReceiver(mContext);
    }


    /**
     * Clears whichever lists exist, unregisters the SMS receiver and stops the call listener;
     * nothing here registers them again afterwards.
     */
    public void destroy() {
        if (mPhoneObservers != null) {
            mPhoneObservers.clear();
        }
        if (mMessageObservers != null) {
            mMessageObservers.clear();
        }
        unregisterReceiver(mContext);
        if (mPhoneStateListener != null) {
            TelephonyManager tm = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // LISTEN_NONE drops the listener from every event, including the signal-strength
            // subscription.
            tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    private IntentFilter createMmsFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        // A high priority places this receiver early among receivers of the same ordered SMS
        // broadcast.
        intentFilter.setPriority(1000);
        return intentFilter;
    }

    private void registerReceiver(Context context) {
        mMmsReceiver = new MmsReceiver();
        context.registerReceiver(mMmsReceiver, createMmsFilter());
    }

    private void unregisterReceiver(Context context) {
        if (mMmsReceiver != null) {
            context.unregisterReceiver(mMmsReceiver);
        }
    }

    private void registerPhoneStateListener(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        mPhoneStateListener = new PhoneCallStateListener();
        // Signal strength is also requested, but this listener only overrides onCallStateChanged,
        // so those events reach PhoneStateListener's empty default handler.
        tm.listen(mPhoneStateListener,
                PhoneStateListener.LISTEN_CALL_STATE
                        | PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
    }

    /**
     * Iterates the live list, so an observer must not register or unregister from inside its
     * callback; ArrayList's iterator would throw ConcurrentModificationException.
     */
    private void notifyObserver(List<PhoneMmsStateObserver> data) {
        for (PhoneMmsStateObserver observer : data) {
            observer.notityStateChanged(mIconNotifier);
        }
    }

    private void notifyPhoneStateChanged(List<PhoneMmsStateObserver> data) {
        for (PhoneMmsStateObserver observer : data) {
            observer.notityPhoneStateChanged(mIconNotifier);
        }
    }

    /**
     * Counters only grow until resetNewMessage or resetNewCall sets them back to 0. The mutators
     * are package-private, so observers can read and reset the counters but cannot raise them.
     */
    public static final class IconNotifier {
        private int mNewMessageCounter = 0;
        private int mNewCallCounter = 0;

        private int mPhoneState = TelephonyManager.CALL_STATE_IDLE;

        void updateNewMessage() {
            mNewMessageCounter++;
        }

        void setPhoneState(int state) {
            mPhoneState = state;
        }

        /**
         * True only while a call is off the hook, not while it is ringing or idle.
         */
        public boolean isCommunicating() {
            return mPhoneState == TelephonyManager.CALL_STATE_OFFHOOK;
        }

        void updateNewCall() {
            mNewCallCounter++;
        }


        public int getNewMessageCounter() {
            return mNewMessageCounter;
        }

        public int getNewCallCounter() {
            return mNewCallCounter;
        }

        public void resetNewMessage() {
            mNewMessageCounter = 0;
        }

        public void resetNewCall() {
            mNewCallCounter = 0;
        }


    }

    public interface PhoneMmsStateObserver {
        public void notityStateChanged(IconNotifier iconNotifier);

        public void notityPhoneStateChanged(IconNotifier iconNotifier);
    }

    /**
     * Accepts Object but requires a PhoneMmsStateObserver, throwing IllegalArgumentException for
     * null or any other type; adding the same observer twice stores it twice, so it is notified
     * twice per event.
     */
    public void registerObserver(Object observer) {
        if ((observer == null) || !(observer instanceof PhoneMmsStateObserver)) {
            throw new IllegalArgumentException();
        }

        if (mObserverType == 1) {
            mPhoneObservers.add((PhoneMmsStateObserver) observer);
        } else if (mObserverType == 0) {
            mMessageObservers.add((PhoneMmsStateObserver) observer);
        } else {
            mPhoneObservers.add((PhoneMmsStateObserver) observer);
            mMessageObservers.add((PhoneMmsStateObserver) observer);
        }
    }

    /**
     * Each remove drops only one occurrence, so an observer registered twice needs two calls.
     */
    public void unregisterObserver(Object observer) {
        if ((observer == null) || !(observer instanceof PhoneMmsStateObserver)) {
            throw new IllegalArgumentException();
        }

        if (mObserverType == 1) {
            mPhoneObservers.remove(observer);
        } else if (mObserverType == 0) {
            mMessageObservers.remove(observer);
        } else {
            mPhoneObservers.remove(observer);
            mMessageObservers.remove(observer);
        }
    }
}
