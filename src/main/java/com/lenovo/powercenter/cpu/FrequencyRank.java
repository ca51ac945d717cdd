/*
 * Turns the frequencies listed in cpu0's time_in_state file into a map from index to frequency
 * string, highest first. It derives five named rank indices from the map size. create() reads and
 * sorts the file; when DeviceConsumptions.getSuperRate() is 0, a "0" entry takes index 0 and every
 * frequency shifts up by one. CpuFMTools caches the result and turns an index back into a
 * frequency with getFrequencyValue.
 */
package com.lenovo.powercenter.cpu;

import android.text.TextUtils;

import com.lenovo.powercenter.support.DeviceConsumptions;
import com.lenovo.powercenter.utils.PowerLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class FrequencyRank {
    /**
     * Divisor base for the rank formulas: higher is size/5, medium is size/2 and lower is
     * size*3/4.
     */
    private static final int RANK_SIZE = 5;
    public static final int HIGHER_INDEX = 2;
    public static final int MAX_INDEX = 1;
    public static final int LOWER_INDEX = 4;
    public static final int MEDIUM_INDEX = 3;
    public static final int MIN_INDEX = 5;

    private Map<Integer, String> mRankMap = null;
    /**
     * Number of entries in the map, counting the "0" entry when present; every rank index and the
     * range check derive from it.
     */
    private int mRankSize = 0;

    private FrequencyRank(int mRankSize) {
        this.mRankSize = mRankSize;
        mRankMap = new HashMap<Integer, String>(this.mRankSize);
    }

    /**
     * Returns null when the stats file is missing, and an empty rank when no line parses. For
     * example, frequencies 300000, 600000 and 450000 with super rate 0 give {0:"0", 1:"600000",
     * 2:"450000", 3:"300000"} and size 4.
     */
    public static FrequencyRank create() {
        FrequencyRank fr = null;
        File freqFile = new File(CpuFMTools.CPU_TIME_IN_STATE_FILE);
        if (!freqFile.exists()) {
            return fr;
        }
        List<String> freqs = parseFreqListFile();
        final int SIZE = freqs.size();
        if (SIZE <= 0) {
            fr = new FrequencyRank(0);
        } else {
            decreaseSort(freqs);
            int size = 0;
            int index = 0;
            if (DeviceConsumptions.getSuperRate() == 0) { // reserve index 0 for a "0" entry
                size = SIZE + 1;
                fr = new FrequencyRank(size);
                fr.add(index, "0");
                index++;
            } else {
                size = SIZE;
                fr = new FrequencyRank(size);
            }
            for (String freq : freqs) {
                fr.add(index, freq);
                index++;
            }
        }
        return fr;
    }

    public String getFrequencyValue(int index) {
        if (mRankMap == null) {
            return "";
        }
        // Valid indices run from 0 to size-1, so an empty rank accepts none.
        if (index < 0 || index >= mRankSize) {
            throw new IllegalArgumentException();
        }
        return mRankMap.get(index);
    }

    /**
     * rank must be one of the five constants. For example, with size 10 (a "0" entry plus nine
     * frequencies), MAX gives 1, HIGHER 2, MEDIUM 5, LOWER 7 and MIN 9.
     */
    public int getRankFreqIndex(int rank) {
        switch (rank) {
        case MAX_INDEX:
            return getMaxFreqIndex();
        case HIGHER_INDEX:
            return getHigherFreqIndex();
        case MEDIUM_INDEX:
            return getMediumFreqIndex();
        case LOWER_INDEX:
            return getLowerFreqIndex();
        case MIN_INDEX:
            return getMinFreqIndex();
        default:
            throw new IllegalArgumentException();
        }
    }

    Map<Integer, String> getMap() {
        return mRankMap;
    }

    public boolean isEmpty() {
        return mRankMap == null || mRankMap.size() == 0;
    }

    /**
     * Each line has the form "frequency time", and the text before the first space is kept.
     * Reading stops at the first empty line or line without a space, and an IOException keeps
     * whatever was read so far.
     */
    private static List<String> parseFreqListFile() {
        List<String> freqs = null;
        File file = new File(CpuFMTools.CPU_TIME_IN_STATE_FILE);
        if (!file.exists()) {
            freqs = new ArrayList<String>(0);
            return freqs;
        }
        freqs = new ArrayList<String>();
        BufferedReader bufferReader = null;
        try {
            bufferReader = new BufferedReader(new FileReader(file));
            String freq = "";
            while (true) {
                freq = bufferReader.readLine();
                if (TextUtils.isEmpty(freq) || freq.indexOf(32) < 0) {
                    break;
                }
                freq = freq.substring(0, freq.indexOf(32)).trim();
                freqs.add(freq);
            }
        } catch (IOException ex) {
            PowerLog.e("FR", ex.getMessage());
        } finally {
            if (bufferReader != null) {
                try {
                    bufferReader.close();
                } catch (IOException e) {
                }
            }
        }
        return freqs;
    }

    /**
     * In-place insertion sort into descending numeric order, shifting entries by remove and add;
     * for example, ["300","600","450"] becomes ["600","450","300"]. A non-numeric entry throws
     * NumberFormatException.
     */
    private static void decreaseSort(List<String> freqs) {
        for (int i = 1; i < freqs.size(); i++) {
            String temp = freqs.get(i);
            int j = i - 1;
            while (j >= 0 && Integer.valueOf(freqs.get(j)) < Integer.valueOf(temp)) {
                freqs.remove(j + 1);
                freqs.add(j + 1, freqs.get(j));
                j--;
            }
            freqs.remove(j + 1);
            freqs.add(j + 1, temp);
        }
    }

    private void add(int index, String freq) {
        if (TextUtils.isEmpty(freq) || index < 0) {
            throw new IllegalArgumentException();
        }
        this.mRankMap.put(index, freq);
        PowerLog.d("FR", "add    index = " + index + " frequency = " + freq);
    }

    /*
     * function ：get higher frequency rank's index
     * argument ：null
     * return ：the index of higher frequency rank
     */
    private int getHigherFreqIndex() {
        // Integer division, so fewer than five entries give index 0, which holds "0" when that
        // entry is present.
        return mRankSize / RANK_SIZE;
    }

    /*
     * function ：get highest frequency rank's index
     * argument ：null
     * return ：the index of highest frequency rank
     */
    private int getMaxFreqIndex() {
        String firstValue = mRankMap.get(Integer.valueOf(0));
        return "0".equals(firstValue) ? 1 : 0; // skip the "0" entry at index 0
    }

    /*
     * function ：get medium frequency rank's index
     * argument ：null
     * return ：the index of medium frequency rank
     */
    private int getMediumFreqIndex() {
        return mRankSize / (RANK_SIZE - 3);
    }

    /*
     * function：get lower frequency rank's index
     * argument：null
     * return ：the index of lower frequency rank
     */
    private int getLowerFreqIndex() {
        // Integer arithmetic: size 10 gives 30/4 = 7.
        return mRankSize * (RANK_SIZE - 2) / (RANK_SIZE - 1);
    }

    /*
     * function ：get min frequency rank's index
     * argument ：null
     * return ：the index of min frequency rank
     */
    private int getMinFreqIndex() {
        // The last, lowest frequency; an empty rank yields -1, which getFrequencyValue rejects.
        return mRankSize - 1;
    }

}
