package com.lenovo.powercenter.classicmode.apps;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentFilter.AuthorityEntry;
import android.content.IntentFilter.MalformedMimeTypeException;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.PatternMatcher;
import android.os.RemoteException;
import android.text.TextUtils;

import com.lenovo.powercenter.classicmode.service.ClassicModeService;
import com.lenovo.powercenter.classicmode.service.ClassicModeServiceWrapper;
import com.lenovo.powercenter.classicmode.service.ClassicServices;
import com.lenovo.powercenter.util.DataSet;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.util2.ShellUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Static helpers for Classic Mode. Each helper that calls the phone service returns false when the
 * service cannot be obtained or the remote call throws.
 */
public class ClassicModeAssistor extends DataSet {

    private static final String TAG = "ClassicModeAssistor";

    /**
     * Sets the preferred Home that this package will match.
     *
     * @param context The application context.
     * @param preferredHome The desired Home component
     * @return Whether operation Succeed
     * @throws IllegalArgumentException When null parameters for preferredHome, context
     */
    public static boolean setPreferredHome(Context context, ComponentName preferredHome) {
        if (context == null || preferredHome == null) {
            throw new IllegalArgumentException();
        }

        boolean result = false;
        ClassicModeService service = ClassicServices.getPhoneService();
        if (service != null) {
            Intent intent = createHomeIntent();
            // The filter copies the home intent's action and categories, so the saved preference
            // applies to the same MAIN/HOME/DEFAULT intent that is resolved below.
            IntentFilter filter = new IntentFilter();
            // Copy basic properties from original
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                filter.addAction(action);
            }

            Set<String> categories = intent.getCategories();
            if (categories != null) {
                for (String category : categories) {
                    filter.addCategory(category);
                }
            }

            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> setList = pm.queryIntentActivities(intent,
                    PackageManager.GET_RESOLVED_FILTER);

            /* The HomeIntent is '<action:name="android.intent.action.MAIN" />'
             * '<category:name="android.intent.category.HOME" />'
             * '<category:name="android.intent.category.DEFAULT" />'
             */
            int sz = setList.size();
            // match ends as the highest match quality over every resolved home, not just the
            // preferred one, and is passed to the service together with the set.
            int match = 0;
            // Find the biggest match quality
            ComponentName[] set = new ComponentName[sz];
            // The preferred component always takes slot 0, and the other resolved homes fill slots
            // from 1 onward. The array keeps the length of the resolved list.
            set[0] = preferredHome;
            int i = 1;
            // Copy the filter data of user selected Home if possible
            for (ResolveInfo info : setList) {
                // Slot 0 is already taken, so only sz - 1 other components fit. Example: 3
                // resolved homes with the preferred one last gives {preferred, other1, other2},
                // and the loop stops before it reaches the preferred entry. If the preferred home
                // does not resolve at all, the last resolved home is left out.
                if (i == sz) {
                    break;
                }

                ComponentName home = new ComponentName(info.activityInfo.packageName,
                        info.activityInfo.name);
                if (info.match > match) {
                    match = info.match;
                }
                // compareTo compares the package name and then the class name, so 0 means this
                // entry is the preferred home itself.
                if (home.compareTo(preferredHome) != 0) {
                    set[i++] = home;
                } else {
                    // Copy whole data of selected Home if possible
                    int category = info.match & IntentFilter.MATCH_CATEGORY_MASK;
                    if (IntentFilter.MATCH_CATEGORY_TYPE == category) {
                        // createHomeIntent sets no type and no data, so with that intent these
                        // branches add nothing to the filter.
                        String mimeType = intent.resolveType(context);
                        if (!TextUtils.isEmpty(mimeType)) {
                            try {
                                filter.addDataType(mimeType);
                            } catch (MalformedMimeTypeException e) {
                                PowerLog.logErrorWithThrowable(TAG, e.getMessage(), e);
                            }
                        }
                    }
                    Uri data = intent.getData();
                    if (data != null) {
                        String scheme = data.getScheme();
                        // Local schemes are skipped for type matches
                        if (!TextUtils.isEmpty(scheme)
                                && (IntentFilter.MATCH_CATEGORY_TYPE != category
                                        || KillableAppFinder.isNonLocalScheme(scheme))) {
                            filter.addDataScheme(scheme);
                            // Only authorities and paths that match the intent's own data are
                            // copied, so the filter is never broader than that data.
                            for (Iterator<AuthorityEntry> iter = info.filter.authoritiesIterator(); iter != null && iter.hasNext();) {
                                AuthorityEntry entry = iter.next();
                                if (entry.match(data) >= 0) {
                                    String port = null;
                                    int p = entry.getPort();
                                    if (p >= 0) {
                                        port = Integer.toString(p);
                                    }
                                    filter.addDataAuthority(entry.getHost(), port);
                                }
                            }
                            String path = data.getPath();
                            if (!TextUtils.isEmpty(path)) {
                                for (Iterator<PatternMatcher> iter = info.filter.pathsIterator(); iter != null && iter.hasNext();) {
                                    PatternMatcher pattern = iter.next();
                                    if (pattern.match(path)) {
                                        // The pattern type is kept so literal, prefix and glob
                                        // paths keep their meaning.
                                        filter.addDataPath(pattern.getPath(), pattern.getType());
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Success depends only on the remote call. A filter with nothing copied beyond action
            // and categories still returns true.
            try {
                service.setPreferredHomeFilter(filter, match, set, preferredHome);
                result = true;
            } catch (RemoteException e) {
                PowerLog.logErrorWithThrowable(TAG, e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * Get the preferred Home package name.
     * If there is no preferred one set, the package name of Classic Phone Launcher will be returned.
     * @return The package name of preferred Home set.
     */
    public static String getHomePackageName(Context contxt) {
        // The first preferred home returned by the package manager wins. A null context throws
        // from getPreferredHomes.
        List<ComponentName> preferreds = getPreferredHomes(contxt);
        String ret;
        if (preferreds.size() == 0) {
            // Got nothing should return component of Phone Launcher
            ret = LauncherComponent.LAUNCHER_COMPONENT.getPackageName();
        } else {
            // Get the first preferred
            ComponentName comp = preferreds.get(0);
            ret = comp.getPackageName();
        }
        return ret;
    }

    /**
     * Stop a package identified by given package name.
     * @param pkgName the package name of task to be stopped
     * @return Whether operation Succeed
     * @throws IllegalArgumentException When pkgName is null
     */
    public static boolean stopPackage(String pkgName) {
        // An empty name is rejected the same way as null.
        if (TextUtils.isEmpty(pkgName)) {
            throw new IllegalArgumentException();
        }

        boolean result = false;
        ClassicModeService service = ClassicServices.getPhoneService();
        if (service != null) {
            try {
                service.stopPackage(pkgName);
                result = true;
            } catch (RemoteException e) {
                PowerLog.logErrorWithThrowable(TAG, e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * kill in background Task.
     *
     * @return Whether operation Succeed
     */
    public static boolean clearBackground() {
        boolean result = false;
        ClassicModeService service = ClassicServices.getPhoneService();
        if (service != null) {
            try {
                service.clearBackgroundTasks(100);
                result = true;
            } catch (RemoteException e) {
                PowerLog.logErrorWithThrowable(TAG, e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * Destroy the lenovo safecenter service.
     * @return Whether operation Succeed
     */
    public static boolean destroyService() {
        // A RemoteException or a SecurityException yields false, and neither one propagates to the
        // caller.
        boolean result = false;
        ClassicModeServiceWrapper service = ClassicServices.getWrapperService();
        PowerLog.logDebug(TAG, "destoryService getWrapperServiceManager = " + service);
        if (service != null) {
            try {
                service.destroy();
                result = true;
            } catch (RemoteException e) {
            } catch (SecurityException e1) {
                e1.printStackTrace();
                PowerLog.logError(TAG, "PowerCenter:lenovosafecenter is not install or not run, or low version");
            }
        }
        return result;
    }

    /**
     * Disable package for applications.
     * @param context The application context.
     * @param state The tag passed to the service with the command
     * @return Whether operation Succeed
     * @throws IllegalArgumentException When null parameters for state, context
     */
    public static boolean disableApps(Context context, String state) {
        if (context == null || TextUtils.isEmpty(state)) {
            throw new IllegalArgumentException();
        }

        // Starts true, so an empty killable set or an empty filtered list counts as success with
        // no command sent.
        boolean result = true;
        ClassicModeService service = ClassicServices.getPhoneService();
        if (service == null) {
            result = false;
        } else {
            Set<String> pkgList = KillableAppFinder.getKillablePackages(context);
            if (pkgList.size() > 0) {
                List<String> disabledList = PackageFilter.filterPackages(context, pkgList, state);
                if (disabledList.size() > 0) {
                    // Reset to false so that a RemoteException reports failure. Otherwise the
                    // service's own result is returned.
                    result = false;
                    try {
                        result = service.runPackageCommand(disabledList, "pm disable ", state);
                    } catch (RemoteException e) {
                        PowerLog.logErrorWithThrowable(TAG, e.getMessage(), e);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Enable package for applications.
     * @param state The tag passed to the service with the command
     * @return Whether operation Succeed
     */
    public static boolean enableApps(String state) {
        boolean result = false;
        ClassicModeService service = ClassicServices.getPhoneService();
        if (service != null) {
            try {
                // A null list is handed to the service. Unlike disableApps, the service's return
                // value is ignored here, and state is not validated.
                service.runPackageCommand(null, "pm enable ", state);
                result = true;
            } catch (RemoteException e) {
                PowerLog.logErrorWithThrowable(TAG, e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * Forcely kill a task running in running task list.
     * @param taskId The running task id to be ejected.
     * @return Whether operation Succeed
     */
    public static boolean killTask(int taskId) {
        boolean result = false;
        ClassicModeService service = ClassicServices.getPhoneService();
        if (service != null) {
            try {
                service.killTaskById(taskId, 0);
                result = true;
            } catch (RemoteException e) {
                PowerLog.logErrorWithThrowable(TAG, e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * MAIN + HOME + DEFAULT is the same triple that getPreferredHomes requires of a filter.
     */
    public static Intent createHomeIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Get all preferred home app components.
     * @param context the application context
     * @return Activites set by user
     * @throws IllegalArgumentException When context is null
     */
    public static List<ComponentName> getPreferredHomes(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        PackageManager pm = context.getPackageManager();
        List<IntentFilter> outFilters = new ArrayList<IntentFilter>();
        List<ComponentName> outActivities = new ArrayList<ComponentName>();

        // A null package name asks for the preferred activities of all packages. The two lists are
        // parallel: the i-th filter belongs to the i-th component, so both iterators advance
        // together.
        pm.getPreferredActivities(outFilters, outActivities, null);
        Iterator<IntentFilter> iterFilters = outFilters.iterator();
        Iterator<ComponentName> iterComps = outActivities.iterator();
        List<ComponentName> retList = new ArrayList<ComponentName>();

        while (iterFilters.hasNext() && iterComps.hasNext()) {
            IntentFilter filter = iterFilters.next();
            ComponentName activity = iterComps.next();
            // Any extra categories or data in the filter are not checked. Only these three entries
            // are required.
            if (filter.hasAction(Intent.ACTION_MAIN)
                    && filter.hasCategory(Intent.CATEGORY_HOME)
                    && filter.hasCategory(Intent.CATEGORY_DEFAULT)) {
                retList.add(activity);
            }
        }

        return retList;
    }

    /**
     * Returns the first resolved home that is not the classic launcher, in resolver order. Returns
     * null when no home resolves or the classic launcher is the only one.
     */
    public static ComponentName getOtherHome(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        PackageManager pm = context.getPackageManager();
        Intent intent = createHomeIntent();
        List<ResolveInfo> setList = pm.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);

        for (ResolveInfo info : setList) {
            ComponentName home = new ComponentName(info.activityInfo.packageName,
                    info.activityInfo.name);
            if (!LauncherComponent.LAUNCHER_COMPONENT.equals(home)) {
                return home;
            }
        }
        return null;
    }

    /**
     * Check the service state on a background thread.
     * @param context current context
     * @throws IllegalArgumentException When context is null
     */
    public static void startDemonService(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        // The result of the check is discarded, and the call runs off the caller's thread. The
        // time is logged in seconds.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PowerLog.logDebug("classic", "ClassicModeAssistor initDemonServiceProcess time =" + System.currentTimeMillis()/1000);
                isServiceMissing(context);
            }
        }).start();
    }

    /**
     * Whether the device has a GPS location provider to switch.
     */
    public static boolean isGpsSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /**
     * Check whether the service is available.
     * @return true if can obtain binder from service manager, false in other case.
     */
    public static boolean isServiceAvailable() {
        ClassicModeService service = ClassicServices.getPhoneService();
        return service != null;
    }

    /**
     * Check whether the calling package is a system application.
     * @param context application context
     * @return true if the package can be found in system directory, or return false.
     * @throws IllegalArgumentException When null parameters for context
     */
    public static boolean isSystemApp(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        boolean result = false;
        String path = context.getPackageCodePath();
        // A plain string-prefix test against the system root directory. A null or empty code path
        // gives false.
        if (!TextUtils.isEmpty(path) && path.startsWith(Environment.getRootDirectory().toString()))
            result = true;
        return result;
    }

    /**
     * Set Classic Mode Enabled.
     * @param enable set enabled or not
     * @return Whether operation Succeed
     */
    public static boolean setClassicModeEnabled(boolean enable) {
        boolean result = false;
        ClassicModeService service = ClassicServices.getPhoneService();
        if (service != null) {
            try {
                service.setClassicModeEnabled(enable);
                result = true;
            } catch (RemoteException e) {
                PowerLog.logErrorWithThrowable(TAG, e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * Check whether the service is missing.
     * @return true if the service cannot be obtained and ShellUtils.isSystemApp holds, else false
     */
    public static boolean isServiceMissing(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        ClassicModeService service = ClassicServices.getPhoneService();
        boolean result = false;
        if (service == null) {
            // Only counts as missing when the service is absent and ShellUtils reports a system
            // app. Otherwise the result is false.
            result = ShellUtils.isSystemApp(context);
        }
        return result;
    }

    /**
     * force-stop directly all the technical clearable apps.
     *
     * @return Whether operation Succeed
     */
    public static boolean forceStopPackages(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        Set<String> pkgList = AppListHelper.getClearablePackages(context);
        StringBuilder pkgsString = new StringBuilder();
        for(String pkg : pkgList) {
            // Builds one newline-separated script from the packages. Example: {a, b} gives "am
            // force-stop a\nam force-stop b\n". An empty set gives an empty script.
            pkgsString.append("am force-stop ").append(pkg).append('\n');
        }
        return ShellUtils.execCommand(context, pkgsString.toString(), null);
    }

    /**
     * Ask the service to remove the given path.
     *
     * @param path the path to remove
     * @return Whether operation Succeed
     */
    public static boolean removePath(String path) {
        boolean result = false;
        ClassicModeService service = ClassicServices.getPhoneService();
        if (service != null) {
            try {
                service.removePath(path);
                result = true;
            } catch (RemoteException e) {
                PowerLog.logErrorWithThrowable(TAG, e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * Change the Classic Phone Launcher component state to be enable (or disable)
     *
     * @param context application context
     * @param isEnable the expected enable state
     * @throws IllegalArgumentException if context is null
     */
    public static void setLauncherEnabled(Context context, boolean isEnable) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        int enableFlag = isEnable ?
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        // A disable is skipped only if the component is already explicitly DISABLED. Any other
        // state, including the default, is written. An enable is always written.
        if (!isEnable &&
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED == context.getPackageManager()
                .getComponentEnabledSetting(LauncherComponent.LAUNCHER_COMPONENT)) {
            PowerLog.logDebug(TAG, "ClassicPhoneLauncher already disabled ... ");
        } else {
            // DONT_KILL_APP stops the state change from killing the owning application's process.
            context.getPackageManager().setComponentEnabledSetting(LauncherComponent.LAUNCHER_COMPONENT,
                    enableFlag, PackageManager.DONT_KILL_APP);
        }
    }

}
