/*
 * Reads cpufreq data from sysfs for cpu0, and for cpu1 to cpu7 by swapping the core digit in the
 * path. It drives power saving by building shell scripts of "echo value > file" lines, which
 * ShellUtils runs. Reads go through processSysCommand (cat) or direct file reads. Writes target an
 * MTK limit file when the platform name contains "mtk", and otherwise scaling_max_freq and
 * scaling_min_freq. The indices that setFrequency takes refer to the map FrequencyRank builds,
 * which the get*FreqIndex methods and getCpuFreqList expose; the platform name, the cpuinfo limits
 * and the rank are cached in static fields, and an empty result is not kept, so a failed read is
 * retried on the next call.
 */
package com.lenovo.powercenter.cpu;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.powercenter.util2.ShellUtils;
import com.lenovo.powercenter.utils.PowerLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class CpuFMTools {

    /**
     * Package-visible so that FrequencyRank can read the list of available frequencies from the
     * same path.
     */
    static final String CPU_TIME_IN_STATE_FILE = "/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state";
    private static final String CPU_FREQ_GOVERNOR_FILE = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor";
    private static final String CPU_SCALING_MAX_FREQ_FILE = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq";
    private static final String CPU_SCALING_MIN_FREQ_FILE = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq";
    private static final String CPU_SCALING_CUR_FREQ_FILE = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq";
    private static final String CPU_INFO_MIN_FREQ_FILE = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq";
    private static final String CPU_INFO_MAX_FREQ_FILE = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
    private static final String MTK_CPU_FREQ_LIMITED_FILE = "/sys/power/cpufreq_limited_freq";
    private static final String MTK_CPU_FREQ_TEST_FILE = "/sys/power/cpufreq_freq_test";
    /**
     * Used by isScalingFilesRooted to list the owner and mode of each cpufreq file; the output
     * lines are matched by file name.
     */
    private static final String CPU_FILE_UTILITES_FOLDER_COMMAND = "/system/bin/ls -l /sys/devices/system/cpu/cpu0/cpufreq/";
    private static final String CPU_SCALING_DIRVER_FILE = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_driver";
    private static final String CPU_CPU0_FOLDER_FILE = "/sys/devices/system/cpu/cpu0";
    /**
     * The first %s is the value and the second is the target path; the trailing newline ends the
     * shell command.
     */
    private static final String COMMAND_ECHO = "echo %s > %s\n";

    /**
     * Cores are probed as cpu0 to cpu7, and getCurFreq rejects any higher core number.
     */
    private static final int CPU_MAX_CORE = 8;
    /**
     * Only the read chunk size; longer command output is joined across several reads.
     */
    private static final int MAX_SYS_COMMAND_BUF_LEN = 24;

    private static final int ZERO = 0;

    /**
     * Cached cpuinfo limits and scaling driver name; an empty string means not read yet or the
     * read failed.
     */
    private static String mMaxFrequency = "";
    private static String mMinFrequency = "";
    private static String mPlatformType = "";

    /**
     * Built lazily by the first method that needs it, and rebuilt while it is null or empty, for
     * example when the stats file was missing.
     */
    private static FrequencyRank mFrequencyRank = null;

    /**
     * Builds one script that sets owner root.root and mode 664 (read and write for owner and
     * group, read for others) on each path, and returns ShellUtils.execCommand's result. Throws on
     * a null context or a null or empty path array.
     */
    private static boolean setScalingFileRoot(Context context, String[] filePaths) {
        if (context == null || filePaths == null || filePaths.length <= ZERO) {
            throw new IllegalArgumentException();
        }
        StringBuilder commandSB = new StringBuilder();
        for (String CPU_SCALING_FILE : filePaths) {
            commandSB.append("chown root.root ").append(CPU_SCALING_FILE).append(" \n");
            commandSB.append("chmod 664 ").append(CPU_SCALING_FILE).append(" \n");
        }
        return ShellUtils.execCommand(context, null, commandSB.toString());
    }

    /**
     * Writes the rank index itself, not a frequency, and prefers cpufreq_limited_freq over
     * cpufreq_freq_test; when neither file exists it returns an empty string and setFrequency runs
     * nothing.
     */
    private static String getMTKWriteFreqCommand(int index) {
        StringBuilder command = new StringBuilder();
        if (new File(MTK_CPU_FREQ_LIMITED_FILE).exists()) {
            command.append(String.format(COMMAND_ECHO, index, MTK_CPU_FREQ_LIMITED_FILE)).append("\n");
        } else if (new File(MTK_CPU_FREQ_TEST_FILE).exists()) {
            command.append(String.format(COMMAND_ECHO, index, MTK_CPU_FREQ_TEST_FILE)).append("\n");
        }
        return command.toString();
    }

    /**
     * Orders the writes so min stays at or below max at each step, given minFreq is at most
     * maxFreq. When lowering, e.g. current max 1500000 and target max 1000000 with min 300000, min
     * is written first so the new max never falls below the old min; when raising, max goes first
     * so the new min never exceeds the old max. Returns "" when the current scaling max cannot be
     * read, and non-numeric values make Integer.valueOf throw NumberFormatException.
     */
    private static String getStandardWriteFreqCommand(String maxFreq, String minFreq) {
        if (TextUtils.isEmpty(maxFreq) || TextUtils.isEmpty(minFreq)) {
            throw new IllegalArgumentException();
        }
        StringBuilder command = new StringBuilder();
        String curScalingFreq = getStandardScalingMaxFreq();
        PowerLog.d("CpuFM", "getStandardWriteFreqCommand   curScalingFreq = " + curScalingFreq);
        if (TextUtils.isEmpty(curScalingFreq)) {
            return "";
        }
        if (Integer.valueOf(curScalingFreq) > Integer.valueOf(maxFreq)) { // if current frequency larger than the standard one of max power saving
            command.append(String.format(COMMAND_ECHO, minFreq, CPU_SCALING_MIN_FREQ_FILE)).append("\n");
            command.append(String.format(COMMAND_ECHO, maxFreq, CPU_SCALING_MAX_FREQ_FILE)).append("\n");
        } else {
            command.append(String.format(COMMAND_ECHO, maxFreq, CPU_SCALING_MAX_FREQ_FILE)).append("\n");
            command.append(String.format(COMMAND_ECHO, minFreq, CPU_SCALING_MIN_FREQ_FILE)).append("\n");
        }
        return command.toString();
    }

    /**
     * Only maxIndex is used on MTK platforms. On the standard path both indices are looked up in
     * FrequencyRank and must lie in 0 to size-1, or getFrequencyValue throws.
     */
    private static String getFreqCommand(String category, int maxIndex, int minIndex) {
        String command = "";
        if (TextUtils.isEmpty(category)) {
            command = "";
        } else if (!TextUtils.isEmpty(category) && category.indexOf("mtk") >= 0) {
            command = getMTKWriteFreqCommand(maxIndex);
        } else {
            // The rank is rebuilt when missing or empty; create() returns null when the
            // time_in_state file does not exist, and then no command is produced.
            if (mFrequencyRank == null || mFrequencyRank.isEmpty()) {
                mFrequencyRank = FrequencyRank.create();
            }
            if (mFrequencyRank == null) {
                return "";
            }
            command = getStandardWriteFreqCommand(mFrequencyRank.getFrequencyValue(maxIndex), mFrequencyRank.getFrequencyValue(minIndex));
        }
        return command;
    }

    /**
     * Lists the cpufreq folder with ls -l and counts the lines that contain each wanted file name.
     * It returns false as soon as a matched line fails the owner and write test, false when fewer
     * names matched than were requested, and false on an IOException. The reader and process are
     * released in finally on every path.
     */
    private static boolean isScalingFilesRooted(Context context, String[] scalingFiles) {
        boolean isRooted = true;
        BufferedReader br = null;
        Process proc = null;
        try {
            if (scalingFiles == null || context == null) {
                throw new IllegalArgumentException();
            }
            Runtime runtime = Runtime.getRuntime();
            proc = runtime.exec(CPU_FILE_UTILITES_FOLDER_COMMAND);
            br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String line = "";
            int index = ZERO;
            while ((line = br.readLine()) != null) {
                int FILE_COUNT = scalingFiles.length;
                for (String SCALING_FILE : scalingFiles) {
                    // The count check comes before the match, so once every name has matched, the
                    // next pass returns true without reading further lines.
                    if (FILE_COUNT == index) {
                        return true;
                    }
                    if (line.indexOf(SCALING_FILE) >= 0) {
                        index++;
                        if (!parseFilePropertyIsRooted(line, SCALING_FILE)) {
                            isRooted = false;
                            return isRooted;
                        }
                    }
                }
            }
            if (index < scalingFiles.length) {
                isRooted = false;
            }
        } catch (IOException ex) {
            PowerLog.e("CpuFM", ex.getMessage());
            isRooted = false;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
            if (proc != null) {
                proc.destroy();
            }
        }
        return isRooted;
    }

    /**
     * Text test on a single ls -l line: it needs "root" anywhere and a 'w' at index 2 or later,
     * which covers the owner write slot of a mode such as "-rw-rw-r--". filePath is only validated
     * and plays no part in the test.
     */
    private static boolean parseFilePropertyIsRooted(String property, String filePath) {
        if (TextUtils.isEmpty(property) || TextUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException();
        }
        return property.indexOf("root") > -1 && property.indexOf("w", 2) > -1;
    }

    /*
     * function ：get value of current frequency
     * argument ：int core
     * return   ：the value of current frequency
     */
    private static String parseStandardCurFreq(int core) {
        BufferedReader bufferReader = null;
        FileReader fileReader = null;
        String result = "";
        try {
            String coreFilePath;
            // An empty string means the core folder does not exist or the read failed, while "0"
            // means the core exists but gives no current frequency; getCpuCoreNum and
            // getCpuCoreStatus rely on this difference. For core 3, replacing the single "0" in
            // the path gives cpu3.
            if (core == 0) {
                coreFilePath = CPU_CPU0_FOLDER_FILE;
            } else {
                coreFilePath = CPU_CPU0_FOLDER_FILE.replace("0", String.valueOf(core));
            }
            File coreFile = new File(coreFilePath);
            if (!coreFile.exists()) {
                return "";
            }
            File freqFile;
            if (core == 0) {
                freqFile = new File(CPU_SCALING_CUR_FREQ_FILE);
            } else {
                freqFile = new File(CPU_SCALING_CUR_FREQ_FILE.replace("0", String.valueOf(core)));
            }
            if (!freqFile.exists()) {
                return "0";
            }
            fileReader = new FileReader(freqFile);
            bufferReader = new BufferedReader(fileReader);
            String curFreq = bufferReader.readLine();
            if (TextUtils.isEmpty(curFreq)) {
                return "0";
            }
            curFreq = curFreq.trim();
            return curFreq;
        } catch (Exception ex) {
            PowerLog.e("CpuFM", ex.getMessage(), ex);
            result = "";
        } finally {
            if (bufferReader != null) {
                try {
                    bufferReader.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * Runs the command without a shell and reads only standard output, in 24-byte chunks joined
     * into one string, then returns it trimmed. Returns "" when there is no output or on an
     * IOException, and the process is destroyed in finally.
     */
    private static String processSysCommand(String[] command) {
        if (command == null) {
            throw new IllegalArgumentException();
        }
        String result = "";
        InputStream is = null;
        Process process = null;
        try {
            ProcessBuilder cmd = new ProcessBuilder(command);
            process = cmd.start();
            is = process.getInputStream();
            byte[] re = new byte[MAX_SYS_COMMAND_BUF_LEN];
            int len;
            while ((len = is.read(re)) != -1) {
                result = result + new String(re, 0, len);
            }
            if (TextUtils.isEmpty(result)) {
                return "";
            }
            result = result.trim();
            return result;
        } catch (IOException ex) {
            PowerLog.e("CpuFM", ex.getMessage());
            return "";
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * to check the platform is supported.
     * 
     * @param currentProcessType
     *            Current processor type.
     * @return True if the platform are supported.
     */
    public static boolean isPlatformSupported(String currentProcessType) {
        // Substring match, so any processor type containing "msm" counts as supported.
        return !TextUtils.isEmpty(currentProcessType) && currentProcessType.indexOf("msm") > -1;
    }

    /**
     * to check the platform is exynos.
     * 
     * @param currentProcessType
     *            Current processor type.
     * @return True if current platform is exynos.
     */
    public static boolean isSamsungPlatform(String currentProcessType) {
        // Substring match on "exynos".
        return !TextUtils.isEmpty(currentProcessType) && currentProcessType.indexOf("exynos") > -1;
    }

    /**
     * to check the max power saving and the min power saving have permission.
     *
     * @param context
     *            Context.
     * @param isSamsung
     *            The current platform is samsung.
     * @return True if the max power saving and min power saving files have been
     *         rooted.
     */
    public static boolean isScalingFilesRooted(Context context, boolean isSamsung) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        // Bare file names are used because they are matched against ls -l output lines, not
        // opened; on exynos the governor file must be writable too.
        String[] samsungScalingFile = new String[] { "scaling_max_freq", "scaling_min_freq", "scaling_governor" };
        String[] normalScalingFile = new String[] { "scaling_max_freq", "scaling_min_freq" };
        String[] scalingFiles = null;
        if (isSamsung) {
            scalingFiles = samsungScalingFile;
        } else {
            scalingFiles = normalScalingFile;
        }
        return isScalingFilesRooted(context, scalingFiles);
    }

    /**
     * to set Permission to the max power saving and the min power saving.
     *
     * @param context
     *            Context.
     * @param isExynos
     *            True if current platform is exynos.
     * @return True if the permission commands succeeded.
     */
    public static boolean setScalingFileRoot(Context context, boolean isExynos) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        // Full paths are used here, unlike in the public isScalingFilesRooted, because they go
        // straight into chown and chmod.
        String[] samsungScalingFile = new String[] { CPU_SCALING_MAX_FREQ_FILE, CPU_SCALING_MIN_FREQ_FILE, CPU_FREQ_GOVERNOR_FILE };
        String[] normalScalingFile = new String[] { CPU_SCALING_MAX_FREQ_FILE, CPU_SCALING_MIN_FREQ_FILE };
        String[] scalingFiles = null;
        if (isExynos) {
            scalingFiles = samsungScalingFile;
        } else {
            scalingFiles = normalScalingFile;
        }
        return setScalingFileRoot(context, scalingFiles);
    }

    /**
     * @return The current scaling governor.
     */
    public static String getCurFreqGovernor(Context context) {
        // context is not used; the result is cat's output for cpu0's scaling_governor, or "" on
        // failure.
        return processSysCommand(new String[] { "/system/bin/cat", CPU_FREQ_GOVERNOR_FILE });
    }

    /**
     * function：get the platform type, read from the scaling driver,
     * the default value is empty string ""
     * argument：no
     * return ：the type of platform type
     */
    public static String getPlatformName() {
        if (TextUtils.isEmpty(mPlatformType)) {
            // Only a non-empty name is cached, so a failed read is retried on the next call.
            mPlatformType = processSysCommand(new String[] { "/system/bin/cat", CPU_SCALING_DIRVER_FILE });
        }
        return mPlatformType;
    }

    /**
     * 
     * *******************Power saving controller
     * start************************
     * 
     */

    /**
     * function ：get value of specified core
     * argument ：int core
     * return ：the current frequency value of specified core
     */
    public static String getCurFreq(int core) {
        // Only the upper bound is checked; the value goes straight to parseStandardCurFreq.
        if (core >= CPU_MAX_CORE) {
            throw new IllegalArgumentException("index from 0 to 7");
        }
        return parseStandardCurFreq(core);
    }

    /**
     * Counts the cores from cpu0 to cpu7 whose folder exists, including those reporting "0"; for
     * example, folders cpu0 to cpu3 give 4. Returns 1 when no core is found.
     */
    public static int getCpuCoreNum() {
        int coreNum = 0;
        String curFreq = "";
        for (int i = 0; i < CPU_MAX_CORE; i++) {
            curFreq = parseStandardCurFreq(i);
            if (!TextUtils.isEmpty(curFreq)) {
                coreNum++;
            }
        }
        return coreNum > ZERO ? coreNum : 1;
    }

    /**
     * Keys are 1-based: core i is stored under i+1, so cpu0's frequency goes under key 1. Absent
     * cores get no entry, and cores without a reading map to "0".
     */
    public static Map<Integer, String> getCpuCoreStatus() {
        Map<Integer, String> map = new HashMap<Integer, String>();
        String curFreq = "";
        for (int i = 0; i < CPU_MAX_CORE; i++) {
            curFreq = parseStandardCurFreq(i);
            if (!TextUtils.isEmpty(curFreq)) {
                if ("0".equals(curFreq)) {
                    map.put((i + 1), "0");
                } else {
                    map.put((i + 1), curFreq);
                }
            }
        }
        // When no core was found, key 1 is filled anyway, with "0" if cpu0 still reads empty, so
        // the returned map is never empty.
        if (map.size() <= ZERO) {
            curFreq = parseStandardCurFreq(0);
            if (TextUtils.isEmpty(curFreq)) {
                map.put(1, "0");
            } else {
                map.put(1, curFreq);
            }
        }
        return map;
    }

    /**
     * function ：set Frequency to core 0
     * argument ：Context context,int max_index, int min_index
     * ：int max_indexvalue of max power saving
     * ：int min_indexvalue of min power saving
     * return ：no
     */
    public static void setFrequency(Context context, int max_index, int min_index) {
        PowerLog.d("CpuFM", "setFrequency    maxIndex = " + max_index + " minIndex = " + min_index);
        // Only negative indices are rejected here; on non-MTK platforms an index beyond the rank
        // size surfaces as an IllegalArgumentException from FrequencyRank.getFrequencyValue. The
        // platform comes from the cached scaling driver name. An empty command, caused by an
        // unknown platform, a missing stats file or an unreadable scaling max, means nothing is
        // run.
        if (context == null || max_index < ZERO || min_index < ZERO) {
            throw new IllegalArgumentException();
        }
        String command = getFreqCommand(getPlatformName(), max_index, min_index);
        PowerLog.d("CpuFM", "setFrequency    command = " + command);
        if (!TextUtils.isEmpty(command)) {
            ShellUtils.executeCommand(context, "", command);
        }
    }

    /**
     * Same as the other overload, but the platform name comes from the caller instead of the
     * scaling driver.
     */
    public static void setFrequency(Context context, String platformName, int max_index, int min_index) {
        PowerLog.d("CpuFM", "setFrequency    maxIndex = " + max_index + " minIndex = " + min_index);
        if (context == null || max_index < ZERO || min_index < ZERO) {
            throw new IllegalArgumentException();
        }
        String command = getFreqCommand(platformName, max_index, min_index);
        PowerLog.d("CpuFM", "setFrequency    command = " + command);
        if (!TextUtils.isEmpty(command)) {
            ShellUtils.executeCommand(context, "", command);
        }
    }

    /**
     * 
     * *******************Power saving controller end************************
     * 
     */

    /**
     * function ：Get highest frequency shelf value, use in conjunction with
     * getCpuFreqList
     * argument ：no
     * return ：Highest frequency shelf value
     */
    public static int getMaxFreqIndex() {
        // Builds the rank on first use and returns 0 when the stats file is missing; otherwise the
        // result is 0, or 1 when index 0 holds the "0" entry.
        if (mFrequencyRank == null || mFrequencyRank.isEmpty()) {
            mFrequencyRank = FrequencyRank.create();
        }
        return mFrequencyRank == null ? 0 : mFrequencyRank.getRankFreqIndex(FrequencyRank.MAX_INDEX);
    }

    /**
     * function ：Get higher frequency shelf value, use in conjunction with
     * getCpuFreqList
     * argument ：no
     * return ：Higher frequency shelf value
     */
    public static int getHigherFreqIndex() {
        // Same lazy build; the index is size/5, for example 2 for a rank of size 10.
        if (mFrequencyRank == null || mFrequencyRank.isEmpty()) {
            mFrequencyRank = FrequencyRank.create();
        }
        return mFrequencyRank == null ? 0 : mFrequencyRank.getRankFreqIndex(FrequencyRank.HIGHER_INDEX);
    }

    /**
     * function ：Get medium frequency shelf value, use in conjunction with
     * getCpuFreqList
     * argument ：no
     * return ：Medium frequency shelf value
     */
    public static int getMediumFreqIndex() {
        // Same lazy build; the index is size/2, for example 5 for a rank of size 10.
        if (mFrequencyRank == null || mFrequencyRank.isEmpty()) {
            mFrequencyRank = FrequencyRank.create();
        }
        return mFrequencyRank == null ? 0 : mFrequencyRank.getRankFreqIndex(FrequencyRank.MEDIUM_INDEX);
    }

    /**
     * function ：Get lowest power saving frequency shelf value, use in
     * conjunction with getCpuFreqList
     * argument ：no
     * return ：Lowest frequency shelf value
     */
    public static int getMinFreqIndex() {
        // Same lazy build; the index is size-1, the lowest frequency.
        if (mFrequencyRank == null || mFrequencyRank.isEmpty()) {
            mFrequencyRank = FrequencyRank.create();
        }
        return mFrequencyRank == null ? 0 : mFrequencyRank.getRankFreqIndex(FrequencyRank.MIN_INDEX);
    }

    /**
     * cpuinfo_min_freq is the hardware limit and is read once; an empty read is not cached and is
     * retried.
     */
    public static String getStandardMinFreq() {
        if (!TextUtils.isEmpty(mMinFrequency)) {
            return mMinFrequency;
        } else {
            mMinFrequency = processSysCommand(new String[] { "/system/bin/cat", CPU_INFO_MIN_FREQ_FILE });
            return mMinFrequency;
        }
    }

    /**
     * Same caching as getStandardMinFreq, applied to cpuinfo_max_freq.
     */
    public static String getStandardMaxFreq() {
        if (!TextUtils.isEmpty(mMaxFrequency)) {
            return mMaxFrequency;
        } else {
            mMaxFrequency = processSysCommand(new String[] { "/system/bin/cat", CPU_INFO_MAX_FREQ_FILE });
            return mMaxFrequency;
        }
    }

    /**
     * Writes the governor name to cpu0's scaling_governor; mode must be non-empty, while context
     * is passed to ShellUtils without a check.
     */
    public static boolean setFreqMode(Context context, String mode) {
        if (TextUtils.isEmpty(mode)) {
            throw new IllegalArgumentException();
        }
        StringBuilder command = new StringBuilder();
        command.append(String.format(COMMAND_ECHO, mode, CPU_FREQ_GOVERNOR_FILE)).append("\n");
        return ShellUtils.execCommand(context, null, command.toString());
    }

    /**
     * Read on every call and never cached, so getStandardWriteFreqCommand sees the limit as it was
     * last written.
     */
    public static String getStandardScalingMaxFreq() {
        return processSysCommand(new String[] { "/system/bin/cat", CPU_SCALING_MAX_FREQ_FILE });
    }

    /**
     * Returns the rank's own map of index to frequency, highest first with an optional "0" at
     * index 0, so its keys match the indices setFrequency accepts; changing the map changes the
     * cached rank.
     */
    public static Map<Integer, String> getCpuFreqList() {
        if (mFrequencyRank == null || mFrequencyRank.isEmpty()) {
            mFrequencyRank = FrequencyRank.create();
        }
        // create() gives null where the cpufreq stats file is missing.
        return mFrequencyRank == null ? new HashMap<Integer, String>(0) : mFrequencyRank.getMap();
    }

}
