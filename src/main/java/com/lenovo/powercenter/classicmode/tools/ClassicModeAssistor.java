/*
 * Static helpers that drive the classic-mode home screen: they set or clear preferred home
 * activities, disable and re-enable apps, stop running apps, clear recent tasks and toggle the
 * status bar. Most of them fetch the remote IClassicPhoneService from ServiceProxy on every call.
 * They return false both when that service is null and when the remote call throws
 * RemoteException, so a false result doesn't say which of the two happened. startServiceIfNeeded,
 * which initDemonServiceProcess runs on a background thread, starts the service through RootTools
 * when it is absent. The service-backed helpers only succeed once that service is reachable.
 * stopRunningApps and updateLauncherEnableState work locally, through a root shell command and the
 * package manager.
 */
package com.lenovo.powercenter.classicmode.tools;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.PatternMatcher;
import android.os.RemoteException;
import android.text.TextUtils;

import com.lenovo.powercenter.classicmode.ClassicPhoneLauncher;
import com.lenovo.powercenter.classicmode.service.IClassicPhoneService;
import com.lenovo.powercenter.classicmode.service.IServiceWrapper;
import com.lenovo.powercenter.classicmode.service.ServiceProxy;
import com.lenovo.powercenter.root.RootTools;
import com.lenovo.powercenter.utils.AppClearTools;
import com.lenovo.powercenter.utils.PowerLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ClassicModeAssistor {
    
    private static final String TAG = ClassicModeAssistor.class.getSimpleName();
    
    /**
     * Builds an IntentFilter from the HOME intent plus data parts taken from the resolved entry
     * for homeComponent. It collects the resolved home activities with homeComponent first, then
     * asks the service to record homeComponent as the preferred choice for that filter. Returns
     * false when the service is missing or the remote call fails, and throws on null arguments.
     */
    public static boolean addPreferredActivityInterface( Context context,  
            ComponentName homeComponent) {
        if (context == null || homeComponent == null) {
            throw new IllegalArgumentException();
        }
        boolean executionResult = true;
        IClassicPhoneService service =
            ServiceProxy.getServiceManager();
        if (service != null) {
            // The filter copies the action and categories of the intent built by getHomeIntent
            // (MAIN, HOME, DEFAULT), so it matches that same intent.
            Intent intent = getHomeIntent();
            IntentFilter filter = new IntentFilter();
            
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                filter.addAction(action);
            }
            
            Set<String> categories = intent.getCategories();
            if (categories != null) {
                Iterator<String> it = categories.iterator();
                while (it.hasNext()) {
                    // At this point the easiest way to add them is to just transfer their names
                    filter.addCategory(it.next());
                }
            }
            
            PackageManager pkgMgr = (PackageManager) context.getPackageManager();
            // GET_RESOLVED_FILTER fills ri.filter, which the loop below reads for authorities and
            // paths.
            List<ResolveInfo> activities = pkgMgr.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
            int limit = activities.size();
            // The array has exactly as many slots as there are resolved activities, and
            // homeComponent takes slot 0. Example: with three resolved launchers including ours,
            // comps becomes [ours, other1, other2], and ours is skipped when it reappears in the
            // list. If homeComponent is not among them, the last resolved activity is left out
            // because the array is full.
            ComponentName[] comps = new ComponentName[limit];
            int idx = 0;
            //our launcher always takes the first slot
            comps[idx++] = homeComponent;
            // bestMatch ends as the highest ri.match among the activities visited before the array
            // fills, ours included, and is passed to the service with the filter.
            int bestMatch = 0;
            for (ResolveInfo ri: activities) {
                if (idx == limit) {
                    //the set is full
                    break;
                }
                //building component from ActivityInfo
                ComponentName activity = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
                //copying best match.
                if (ri.match > bestMatch) {
                    bestMatch = ri.match;
                }
                // An activity other than ours is only recorded. Only the entry for homeComponent
                // itself goes on to add a data type, scheme, authority and path to the filter.
                boolean es = (activity.compareTo(homeComponent) != 0);
                if (es) {
                    comps[idx++] = activity;
                    continue;
                }
                
                // MATCH_CATEGORY_MASK keeps only the category part of the match value, which is
                // then tested for a match on MIME type.
                int match = ri.match & IntentFilter.MATCH_CATEGORY_MASK;
                if (match == IntentFilter.MATCH_CATEGORY_TYPE) {
                    final String type = intent.resolveType(context);
                    if (!TextUtils.isEmpty(type)) {
                        try {
                            filter.addDataType(type);
                        } catch (IntentFilter.MalformedMimeTypeException e) {
                            PowerLog.e( ClassicModeAssistor.class.getSimpleName(), e.getMessage(), e);
                        }
                    }
                }
                // The intent from getHomeIntent carries no data, so for it uri is null and the
                // scheme, authority and path copying below does not run.
                Uri uri = intent.getData();
                if (uri != null) {
                    String scheme = uri.getScheme();
                    if (TextUtils.isEmpty(scheme)) {  
                        continue;
                    }
                    // For a MIME-type match, a file or content scheme is skipped, because
                    // isFileContentDataScheme returns true only for schemes other than those two.
                    if ((match == IntentFilter.MATCH_CATEGORY_TYPE) &&
                        !CommandManager.isFileContentDataScheme(scheme)) {
                        continue;
                    }
                    //copy data scheme
                    filter.addDataScheme(scheme);
    
                    Iterator<IntentFilter.AuthorityEntry> iterator = ri.filter.authoritiesIterator();
                    if (iterator != null) {
                        while (iterator.hasNext()) {
                            //copy authority
                            IntentFilter.AuthorityEntry entry = iterator.next();
                            // AuthorityEntry.match returns a negative value when the host or port
                            // does not fit the URI, so only fitting authorities are copied. A
                            // negative port is passed as null, meaning no port.
                            int entryMatch = entry.match(uri);
                            if (entryMatch >= 0) {
                                int port = entry.getPort();
                                String portString = null;
                                if (port >= 0) {
                                    portString = Integer.toString(port);
                                }
                                filter.addDataAuthority(entry.getHost(), portString);
                            }
                        }
                    }
                    final String path = uri.getPath();
                    if (!TextUtils.isEmpty(path)) {
                        final Iterator<PatternMatcher> pathIterator = ri.filter.pathsIterator();
                        if (pathIterator != null) {
                            while (pathIterator.hasNext()) {
                                PatternMatcher entry = pathIterator.next();
                                // Only path patterns that match the URI's path are copied, each
                                // keeping its pattern type.
                                if (entry.match(path)) {
                                    //copy path if matching
                                    filter.addDataPath(entry.getPath(), entry.getType());
                                }
                            }
                        }
                    }
                }
            }
            
            try {
                // comps is the set of alternatives the preference was chosen from, and
                // homeComponent is the chosen one.
                service.addPreferredActivity(filter, bestMatch, comps, homeComponent);
            } catch (RemoteException e) {
                executionResult = false;
                PowerLog.e(ClassicModeAssistor.class.getSimpleName(), e.getMessage(), e);
            }
        } else {
            executionResult = false;
        }
        return executionResult;
    }
    
    /**
     * Returns the package of the first preferred home component, in the order
     * getPreferredActivities gives. When no home preference is set, it returns the package of
     * ClassicPhoneLauncher.HOME_COMPONENT.
     */
    public  static String getDefaultLauncher(  Context contxt) {
        List<ComponentName> list = getPreferredHomeComponent(contxt);
        String result = null;
        if (list.size() == 0 ){
            result = ClassicPhoneLauncher.HOME_COMPONENT.getPackageName();
        } else {
            ComponentName component = list.get(0);
            result = component.getPackageName();
        }
        return result;
    }
    
    /**
     * Asks the service to clear the preferred activities of pkg, such as a home preference set by
     * addPreferredActivityInterface. Throws on a null or empty name.
     */
    public static boolean clearPreferredActivityInterface( String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            throw new IllegalArgumentException();
        }
        
        boolean executionResult = true;
        IClassicPhoneService service =
            ServiceProxy.getServiceManager();
        if (service != null) {
            try {
                service.clearPackagePreferredActivities(pkg);
            } catch (RemoteException e) {
                executionResult = false;
                PowerLog.e(ClassicModeAssistor.class.getSimpleName(), e.getMessage(), e);
            }
        } else {
            executionResult = false;
        }
        return executionResult;
    }
    
    public static boolean clearRecentTaskInterface() {
        boolean executionResult = true;
        IClassicPhoneService service =
            ServiceProxy.getServiceManager();
        if (service != null) {
            try {
                // Returns true when the service exists and the remote call does not throw; the
                // call has no result that is checked.
                service.clearRecentTask(100);
            } catch (RemoteException e) {
                executionResult = false;
                PowerLog.e(ClassicModeAssistor.class.getSimpleName(), e.getMessage(), e);
            }
        } else {
            executionResult = false;
        }

        return executionResult;
    }
    
    /**
     * Goes through the wrapper service instead of IClassicPhoneService. RemoteException and
     * SecurityException both give false. Only the SecurityException path prints a stack trace and
     * a hint to stderr, and RemoteException is not logged.
     */
    public static boolean destoryService() {
        boolean executionResult = true;
        IServiceWrapper service = ServiceProxy.getWrapperServiceManager();
        PowerLog.d(TAG, "destoryService getWrapperServiceManager = " + service);
        if (service != null) {
            try {
                service.destroy();
            } catch (RemoteException e) {
                executionResult = false;
            } catch (SecurityException e) {
                executionResult = false;
                e.printStackTrace();
                System.err.println("PowerCenter:lenovosafecenter is not install or not run, or low version");
            }

        } else {
            executionResult = false;
        }
        return executionResult;
    }
    
    /**
     * Disables the running packages that CommandManager picks out, minus those that
     * AppsStateManager filters away. It sends their names to the service with the command prefix
     * "pm disable " and the caller's tag. Returns true with no remote call when nothing is left to
     * disable, and false when the service is missing.
     */
    public static boolean disableApps(  Context context, String tag) {
        if (context == null || TextUtils.isEmpty(tag)) {
            throw new IllegalArgumentException();
        }
        boolean executionResult = true;
        IClassicPhoneService service =
            ServiceProxy.getServiceManager();
        if (service != null) {
            Set<String> pkgList = CommandManager.getCanDisabledAppSet(context);
            // The size check is needed because AppsStateManager.getDisableApps throws on an empty
            // set.
            if (pkgList.size() > 0) {
                List<String> disabledList = AppsStateManager.getDisableApps( context, pkgList, tag);
                if (disabledList.size() > 0) {
                    // Set to false first so that a RemoteException, which is only logged, still
                    // yields false. Otherwise the service's own result is returned.
                    executionResult = false;
                    try {
                        executionResult = service.executePMCommands(disabledList,
                                "pm disable ", tag);
                    } catch (RemoteException e) {
                        PowerLog.e(ClassicModeAssistor.class.getSimpleName(), e.getMessage(), e);
                    }
                }
            }
        } else {
            executionResult = false;
        }
        return executionResult;
    }
    
    /**
     * Passes no package list, only the "pm enable " prefix and the tag, so the service picks the
     * packages. Unlike disableApps, the service's returned value is ignored, and true means only
     * that the call went through.
     */
    public static boolean enableApps( String tag) {
        boolean executionResult = true;
        IClassicPhoneService service =
            ServiceProxy.getServiceManager();
        if (service != null) {
            try {
                service.executePMCommands(null, "pm enable " ,tag);
            } catch (RemoteException e) {
                executionResult = false;
                PowerLog.e(ClassicModeAssistor.class.getSimpleName(), e.getMessage(), e);
            }
        } else {
            executionResult = false;
        }
        return executionResult;
    }
    
    public static boolean removeTask( int taskId) {
        boolean executionResult = true;
        IClassicPhoneService service = ServiceProxy.getServiceManager();
        if (service != null) {
            try {
                // The second argument is always 0, and the result reflects only whether the
                // service existed and the call did not throw.
                service.removeTask(taskId, 0);
            } catch (RemoteException e) {
                executionResult = false;
                PowerLog.e(ClassicModeAssistor.class.getSimpleName(), e.getMessage(), e);
            }
        } else {
            executionResult = false;
        }
        return executionResult;
    }
    // Default HOME intent
    public static Intent getHomeIntent() {
        // CATEGORY_DEFAULT is added because only activities that declare it can be started through
        // this implicit intent.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        return i;
    }
 
    /**
     * Walks the two parallel lists that getPreferredActivities fills, in step, pairing each filter
     * with the component at the same index. It keeps the components whose filter has MAIN, HOME
     * and DEFAULT, and an empty result means no home preference is set. The null package name asks
     * for the preferences of all packages.
     */
    public static List<ComponentName> getPreferredHomeComponent( Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        PackageManager pm = context.getPackageManager();
        List<IntentFilter> outIntentFilters = new ArrayList<IntentFilter>();
        List<ComponentName> outComponents = new ArrayList<ComponentName>();
        pm.getPreferredActivities(outIntentFilters, outComponents, null);
        Iterator<IntentFilter> iterFilters = outIntentFilters.iterator();
        Iterator<ComponentName> iterComponents = outComponents.iterator();
        
        List<ComponentName> result = new ArrayList<ComponentName>();
        while (iterFilters.hasNext() && iterComponents.hasNext()) {
            IntentFilter filter = iterFilters.next();
            ComponentName preferredHome = iterComponents.next();
            if (filter.hasAction(Intent.ACTION_MAIN) &&
                    filter.hasCategory(Intent.CATEGORY_HOME) &&
                    filter.hasCategory(Intent.CATEGORY_DEFAULT)) {
                result.add(preferredHome);
            }
        }
        return result;
    }
    
    /**
     * Returns the first resolved home activity that is not ClassicPhoneLauncher.HOME_COMPONENT, in
     * the package manager's result order, so the choice follows that order rather than chance.
     * Returns null when ours is the only home activity or when none resolves.
     */
    public static ComponentName getRandomLauncherComponet( Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        PackageManager pm = context.getPackageManager();
        ComponentName alternate = null;
        Intent intent = getHomeIntent();
        List<ResolveInfo> infoList = pm.queryIntentActivities(intent,
        PackageManager.GET_INTENT_FILTERS);
        //find the first launcher that is not ours
        ActivityInfo activity;
        for (ResolveInfo info : infoList) {
            activity = info.activityInfo;
            alternate = new ComponentName(activity.packageName, activity.name);
            
            if (!ClassicPhoneLauncher.HOME_COMPONENT.equals(alternate)) {
                break;
            } else {
                // Reset here so that a loop that ends on our own launcher returns null rather than
                // ours.
                alternate = null;
            }
        }
        
        return alternate;
    }
    
    /**
     * Runs startServiceIfNeeded on a new thread so the caller does not wait for it. It returns at
     * once and reports neither success nor failure.
     */
    public static void initDemonServiceProcess(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                PowerLog.d("classic", "ClassicModeAssistor initDemonServiceProcess time =" + System.currentTimeMillis() / 1000);
                startServiceIfNeeded(context);
            }
        } ).start();
    }
    
    /**
     * Reports only whether ServiceProxy currently returns a service; no call is made to it.
     */
    public static boolean isServiceRunning() {
        boolean retValue = false;
        IClassicPhoneService service =
            ServiceProxy.getServiceManager();
        if (service != null) {
            retValue = true;
        } else {
            retValue = false;
        }
        return retValue;
    }
     
    /**
     * Treats the calling app as a system app when its code path starts with the system root
     * directory, for example a path under /system. An empty code path gives false.
     */
    public static boolean isSystemApp( Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        String sourceDir = context.getPackageCodePath();
        boolean retValue;
        if (TextUtils.isEmpty(sourceDir)) {
            retValue = false;
        } else {
            if (sourceDir.startsWith(Environment.getRootDirectory().toString())) {
                retValue = true;
            } else {
                retValue = false;
            }
        }
        
        return retValue;
    }
    
    public static boolean setStatusBarEnable(boolean isEnable) {
        boolean executionResult = true;
        IClassicPhoneService service =
            ServiceProxy.getServiceManager();
        if (service != null) {
            try {
                // Passes the flag through to the service; false here means that no service was
                // found or the call threw, not that the status bar refused the change.
                service.setStatusBarUsable(isEnable);
            } catch (RemoteException e) {
                executionResult = false;
                PowerLog.e(ClassicModeAssistor.class.getSimpleName(), e.getMessage(), e);
            }
        } else {
            executionResult = false;
        }
        return executionResult;
    }

    /**
     * Returns false both when the service is already reachable and when the root command fails.
     * True therefore only means a start was attempted and RootTools reported success.
     */
    public static boolean startServiceIfNeeded( Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        boolean executionResult = false;
        IClassicPhoneService service
            = ServiceProxy.getServiceManager();
        if (service == null) {
            executionResult = RootTools.executeJarSyncResult(context, "true",
                    " -start-service ", 2);
            
        }
        return executionResult;
    }
    
    /**
     * Builds one newline-separated script of "am force-stop" lines for the packages that
     * AppClearTools selects, and runs it in a single root call. Example: {a, b} gives "am
     * force-stop a\nam force-stop b\n". An empty set sends an empty script.
     */
    public static boolean stopRunningApps( Context context ) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        Set<String> pkgList = AppClearTools.getAppsToBeClearedForClassicLauncher(context);
        StringBuilder pkgsString = new StringBuilder();
        for (String pkg : pkgList) {
            pkgsString.append("am force-stop " + pkg + '\n');
        }
        return RootTools.executeCommandSyncResult(context,
                pkgsString.toString(), null);
    }
    
    public static boolean updateDatabasePath(String path) {
        boolean executionResult = true;
        IClassicPhoneService service =
            ServiceProxy.getServiceManager();
        if (service != null) {
            try {
                // The path is forwarded as given, with no check for null or empty.
                service.updateDatabasePath(path);
            } catch (RemoteException e) {
                executionResult = false;
                PowerLog.e(ClassicModeAssistor.class.getSimpleName(), e.getMessage(), e);
            }
        } else {
            executionResult = false;
        }
        return executionResult;
    }
    
    /**
     * Enables or disables ClassicPhoneLauncher.HOME_COMPONENT, and DONT_KILL_APP keeps this
     * process running through the change. When disabling and the component is already DISABLED,
     * the write is skipped and only logged. Enabling always writes.
     */
    public static void updateLauncherEnableState( Context context,
            boolean isEnable) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        int state = isEnable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        if (!isEnable
                && PackageManager.COMPONENT_ENABLED_STATE_DISABLED ==
                context.getPackageManager().getComponentEnabledSetting(ClassicPhoneLauncher.HOME_COMPONENT)) {
            PowerLog.d(TAG, "ClassicPhoneLauncher already disabled ... ");
        } else {
            context.getPackageManager().setComponentEnabledSetting(
                    ClassicPhoneLauncher.HOME_COMPONENT, state, PackageManager.DONT_KILL_APP);
        }
    }
}
