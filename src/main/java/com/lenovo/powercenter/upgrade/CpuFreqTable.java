/*
 * Builds a table of the frequencies cpu0 can run at, ordered from fastest to slowest. The values
 * come from the first token of each line of the cpufreq time_in_state stats file.
 * readFrequencyTable reads that list, sorts it in descending order and stores it in a map keyed by
 * index, first putting a "0" entry at index 0 when the super rate is 0. Callers map a level from 1
 * to 5 to an index with getIndexByLevel, then fetch the frequency string with getFrequency.
 */
package com.lenovo.powercenter.upgrade;

import android.text.TextUtils;

import com.lenovo.powercenter.settings.ComUtils;
import com.lenovo.powercenter.settings.DeviceConsumptions;
import com.lenovo.powercenter.util.PowerLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manager all the available frequencies of the current CPU.
 *
 */
class CpuFreqTable {
    /**
     * Keys run from 0 to frequencyCount - 1 with no gaps, and each value is a frequency string.
     */
    private Map<Integer, String> frequencies;
    private int frequencyCount;
    
    /**
     * Read all the CPU frequencies supported.
     *
     * @return All the available frequencies in a table.
     */
    public static CpuFreqTable readFrequencyTable() {
        // A missing stats file yields null, while a file with no usable lines yields an empty
        // table, so callers must handle both cases.
        File f = new File(ComUtils.identityPath("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state"));
        if (!f.exists()) {
            return null;
        }
        CpuFreqTable table = null;
        List<String> listFreqs = readFrequencyList();
        int count = listFreqs.size();
        
        if (count <= 0) {
        	table = new CpuFreqTable(0);
        } else {
        	sortDescending(listFreqs);
        	int offset = 0;
            // When the super rate is 0, a "0" frequency takes index 0 and the real frequencies
            // shift up by one. For example, reading 300000, 1200000 and 600000 gives 0:"0",
            // 1:"1200000", 2:"600000" and 3:"300000", with a count of 4.
            if (DeviceConsumptions.getSuperRate() == 0) {
            	table = new CpuFreqTable(count + 1);
            	table.putFrequency(0, "0");
            	offset = 1;
            } else {
            	table = new CpuFreqTable(count);
            }
        	
        	for (String frequency : listFreqs) {
        		table.putFrequency(offset++, frequency);
        	}
        }
    	return table;
    }
    
    /**
     * Sorts in place by insertion, comparing the values as integers so that "1200000" ranks above
     * "600000". A token that is not an integer throws NumberFormatException. Each shift removes a
     * slot and re-adds the neighbour, so the list size never changes.
     */
    private static void sortDescending(List<String> listFreqs) {
    	for(int i = 1 ; i < listFreqs.size() ; i++){  
    		String temp = listFreqs.get(i);  
    		int j = i-1;  
    		for(;j>=0 && (Integer.valueOf(listFreqs.get(j)).intValue() < Integer.valueOf(temp).intValue());j--){
    			listFreqs.remove(j + 1);
    			listFreqs.add(j + 1, listFreqs.get(j));  
    		}
    			listFreqs.remove(j + 1);
    			listFreqs.add(j + 1 , temp);  
    	} 
    }

    private static List<String> readFrequencyList() {
        File f = new File(ComUtils.identityPath("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state"));
        if (!f.exists()) {
            return new ArrayList<String>(0);
        }
        List<String> listFreqs = new ArrayList<String>();
        BufferedReader reader = null;
        
        try {
            reader = new BufferedReader(new FileReader(f));
            String line = null;
            
            while ((line = reader.readLine()) != null) {
                // Reading stops at the first empty line or the first line without a space, and any
                // lines after it are ignored.
                if (TextUtils.isEmpty(line) || line.indexOf(' ') < 0) {
                    break;
                }
                line = line.substring(0, line.indexOf(' ')).trim();
                listFreqs.add(line);
            }
        } catch (IOException e) {
            PowerLog.logError("FR", e.getMessage());
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                PowerLog.logException(e.toString());
            }
        }
        return listFreqs;
    }
    
    private CpuFreqTable(int totalFreqsSize) {
        frequencyCount = totalFreqsSize;
        this.frequencies = new HashMap<Integer, String>(frequencyCount);
    }

    public String getFrequency(int levelIndex) {
        if (frequencies == null) {
            return "";
        }
        // Bounds are checked against frequencyCount, so on an empty table every index throws.
        if (levelIndex < 0 || levelIndex >= frequencyCount) {
            throw new IllegalArgumentException();
        }
        return frequencies.get(levelIndex);
    }

    /**
     * Level 1 skips the "0" entry if there is one, levels 2 and 4 take count/5 and count/3, level
     * 3 takes the middle entry and level 5 the last, slowest entry. With a count of 4, levels 1 to
     * 5 give 1, 0, 2, 1 and 3. Any other level throws.
     */
    public int getIndexByLevel(int level) {
        int index = 0;
        
        switch (level) {
            case 1:
                index = getZeroOffset();
                break;
            case 2:
                index = getIndexAt20Percent();
                break;
            case 3:
                index = getMidIndex();
                break;
            case 4:
                index = getIndexAt33Percent();
                break;
            case 5:
                index = getMaxIndex();
                break;
            default:
                throw new IllegalArgumentException();
        }
        return index;
    }

    public boolean isEmpty() {
        return frequencies == null || frequencies.size() == 0;
    }

    private void putFrequency(int level, String frequency) {
        if (TextUtils.isEmpty(frequency) || level < 0) {
            throw new IllegalArgumentException();
        }
        frequencies.put(level, frequency);
        PowerLog.logDebug("FR", "add    index = " + level + " frequency = " + frequency);
    }

    private int getIndexAt20Percent() {
    	int temp = frequencyCount / 5;
        return temp;
    }

    private int getIndexAt33Percent() {
    	int temp = frequencyCount / 3;
        return temp;
    }

    private int getZeroOffset() {
        // Index 0 holds "0" only when readFrequencyTable added the zero entry. On an empty table
        // get(0) is null, so this returns 0.
        return "0".equals(frequencies.get(0)) ? 1 : 0;
    }

    private int getMidIndex() {
        return frequencyCount / 2;
    }

    private int getMaxIndex() {
        return frequencyCount - 1;
    }
}
