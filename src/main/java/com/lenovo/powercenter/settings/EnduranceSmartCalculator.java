/*
 * Learns how long each battery percent lasts while discharging, storing samples through
 * EnduranceDao in "endurance_table", and turns their average into an hours/minutes estimate for
 * the current level. Callers set the level with setLevel, which writes the static currentLevel
 * shared by all instances. They call startConsume when discharge begins, recordConsumeChange on
 * each level change, and stopConsume to reset. The static getSmartLifeTime also sets the static
 * smartWeight that BatteryLifeEstimator reads.
 */
package com.lenovo.powercenter.settings;

import android.content.ContentValues;
import android.content.Context;

import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.provider.EnduranceDao;

import java.util.List;

public class EnduranceSmartCalculator {
	
	public static int currentLevel;
	private boolean consuming = false;
	private int recordId = 1;
	private int startLevel;
	private int lastLevel;
	private final Context context;
	private long lastTimeSeconds;
	
	public static int smartWeight;
	
	/**
	 * Weight is 10 per 100 records, capped at 50: 300 records give 30, and 600 give 50. Sizes
	 * above 1000 give 0.
	 */
	private static int calculateSmartWeight(int recordSize){
        int smartWeight = 0;
        if(recordSize <= 1000){
            smartWeight = 100 * recordSize / 1000;
            if(smartWeight > 50){
                PowerLog.logIfEnabled("Charging standby Estimated ", "endurance smart weight bigger than 50,set to 50");
                smartWeight = 50;
            }
        }
        return smartWeight;
	}

	private static void logMessage(String msg) {
		PowerLog.writeDebugLog("EnduranceSmartCalculator", msg);
		PowerLog.logDebug("EnduranceSmartCalculator", msg);
	}

	/**
	 * Returns {0,0} for a null context, a null list, or 100 records or fewer. Otherwise it
	 * multiplies the truncated mean seconds per record by currentLevel: 400 records averaging 540
	 * s at level 50 give 27000 s, which is 7 h 30 min.
	 */
	public static int[] getSmartLifeTime(Context context) {
		if(context == null){
			return new int[]{0,0};
		}
		
		EnduranceDao chargeDB = new EnduranceDao(context);
		final List<EnduranceDao.EnduranceRecord> enduranceRecords = chargeDB.getAllRecords();
		if(enduranceRecords == null){
			return new int[]{0,0};
		}
		int recordSize = enduranceRecords.size();
		if (recordSize <= 100) { 
			return new int[]{0,0};
		}

		else {
		
			int sumConsume = 0;
			smartWeight = calculateSmartWeight(recordSize);
			for (EnduranceDao.EnduranceRecord item : enduranceRecords) {
				sumConsume += item.getConsumeTime();
			}
			
			int averConsume = sumConsume / recordSize;
			averConsume = averConsume * currentLevel;
			int mHour = averConsume / 3600;
			int mMinute = (averConsume - mHour * 3600) / 60;
			
			return new int[]{mHour, mMinute};
				
		}

	}

	public EnduranceSmartCalculator(Context context) {
		this.context = context;
	}

	/**
	 * The first drop to one below the start level only sets the baseline, because that first
	 * percent began at an unknown point. Each later change stores the seconds since the previous
	 * change under the new level. A gap over 36000 s, or one that is not positive, only rebases
	 * without storing.
	 */
	public void recordConsumeChange() {
		long currentTimeSeconds = System.currentTimeMillis() / 1000;
		if (currentLevel != lastLevel && currentLevel == startLevel -1) {
			PowerLog.logDebug("EnduranceSmartCalculator", "Start Record !! , battery level = " + currentLevel);
			lastLevel = currentLevel;
			lastTimeSeconds = currentTimeSeconds;
		}

		else if (currentLevel != lastLevel) {
			
			long recordConsume = currentTimeSeconds - lastTimeSeconds;
			if (recordConsume > 36000 || recordConsume <= 0) {
				lastLevel = currentLevel;
				lastTimeSeconds = currentTimeSeconds;
				return;
			}
			ContentValues values = new ContentValues();
			values.put("percent", currentLevel);
			values.put("consume", recordConsume);
			EnduranceDao enduranceDB = new EnduranceDao(context);
			
			
			
			// Once 1000 rows exist, rows are overwritten by recordId, cycling 1 to 1000: 999
			// becomes 1000 and is kept, then 1001 wraps to 1. recordId starts at 1 in every new
			// instance.
			if (enduranceDB.getAllRecords().size() >= 1000) {
				enduranceDB.updateById("endurance_table", recordId, values);
				PowerLog.logDebug("EnduranceSmartCalculator", "update id = " + recordId + " percent = " + currentLevel + " consume = " + recordConsume);
				recordId++;
				if(1000 != recordId)
					recordId %= 1000;
			} else {
				PowerLog.logDebug("EnduranceSmartCalculator", "insert id = " + recordId + " percent = " + currentLevel + " consume = " + recordConsume);
				enduranceDB.insert("endurance_table", values);
			}
			lastLevel = currentLevel;
			lastTimeSeconds = currentTimeSeconds;
		}
	}

	public void setLevel(int level) {
		currentLevel = level;
	}

	/**
	 * Only the first call after a stop takes effect, capturing the start level and time.
	 */
	public void startConsume() {
		if(consuming == false){
			consuming = true;
			startLevel = currentLevel;
			lastLevel = currentLevel;
			long currentTimeSeconds = System.currentTimeMillis() / 1000;
			lastTimeSeconds = currentTimeSeconds;
			logMessage("Start Consume !! mStartConsumeLevel = " + startLevel + " battery level = " + currentLevel);
		}
	}

	/**
	 * Zeroes the baseline so the next startConsume begins fresh.
	 */
	public void stopConsume() {
		if(consuming == true){
			consuming = false;
			lastLevel = 0;
			lastTimeSeconds = 0;
			startLevel = 0;
			logMessage("Stop Consume !!  battery level = " + currentLevel);
		}
		
	}

}
