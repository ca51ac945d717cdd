package android.os;

import android.content.Context;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Stand-in for android.os.Power, which the framework dropped after Android 2.x; LFS calls it on
 * old systems. Releases a kernel wake lock by its id through /sys/power/wake_unlock, and shuts the
 * device down through the power manager service.
 */
public class Power {

    public static void releaseWakeLock(String id) throws IOException {
        FileWriter out = new FileWriter("/sys/power/wake_unlock");
        try {
            out.write(id);
        } finally {
            out.close();
        }
    }

    public static void shutdown() {
        try {
            IPowerManager.Stub.asInterface(ServiceManager.getService(Context.POWER_SERVICE))
                    .shutdown(false, "LFS", false);
        } catch (RemoteException e) {
            // the device goes on
        }
    }
}
