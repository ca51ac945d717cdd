// Stand-in for the vendor bundle helper (OEM framework, not on Android 15 or Maven Central). The
// app calls process(bundle, kind) on the alarm stats bundle it reads from the OEM AlarmManager;
// that bundle already maps package name -> alarm count, so there is nothing to convert here.
package vendor.bundle;

import android.os.Bundle;

public class BundleUtils {
    public static void process(Bundle bundle, String kind) {
    }
}
