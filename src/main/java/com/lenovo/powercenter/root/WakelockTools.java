/*
 * Static helpers that run shell commands through ShellUtils with the flags -dp and -rmwl, read the
 * lines of wlfile in the app's files directory, and parse them into wakelock tags, uids and app
 * entries. clearWakeLockIfNeeded ties them together. It runs the dump command, checks the white
 * list against running packages, and checks the uids holding wakelocks and a DownloadManager tag.
 * It runs the removal command only when none of these give a reason to keep wakelocks. The readers
 * parse only what wlfile holds at that moment, so callers run the -dp command before reading.
 * Every method throws IllegalArgumentException on a null context.
 */
package com.lenovo.powercenter.root;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.bean.WakelockItem;
import com.lenovo.powercenter.settings.AppWhiteListUtility;
import com.lenovo.powercenter.utils.PowerLog;
import com.lenovo.powercenter.settings.Utility;
import com.lenovo.powercenter.util2.ShellUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WakelockTools {

    private static final String TAG = "WakelockTools";

    /** 自适应清除wakelock. 
     * <ol>
     * <li>如果没后台运行的应用需要待机或者后台下载被清除，直接清除wakelock.</li>
     * </ol>
     */
    public static void clearWakeLockIfNeeded(Context context) {

        if (context == null) {
            throw new IllegalArgumentException();
        }

        // Nothing further runs if the dump command reports failure; the white list is not even
        // read in that case.
        boolean isSucess = dumpSystemWakeLockListSync(context);
        if (isSucess) {
            // 得到所有白名单
            Map<String, Integer> list = AppWhiteListUtility.getWhiteList(context);

            // 白名单不为null
            if (list != null) {

                // 白名单为空
                if (list.size() <= 0) {
                    // An empty white list means no app is protected, so wakelocks are removed at
                    // once. A null list from getWhiteList, by contrast, skips removal entirely.
                    removeWakeLock(context);
                } else { // 否则需要判断里面的进程是否需要wakelock
                    // When isWhiteListActive returns true, every entry counts regardless of its
                    // value. Otherwise only entries whose value passes AppState.isWhiteListState
                    // are considered.
                    boolean useSafeCenterWhiteList = 
                        AppWhiteListUtility.isWhiteListActive();
                    List<String> pkgNames = new ArrayList<String>();
                    
                    Set<Map.Entry<String, Integer>> set = list.entrySet();
                    Iterator<Map.Entry<String, Integer>> iter = set.iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, Integer> entry = iter.next();
                        String pkgName = entry.getKey();

                        if (useSafeCenterWhiteList || 
                        				AppWhiteListUtility.AppState.isWhiteListState(entry.getValue())) {
                            // Only listed packages that Utility.isAppRunning reports as running
                            // are collected, so listed but stopped apps never block removal.
                            if (Utility.isAppRunning(pkgName)) {
                                pkgNames.add(pkgName);
                            }
                        }
                    }
                    
                    // 无后台应用时清除
                    if (pkgNames.size() <= 0) {
                        // No protected package is running, so nothing is kept.
                        removeWakeLock(context);
                    } else { // 需要判断一下是否是需要wakelock
                        // pkgNames is non-empty here, which isAppsRequiredWakelock requires.
                        // isDownloadMgRunning runs the dump command a second time and rereads
                        // wlfile, and it gives false without root. Wakelocks are removed only if
                        // both checks come back false.
                        boolean isWakelockRequired = isAppsRequiredWakelock(context, pkgNames);
                        boolean isDownloadRunning = isDownloadMgRunning(context);

                        // 待机和后台下载不需要清除
                        if (!isWakelockRequired && !isDownloadRunning) {
                            removeWakeLock(context);
                        }
                    }
                     
                }
            }
        }
    }
    
    /** 让底层dump 出一份系统wakelock列表 
     */
    public static void dumpSystemWakeLockList(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        // The result of executeJarCommand is not used, so callers cannot tell whether the dump
        // ran; dumpSystemWakeLockListSync returns that result instead.
        ShellUtils.executeJarCommand(context, context.getFilesDir().getAbsolutePath(),
                " -dp ");
    }
    
    /** 同步dump一份系统wakelock列表 
     * @param context 上下文
     * @return 是否执行成功
     */
    public static  boolean dumpSystemWakeLockListSync(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        // Returns runCommand's boolean as is; callers treat false as no fresh list and skip all
        // parsing.
        return ShellUtils.runCommand(
                context.getFilesDir().getAbsolutePath(), " -dp ");
    }

    /** 获得当前wakelock item
     * @param context 上下文
     * @return 当前wakelock item
     */
    public static  List<WakelockItem> getWakelockItems(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        List<String> list = readWakelockFile(context);
        List<WakelockItem> rst = new ArrayList<WakelockItem>();
        PackageManager pm = context.getPackageManager();
        final String selfPkgName = context.getPackageName();

        for (String item : list) {
            try {
                item = item.trim();
                // Each line is split on single quotes, and the uid comes from the second comma
                // field after the first parenthesis in the text following the closing quote. For
                // example 'x' y (a=1, uid=10045, pid=7) gives " uid=10045", which is trimmed and
                // cut after the last '=' to 10045. If uid is the last field, the trailing ')'
                // makes parseInt throw. A line missing a quote pair, a parenthesis or a second
                // field also throws, and the outer catch logs and skips it.
                String[] mItems = item.split("'");
                String[] values = mItems[2].split("\\(");
                String[] value1 = values[1].split(",");
                String uidTemp = value1[1];
                String uid = uidTemp.trim();
                String numString = uid.substring(uid.lastIndexOf('=') + 1, uid.length());
                int theUid = Integer.parseInt(numString);
                // uid 1000 is the Android system uid; its wakelocks are never listed.
                if (theUid != 1000) { // system uid
                    WakelockItem wi = new WakelockItem(theUid);
                    // When rst already contains an equal WakelockItem built from this uid, the
                    // line adds nothing.
                    boolean mcontains = rst.contains(wi);
                    if (!mcontains) {
                        String[] pkgNames = pm.getPackagesForUid(theUid);
                        if (pkgNames != null) {
                            // A uid shared by several packages is shown under its first package
                            // only. This app's own package is left out, and an empty array throws
                            // into the outer catch.
                            String pkName = pkgNames[0];
                            if (!TextUtils.isEmpty(pkName) && !pkName.equals(selfPkgName)) {
                                Drawable icon;
                                try {
                                    icon = pm.getApplicationIcon(pkName);
                                } catch (PackageManager.NameNotFoundException e) {
                                    // Packages the PackageManager cannot resolve get the default
                                    // battery icon.
                                    icon = context.getResources().getDrawable(
                                            R.drawable.battery_def_icon);
                                }
                                final String unknownAppName = "";
                                // The label stays empty when no installed package matches pkName.
                                String appName = unknownAppName;

                                try {
                                    List<PackageInfo> packages = pm.getInstalledPackages(0);
                                    for (int i = 0; i < packages.size(); i++) {
                                        PackageInfo packageInfo = packages.get(i);
                                        ApplicationInfo ai = packageInfo.applicationInfo;
                                        if (pkName.equals(ai.packageName)) {
                                            CharSequence appNamec = ai.loadLabel(pm);
                                            appName = appNamec.toString();
                                            break;
                                        }
                                    }

                                    wi.mPkgName = pkName;
                                    wi.mIcon = icon;
                                    wi.mAppName = appName;

                                    rst.add(wi);
                                } catch (Exception ex) {
                                    // A failure while loading labels drops only this entry; later
                                    // lines are still processed.
                                    PowerLog.e(TAG, ex.getMessage(), ex);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                PowerLog.e(TAG, ex.getMessage(), ex);
            }
        }
        return rst;
    }

    /** 判断当前是否有后台下载任务. 
     * @param context 上下文
     * @return 是否有后台下载任务
     */
    public static boolean isDownloadMgRunning(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        boolean isRunning = false;

        // Without root, the method returns false and runs no dump.
        if (ShellUtils.isObtainRoot()) {
            boolean isSucess = dumpSystemWakeLockListSync(context);
            if (isSucess) {
                List<String> list = getWakelockTagList(context);

                for (Iterator<String> iter = list.iterator(); iter.hasNext();) {
                    String item = iter.next();
                    // The match is exact and case-sensitive against the trimmed tag.
                    if ("DownloadManager".equals(item)) {
                        isRunning = true;
                        break;
                    }
                }
            }
        }
        return isRunning;
    }

    /** 读取dump出来的wakelock文件内容. 
     * @param context 上下文
     * @return dump出来的wakelock文件内容
     */
    public static List<String> readWakelockFile(Context context) {

        if (context == null) {
            throw new IllegalArgumentException();
        }

        List<String> list = new ArrayList<String>();
        FileReader fr = null;
        BufferedReader reader = null;

        try {
            // The path is fixed: wlfile directly under the files directory that is also passed to
            // the -dp command.
            File file = new File(context.getFilesDir().getAbsoluteFile() + "/wlfile");
            fr = new FileReader(file);
            reader = new BufferedReader(fr);

            String line;
            while ((line = reader.readLine()) != null) {
                list.add(line);
            }
        } catch (Exception e) {
            PowerLog.e(TAG, e.getMessage());
            // Any read failure, including a missing file, yields an empty list and discards lines
            // already read, so callers see no wakelocks.
            list = new ArrayList<String>(0);
        } finally {

            try {
                if (reader != null) {
                    reader.close();
                }
                if (fr != null) {
                    fr.close();
                }
            } catch (IOException e) {
                // do nothing
            }
        }

        return list;
    }

    /** 删除wakelock信息
     */
    public static void removeWakeLock(Context context) {
    	if (context == null) {
            throw new IllegalArgumentException();
        }	
        String cmd = " -rmwl ";
        ShellUtils.executeJarCommand(context, " wake lock ", cmd);
    }

    /** 获得所有通过锁的名称列表. 
     * @param context 上下文
     * @return 所有通过锁的名称列表
     */

    private static List<String> getWakelockTagList(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        List<String> wakelockList = readWakelockFile(context);
        List<String> tagList = new ArrayList<String>();

        if (wakelockList.size() <= 0) {
            tagList = new ArrayList<String>(0);
        } else {
            for (int i = 0; i < wakelockList.size(); i++) {
                String item = wakelockList.get(i);
                item = item.trim();
                String[] mItems = item.split("'");
                // 避免mItems为null的情况
                if (mItems != null) {
                    if (mItems.length > 1) {
                        // The tag is the trimmed text between the first and second single quote;
                        // PARTIAL 'DownloadManager' x gives DownloadManager. A line with no quote
                        // splits into one part and is skipped.
                        String tag = mItems[1].trim();
                        tagList.add(tag);
                    }
                }
            }

            if (tagList.size() <= 0) {
                tagList = new ArrayList<String>(0);
            }
        }
        return tagList;
    }

    /** 通过appList里面是否有一个需要通过锁, 若有一个需要则返回true,否则返回false. 
     * @param context 上下文
     * @param appList 包名的列表
     * @return 列表中有一个app需要通过锁则返回true,否则返回false
     */
    private static boolean isAppsRequiredWakelock(Context context,
            List<String> appList) {
        // An empty appList is rejected with an exception, so a caller must have at least one
        // package before calling.
        if (context == null || appList == null || appList.isEmpty()) {
            throw new IllegalArgumentException();
        }

        boolean isRequired = false;

        List<String> list = readWakelockFile(context);

        if (list.size() > 0) {
            PackageManager pm = context.getPackageManager();

            for (String item : list) {
                try {
                    item = item.trim();
                    String[] mItems = item.split("'");
                    String[] values = mItems[2].split("\\(");
                    String[] value1 = values[1].split(",");
                    String uidTemp = value1[1];
                    String uid = uidTemp.trim();
                    String numString = uid.substring(uid.lastIndexOf('=') + 1, uid.length());
                    int theUid = Integer.parseInt(numString);

                    // Unlike getWakelockItems, uid 1000 is not skipped here, and only the first
                    // package of each uid is compared against appList.
                    String[] pkgNames = pm.getPackagesForUid(theUid);
                    if (pkgNames != null) {
                        String pkName = pkgNames[0];
                        if (!TextUtils.isEmpty(pkName) && appList.contains(pkName)) {
                            // The first line whose uid maps to a listed package settles the
                            // answer.
                            isRequired = true;
                            break;
                        }

                    }
                } catch (Exception e) {
                    // Unparsable lines are logged and skipped; if no line matches, the result
                    // stays false.
                    PowerLog.e(TAG, e.getMessage());
                }
            }
        }

        return isRequired;
    }
}
