// Stand-in for the vendor bundle helper's constants (OEM framework, not on Android 15 or Maven
// Central). Only the key the app uses is here.
package vendor.bundle;

public class BundleConstants {
    public static final String ALARM_STATS = "alarm_stats";
}
