/*
 * Reads and writes cpu0's cpufreq sysfs files through child processes and a root shell. Reads run
 * cat or ls through Runtime/ProcessBuilder and return trimmed text, or "" on failure. Writes are
 * built as shell scripts of echo, chown and chmod lines and handed to ShellUtils. The writes
 * follow setFrequency → getWriteFreqCommand → the mtk or standard command builder. Static caches
 * hold the driver name, the max frequency and a lazily loaded CpuFreqTable, which are shared by
 * every caller in the process.
 */
package com.lenovo.powercenter.upgrade;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.powercenter.settings.ComUtils;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.util2.ShellUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class CpuFreqUtils {
    /**
     * Loaded on first use and loaded again whenever it is null or empty, both by the index getters
     * and by getWriteFreqCommand.
     */
    private static CpuFreqTable freqTable = null;
    /**
     * An empty string means not yet read, so an empty read result is retried on the next call
     * instead of being cached.
     */
    private static String maxFreqCache = "";
    private static String cachedValue = "";
    /**
     * Cached the same way as maxFreqCache: the driver is only read once a non-empty value has been
     * obtained.
     */
    private static String platformDriver = "";

    /**
     * Counts cores cpu0 to cpu7 whose reading is non-empty. A core directory without
     * scaling_cur_freq reads as "0" and still counts, so only missing directories are excluded;
     * the result is at least 1.
     */
    public static int getCoreCount() {
        int count = 0;
        for (int k = 0; k < 8; k++) {
            String freq = getCoreCurFreq(k);
            if (!TextUtils.isEmpty(freq)) {
                count += 1;
            }
        }
        return count > 0 ? count : 1;
    }

    /**
     * @return map of 1-based core number to its current frequency
     */
    public static Map<Integer, String> getCoreFreqMap() {
        Map<Integer, String> coreMap = new HashMap<>();
        for (int k = 0; k < 8; k++) {
            String freq = getCoreCurFreq(k);
            if (!TextUtils.isEmpty(freq)) {
                if ("0".equals(freq)) {
                    coreMap.put(k + 1, "0");
                } else {
                    coreMap.put( k + 1, freq);
                }
            }
        }
        // If none of the eight cores yielded a reading, key 1 gets cpu0's value or "0", so the map
        // is never empty. For example, with cpu0 to cpu3 present the keys are 1 to 4.
        if (coreMap.size() <= 0) {
            String freq = getCoreCurFreq(0);
            if (TextUtils.isEmpty(freq)) {
                coreMap.put(1, "0");
            } else {
                coreMap.put(1, freq);
            }
        }
        return coreMap;
    }

    public static String getScalingGovernor(Context context) {
        final String[] cmds = new String[] {
                "/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor"
        };
        return execCommand(cmds);
    }

    /**
     * Each of the four index getters refreshes the table if needed and then asks it for a fixed
     * level: 2 here, 1 for restore max, 3 for modulate low and 5 for restore min.
     */
    public static int getModulateNormalIndex() {
        if (freqTable == null || freqTable.isEmpty()) {
            freqTable = CpuFreqTable.readFrequencyTable();
        }
        return freqTable.getIndexByLevel(2);
    }

    public static int getRestoreMaxIndex() {
        if (freqTable == null || freqTable.isEmpty()) {
            freqTable = CpuFreqTable.readFrequencyTable();
        }
        return freqTable.getIndexByLevel(1);
    }

    public static int getModulateLowIndex() {
        if (freqTable == null || freqTable.isEmpty()) {
            freqTable = CpuFreqTable.readFrequencyTable();
        }
        return freqTable.getIndexByLevel(3);
    }

    public static int getRestoreMinIndex() {
        if (freqTable == null || freqTable.isEmpty()) {
            freqTable = CpuFreqTable.readFrequencyTable();
        }
        return freqTable.getIndexByLevel(5);
    }

    public static String getScalingDriver() {
        if (TextUtils.isEmpty(platformDriver)) {
            final String[] cmds = new String[] {
                    "/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/scaling_driver"
            };
            platformDriver = execCommand(cmds);
        }
        return platformDriver;
    }

    /**
     * Returns the cached value once it is non-empty; otherwise it reads again.
     */
    public static String getCpuInfoMaxFreq() {
        if (!TextUtils.isEmpty(maxFreqCache)) {
            return maxFreqCache;
        }
        final String[] cmds = new String[] {
                "/system/bin/cat","/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"
        };
        maxFreqCache = execCommand(cmds);
        return maxFreqCache;
    }

    public static String getScalingMaxFreq() {
        final String[] cmds = new String[] {
                "/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq"
        };
        return execCommand(cmds);
    }

    /**
     * A substring test; null or empty input gives false. isExynosPlatform works the same way.
     */
    public static boolean isMsmPlatform(String platform) {
        return !TextUtils.isEmpty(platform) && platform.contains("msm");
    }

    public static boolean isExynosPlatform(String platform) {
        return !TextUtils.isEmpty(platform) && platform.indexOf("exynos") > -1;
    }

    /**
     * The governor file is checked only when isSamSung is set, because only that path in
     * CpuFreqStrategy writes the governor.
     */
    public static boolean isScalingFileRooted(Context context, boolean isSamSung) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        String[] filesArr;
        if (isSamSung) {
            filesArr = new String[] {"scaling_max_freq", "scaling_min_freq", "scaling_governor"};
        } else {
            filesArr = new String[] {"scaling_max_freq", "scaling_min_freq"};
        }
        return checkFilesRooted(context, filesArr);
    }

    public static boolean setScalingGovernor(Context context, String mode) {
        if (TextUtils.isEmpty(mode)) {
            throw new IllegalArgumentException();
        }
        StringBuilder sb = new StringBuilder();
        // Produces "echo <mode> > <path>\n\n". The return value is whatever
        // ShellUtils.runAsRootForResult reports.
        sb.append(String.format("echo %s > %s\n", mode, "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor")).append("\n");
        return ShellUtils.runAsRootForResult(context, null, sb.toString());
    }

    public static void setFrequency(Context context, String platform, int maxIndex, int minIndex) {
        PowerLog.logDebug("CpuFM", "setFrequency    maxIndex = " + maxIndex + " minIndex = " + minIndex);
        // Negative indices are rejected before any command is built. An empty command writes
        // nothing: an empty platform, no mtk limit file, or an unreadable scaling_max_freq all
        // give one.
        if (context == null || maxIndex < 0 || minIndex < 0) {
            throw new IllegalArgumentException();
        }
        final String command = getWriteFreqCommand(platform, maxIndex, minIndex);
        PowerLog.logDebug("CpuFM", "setFrequency    command = " + command);
        if (!TextUtils.isEmpty(command)) {
            ShellUtils.runAsRoot(context, "", command);
        }
    }

    public static boolean setScalingFileRoot(Context context, boolean isSamsunPlatform) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        final String[] filePaths;
        if (isSamsunPlatform) {
            filePaths = new String[] {"/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq",
                    "/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq",
                    "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor"};
        } else {
            filePaths = new String[] {"/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq",
                    "/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq"};
        }
        return chownFilesToRoot(context, filePaths);
    }

    private static String getWriteFreqCommand(String platform, int maxIndex, int minIndex) {
        if (TextUtils.isEmpty(platform)) {
            return "";
        } else if (!TextUtils.isEmpty(platform) && platform.contains("mtk")) {
            return getMtkWriteFreqCommand(maxIndex);
        } else {
            if (freqTable == null || freqTable.isEmpty()) {
                freqTable = CpuFreqTable.readFrequencyTable();
            }
            // Indices are turned into frequency strings through the table; empty strings make
            // getStandardWriteFreqCommand throw.
            return getStandardWriteFreqCommand(freqTable.getFrequency(maxIndex),freqTable.getFrequency(minIndex));
        }
    }

    private static String getMtkWriteFreqCommand(int levelFreq) {
        // Prefers cpufreq_limited_freq, falls back to cpufreq_freq_test, and returns "" when
        // neither exists.
        if (new File(ComUtils.identityPath("/sys/power/cpufreq_limited_freq")).exists()) {
            return String.format("echo %s > %s\n", levelFreq, "/sys/power/cpufreq_limited_freq") + "\n";
        } else if (new File(ComUtils.identityPath("/sys/power/cpufreq_freq_test")).exists()) {
            return String.format("echo %s > %s\n", levelFreq, "/sys/power/cpufreq_freq_test") + "\n";
        } else {
            return "";
        }
    }

    private static String getStandardWriteFreqCommand(String maxValue, String minValue) {
        if (TextUtils.isEmpty(maxValue) || TextUtils.isEmpty(minValue)) {
            throw new IllegalArgumentException();
        }
        final String curScalingFreq = getScalingMaxFreq();
        PowerLog.logDebug("CpuFM", "getStandardWriteFreqCommand   curScalingFreq = " + curScalingFreq);
        if (TextUtils.isEmpty(curScalingFreq)) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        // The write order keeps min at or below max after each echo. Example: current max 1500000,
        // new max 1000000 and new min 800000 gives the min written first, then the max. When
        // raising, max goes first so a higher min fits. A non-numeric reading throws
        // NumberFormatException.
        if (Integer.valueOf(curScalingFreq).intValue() > Integer.valueOf(maxValue).intValue()) {
            builder.append(String.format("echo %s > %s\n", minValue, "/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq")).append("\n");
            builder.append(String.format("echo %s > %s\n", maxValue, "/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq")).append("\n");
        } else {
            builder.append(String.format("echo %s > %s\n", maxValue, "/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq")).append("\n");
            builder.append(String.format("echo %s > %s\n", minValue, "/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq")).append("\n");
        }
        return builder.toString();
    }

    // Lists the cpufreq directory and checks that each given file is owned by root and writable.
    private static boolean checkFilesRooted(Context context, String[] filePaths) {
        String result = null;
        if (filePaths == null || context == null) {
            throw new IllegalArgumentException();
        }
        BufferedReader reader = null;
        Process process = null;
        try {
            // Parses `ls -l` output line by line; each line containing one of the requested names
            // adds to i.
            process = Runtime.getRuntime().exec("/system/bin/ls -l /sys/devices/system/cpu/cpu0/cpufreq/");
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            int i = 0;
            int count = filePaths.length;
            // Returns true once i reaches count, false on the first matching line that fails
            // isRootWritable. When output ends, it returns true only if enough matches were seen.
            while (true) {
                result = reader.readLine();
                if (result != null) {
                    for (String filePath : filePaths) {
                        if (count == i) {
                            return true;
                        }
                        if (result.contains(filePath)) {
                            i += 1;
                            if (!isRootWritable(result, filePath)) {
                                return false;
                            }
                        }
                    }
                } else if (i < count) {
                    return false;
                } else {
                    return true;
                }
            }
        } catch (IOException e) {
            PowerLog.logError("CpuFM", e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    PowerLog.logException(e.toString());
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        return false;
    }

    private static boolean isRootWritable(String resultLine, String filePath) {
        if (TextUtils.isEmpty(resultLine) || TextUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException();
        }

        // The owner test is "root" anywhere in the line, and the write test looks for "w" from
        // index 2 on. In "-rw-rw-r-- root root ... scaling_max_freq", both hold, with 'w' at index
        // 2.
        boolean isRoot = resultLine.contains("root");
        boolean fileWritable = resultLine.indexOf("w", 2) > -1;

        return isRoot && fileWritable;
    }

    private static String getCoreCurFreq(int coreOrder) {
        BufferedReader result = null;
        try {
            String corePath = "/sys/devices/system/cpu/cpu0";
            if (coreOrder != 0) {
                // The single "0" in the path is replaced by the core number, so core 3 becomes
                // /sys/devices/system/cpu/cpu3. A missing directory gives "", a missing or empty
                // freq file gives "0", and an exception gives "".
                corePath = corePath.replace("0", String.valueOf(coreOrder));
            }
            File cpuDir = new File(corePath);
            if (!cpuDir.exists()) {
                return "";
            }
            String sysCpuFreqFilePath = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq";
            if (coreOrder != 0) {
                sysCpuFreqFilePath = sysCpuFreqFilePath.replace("0", String.valueOf(coreOrder));
            }
            File sysCpuFreqFile = new File(sysCpuFreqFilePath);
            if (!sysCpuFreqFile.exists()) {
                return "0";
            } else {
                result = new BufferedReader(new FileReader(sysCpuFreqFilePath));
                String cpuFreq = result.readLine();
                if (TextUtils.isEmpty(cpuFreq)) {
                    return "0";
                }
                return cpuFreq.trim();
            }
        } catch (Exception e) {
            PowerLog.logErrorWithThrowable("CpuFM", e.getMessage(), e);
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (IOException e) {
                    PowerLog.logException(e.toString());
                }
            }
        }
        return "";
    }

    /**
     * Reads stdout in 24-byte chunks and appends each decoded chunk. The result is trimmed, and an
     * IOException gives "".
     */
    private static String execCommand(String[] cmds) {
        if (cmds == null) {
            throw new IllegalArgumentException();
        }
        String result = "";
        InputStream inStream = null;
        Process process = null;
        try {
            ProcessBuilder processBuilder = new ProcessBuilder(cmds);
            process = processBuilder.start();
            inStream = process.getInputStream();
            int byt = -1;
            byte[] buffer = new byte[24];
            while ((byt = inStream.read(buffer)) != -1) {
                result = result + new String(buffer, 0, byt);
            }
            if (TextUtils.isEmpty(result)) {
                return "";
            }
            return result.trim();
        } catch (IOException ioe) {
            PowerLog.logError("CpuFM", ioe.getMessage());
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException ioe) {
                    PowerLog.logException(ioe.toString());
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        return "";
    }

    private static boolean chownFilesToRoot(Context context, String[] filePaths) {
        if (context == null || filePaths == null || filePaths.length <= 0) {
            throw new IllegalArgumentException();
        }
        StringBuilder builder = new StringBuilder();
        for (String path : filePaths) {
            // Each path gets chown root.root and chmod 664, which grants owner write as
            // isRootWritable expects. All lines run as one root script, and its result is
            // returned.
            builder.append("chown root.root ").append(path).append(" \n");
            builder.append("chmod 664 ").append(path).append(" \n");
        }
        return ShellUtils.runAsRootForResult(context, null, builder.toString());
    }
}
