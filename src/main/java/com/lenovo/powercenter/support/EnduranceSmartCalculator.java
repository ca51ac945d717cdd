/*
 * Records how many seconds each one-percent level change takes and turns that history into an
 * estimate. A caller sets the level with setLevel, which writes the static mLevel shared by all
 * instances. It calls startRecordConsume once and then recordConsume on each level change;
 * stopRecordConsume clears the baseline. Records go to "endurance_table" through PowerEnduranceDB,
 * up to 500 rows, after which rows are overwritten by id in turn. calculateEndurance averages
 * them, scales by the current level and sets sSmartWeight.
 */
package com.lenovo.powercenter.support;

import android.content.ContentValues;
import android.content.Context;

import com.lenovo.powercenter.utils.PowerLog;

import java.util.List;

public class EnduranceSmartCalculator {
	/**
	 * Next row id to overwrite once the table is full. It is held in memory only, so a new
	 * instance starts again at 1.
	 */
	private int mId = 1;
	public static int mLevel = 0;
	private int mStartConsumeLevel = 0;
	private int mRecordLevel;
	private long mRecordTime;
	/**
	 * Blend weight from 0 to 100, set only when calculateEndurance finds more than 50 records.
	 */
	static int sSmartWeight = 0;
	private static final int MAX_RECORD_COUNT = 500;
	private boolean mStartConsumeFlag = false;
	private final Context mContext;

	public EnduranceSmartCalculator(Context context) {
		mContext = context;
	}

	/**
	 * Linear in record count, e.g. 250 records gives 50 and 500 gives 100; more than 500 gives 0.
	 */
	private static int getSmartWeight(int onecount) {
		int onePoint = 100;
		int ret = 0;
		if (onecount <= MAX_RECORD_COUNT) {
			ret = onecount * onePoint / MAX_RECORD_COUNT;
		}
		return ret;
	}

	/**
	 * The first drop to one below the start level only starts timing, so the partial first percent
	 * is never stored. After that, any level change, up or down, stores the seconds since the last
	 * change.
	 */
	public void recordConsume() {
		long currentTime = System.currentTimeMillis() / 1000;
		if (mLevel != mRecordLevel && (mLevel == mStartConsumeLevel - 1)) {
			// start record consume
			PowerLog.d("EnduranceSmartCalculator",
					"Start Record !! , battery level = " + mLevel);
			mRecordLevel = mLevel;
			mRecordTime = currentTime;
		} else if (mLevel != mRecordLevel) {
			long costTime = currentTime
					- mRecordTime;// ---> second
			// After stopRecordConsume, mRecordTime is 0, so the first interval exceeds 10 hours
			// and only resets the baseline.
			if (costTime > 10 * 3600 || costTime <= 0) {
				// invalid or too long interval: restart from the current level
				mRecordLevel = mLevel;
				mRecordTime = currentTime;
			} else {
				ContentValues cv = new ContentValues();

				cv.put("percent", mLevel);
				cv.put("consume", costTime);
				PowerEnduranceDB edb = new PowerEnduranceDB(mContext);
				List<PowerEnduranceDB.EnduranceRecordItem> list = edb.findAll("endurance_table");
				// Once 500 rows exist, row mId is overwritten. The increment and modulo cycle it
				// 1..500: 499 becomes 500, which is kept, and 501 becomes 1.
				if (list.size() >= MAX_RECORD_COUNT) {
					edb.update("endurance_table", mId, cv);
					PowerLog.d("EnduranceSmartCalculator", "update id = " + mId
							+ " percent = " + mLevel + " consume = "
							+ costTime);
					mId++;

					if (MAX_RECORD_COUNT != mId) {
						mId = mId % (MAX_RECORD_COUNT);
					}
				} else {
					PowerLog.d("EnduranceSmartCalculator", "insert id = " + mId
							+ " percent = " + mLevel + " consume = "
							+ costTime);

					edb.insert("endurance_table", cv);
				}
				// The next interval is measured from this change.
				mRecordLevel = mLevel;
				mRecordTime = currentTime;
			}
		}
	}

	/**
	 * Calculate the smart endurance from the recorded consume time per
	 * percent and the current battery level.
	 * 
	 * @param context
	 *            the context; null gives {0, 0}.
	 * @return the two intarray (hour, min)
	 */
	static int[] calculateEndurance(Context context) {
		int backSmart[] = new int[] { 0, 0 };
		if (context == null) {
			return backSmart;
		} else {
			PowerEnduranceDB mdb = new PowerEnduranceDB(context);
			List<PowerEnduranceDB.EnduranceRecordItem> mList = mdb.findAll("endurance_table");
			int size = mList != null ? mList.size() : 0;
			// Returns {0, 0} without touching sSmartWeight when there are 50 or fewer records.
			if (size == 0 || size <= 50) {// have no data or < 50 data
				return backSmart;
			}
			
			sSmartWeight = getSmartWeight(size);
			int tTime = 0;
			for (PowerEnduranceDB.EnduranceRecordItem item : mList) {
				tTime += item.getConsumeTime();
			}
			// Average whole seconds per percent times the current level, e.g. 216 s at level 50
			// gives 10800 s, which is 3 h 0 min.
			tTime = tTime / size;// how long is consume every percent

			tTime = tTime * mLevel;// curTime*curlevel -> all
			int hour = tTime / 3600;
			int min = (tTime - hour * 3600) / 60;
			backSmart[0] = hour;
			backSmart[1] = min;
			return backSmart;/* hour,min */
		}
	}

    /**
     * Must be called before startRecordConsume so the baseline captures the right level.
     */
    public void setLevel(int level) {
        mLevel = level;
    }
	/**
	 * Only the first call after a stop takes effect; later calls keep the existing baseline.
	 */
	public void startRecordConsume() {
		/*
		 * start recording the time of percent changes from the current
		 * battery level.
		 */
		if (!mStartConsumeFlag) {
			mStartConsumeFlag = true;
			mStartConsumeLevel = mLevel;
			mRecordLevel = mLevel;
			long currentTime = System.currentTimeMillis() / 1000;
			mRecordTime = currentTime;
			saveAndPrintLog("EnduranceSmartCalculator",
					"Start Consume !! mStartConsumeLevel = " + mStartConsumeLevel
							+ " battery level = " + mLevel);
		}
	}

	public void stopRecordConsume() {
		if (mStartConsumeFlag) {
			mStartConsumeFlag = false;
			mRecordLevel = 0;
			mRecordTime = 0;
			mStartConsumeLevel = 0;
			saveAndPrintLog("EnduranceSmartCalculator",
					"Stop Consume !!  battery level = " + mLevel);
		}
	}
	
	private static void saveAndPrintLog(String key, String info) {
		PowerLog.fd(key, info);
		PowerLog.d(key, info);
	}
}
