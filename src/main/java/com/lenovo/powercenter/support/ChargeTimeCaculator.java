/*
 * Estimates the remaining charge time and learns, for each charger type, how many seconds each
 * battery percent takes. startCharge picks the AC or USB table, resets the session counters and
 * computes a first estimate. After that, each level change goes through setLevelAndVoltage and
 * then recordCharge, which times the last whole percent, blends that time into the PowerChargeDB
 * table and recomputes. recordChargeFull stores the final step as record 102. The estimate is
 * saved as "h:m" under charge_time_remain, and mLevel and mChargeType are static, so all instances
 * share them.
 */
package com.lenovo.powercenter.support;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.text.TextUtils;

import com.lenovo.powercenter.bean.ChargeRecordItem;
import com.lenovo.powercenter.data.Preferences;
import com.lenovo.powercenter.settings.DeviceConsumptions;
import com.lenovo.powercenter.utils.PowerLog;

import java.util.List;

public class ChargeTimeCaculator {
	private final int CHARGING_NORMAL = 1; // 充电正常
	private final int CHARGING_VOL_HIGH = 2;// 电压过高
	private final int CHARGING_VOL_LOW = 3;// 电压过低
	private final boolean DEBUG_PRINT=true;// 激活LOG输出
	private final boolean DEBUG_SAVE=true;
	/**
	 * Id of the full-charge row; computeLeftTime reads it at list index 101, so list index i holds
	 * record id i+1.
	 */
	private final int FULL_RECORD_ID = 102;// 用102表示充满电时的记录项
	/**
	 * Static so that experienceTime and every instance see the last level passed to
	 * setLevelAndVoltage.
	 */
	public static int mLevel;	
	/**
	 * 1 selects the AC table; stopCharge sets -1 when charging stops.
	 */
	public static int mChargeType = -1;
	private int mVoltage;	
	private int mChargeHealth = CHARGING_NORMAL; 
	private long mStartTime;
	private int mStartChargeLevel;
	private long mStartChargeTime;
	private SharedPreferences mChargePrefs = null;
	private List<ChargeRecordItem> mChargeRecords = null;   
	private int mCounter = 0;  				
	private int mMonitorCounter = 0; 		
	private int mRecordVoltage; 	 			
	private String mRecordChargeName = null;
    private long mStartRecordTime;
    private int mStartRecordLevel;
    /**
     * 0 means no whole-percent step has been timed yet in this session; recordCharge and
     * recordChargeFull test for it.
     */
    private int mLastRecordLevel;
    private long mLastRecordTime;
    private SharedPreferences mRecordPrefs = null;
    private boolean mStartChargingFlag = false;
    private final Context mContext;
    private final int PER_RATE_VALID = 100;
    private final int PREF_CUR_VERSION = 1;
    public ChargeTimeCaculator(Context cxt){
    	mContext = cxt;
        mRecordPrefs = mContext.getSharedPreferences("recordPrefs", Context.MODE_PRIVATE);
    }
    
    /**
     * @return 剩余充电时间，0-小时，1-分钟
     */
    public static int[] experienceTime(SharedPreferences mRecordPrefs){	
    	// Rough estimate made without the learned table: the rate value times the missing percent,
    	// in minutes, over an assumed current of 400, or 1000 on AC. For example, a rate of 2000
    	// at level 50 on AC gives 2000*50*60/(1000*100) = 60 minutes, returned as {1, 0}.
    	int mChargeCurrent = 400;
    	if(mChargeType == 1){
    		mChargeCurrent = 1000;
    	}
    	int remain= DeviceConsumptions.getBatteryRate()*(100-mLevel)*60/(mChargeCurrent*100);
    	if(remain<=0){
    		remain = 0;
    	}
    	int[] mTime = new int[2];
    	mTime[0]=remain/60;
    	mTime[1]=remain%60;	
    	Preferences.saveString(mRecordPrefs.edit(), "charge_time_remain",mTime[0] +":"+mTime[1] );
		PowerLog.d("CalChargeTime", "experienceTime = " + mTime[0] +":"+mTime[1]);
		return mTime;
    }
    
    public void recordCharge(){
    	long endTime=System.currentTimeMillis()/1000;
    	// Nothing is learned until the level rises above the level where charging started.
    	if(mLevel > mStartChargeLevel) {
	    	// The first one-percent rise only sets the timing baseline, because the starting
	    	// percent was not timed from its beginning.
	    	if( mLevel != mLastRecordLevel && mLevel == (mStartChargeLevel +1) ) {
	    		PowerLog.d("CalChargeTime", "Start Record !! , battery level = " + mLevel);	
	    		mStartRecordLevel = mLevel;
		    	mLastRecordLevel = mLevel;
		    	mStartRecordTime = endTime;
	    		mLastRecordTime = endTime;
	    	}else if(mLevel != mLastRecordLevel && 0 !=mLastRecordLevel) {
	    		long realConsume = endTime - mLastRecordTime;
				ContentValues values = new ContentValues();
				values.put("percent", mLevel);
				PowerChargeDB powerChargeDB = new PowerChargeDB(mContext);
				mChargeRecords = powerChargeDB.findAll(mRecordChargeName);      
				// Index mLevel holds record id mLevel+1, the same row that is updated below.
				long recordConsume=mChargeRecords.get(mLevel).getConsumeTime();
				double tempRate=(double)realConsume/(double)recordConsume;	
				long updateConsume = recordConsume;
								
				// 初始数据（recordConsume == initTableConsume）;或满足 0.8<tempRate<1.2 时直接取实际值
    			if( recordConsume != initChargeTableConsume(mLevel,mChargeType) && !(tempRate<1.2 && tempRate>0.8) ){							
    				// 超过8倍保持原值，否则 updateConsume=recordConsume+(realConsume-recordConsume)/5
					if(tempRate > 8){
						updateConsume = recordConsume;
					}else{
						updateConsume = recordConsume + (realConsume - recordConsume)/5;
					}
				} else {
					updateConsume = realConsume;
				}
				
				values.put("consume", updateConsume);
				powerChargeDB.update(mRecordChargeName,mLevel + 1 , values);
				mLastRecordTime = endTime;
		    	mLastRecordLevel = mLevel;
				saveAndPrintLog("CalChargeTime", "update data realConsume = " + realConsume + " recordConsume = " + recordConsume + ", updateConsume = " + updateConsume + " mLevel = " + mLevel);	
	    	}
	    	chargeProtected();
	    	computeLeftTime();
    	} 	  	
    }
    
    public void recordChargeFull(){
		// Only startCharge sets mChargePrefs, so a full event with no started session records
		// nothing.
		if(null == mChargePrefs){
			mStartChargingFlag = false;
			return;
		}
		long endTime = System.currentTimeMillis() / 1000;
		
		PowerLog.fd("CalChargeTime", "mLastRecordLevel = " + mLastRecordLevel + " mStartChargingFlag = " + mStartChargingFlag );
		if(0 != mLastRecordLevel && mStartChargingFlag){
			PowerChargeDB powerChargeDB = new PowerChargeDB(mContext);
			ContentValues values = new ContentValues();
			// Seconds from the last timed percent until full; this is stored with the level capped
			// at 100 in record 102, and computeLeftTime reads it back as the final step.
			final int CHARGING_FULL_CONSUME = (int)(endTime - mLastRecordTime);

				if(mLevel > 100){
					values.put("percent", 100);
				}else{
					values.put("percent", mLevel);
				}
				values.put("consume", CHARGING_FULL_CONSUME);
				powerChargeDB.update(mRecordChargeName,FULL_RECORD_ID , values);
				Preferences.saveLong(mChargePrefs.edit(), "last_timestamp", mLastRecordTime);
				saveAndPrintLog("CalChargeTime", "record Charge Full!!");		
		}
    	mStartChargingFlag = false;
		if( 0 == mStartChargeLevel || 0 == mStartChargeTime){
			return;
		}	
		final int CHARGING_FULL_CONSUME = (int)(endTime - mLastRecordTime);
		saveAndPrintLog("CalChargeTime", "Charge Full !! full level = " + mLevel + " CHARGING_FULL_CONSUME = " + CHARGING_FULL_CONSUME + " startChargeTime = " + mStartChargeTime + " startchargeLevel = " + mStartChargeLevel + " mLastRecordLevel = " + mLastRecordLevel);
    }
    
    /***
     * 设置当前电量与电压
     */
	public void setLevelAndVoltage(int mLevel,int mVoltage){
		// Assigns the static mLevel, so every instance shares the value.
		this.mLevel = mLevel;
		this.mVoltage = mVoltage;
	}
	
	public void startCharge(int mType) {	
		// Must run first, because it sets mRecordChargeName, which names both the preferences file
		// below and the database table.
		setChargeType(mType);
		mChargePrefs = mContext.getSharedPreferences(mRecordChargeName,Context.MODE_PRIVATE);  
		mStartChargeLevel = mLevel;
		mStartChargeTime = System.currentTimeMillis()/1000;
		mStartRecordTime = 0;
		mStartRecordLevel = 0;
		mMonitorCounter = 0;
		mCounter = 0; 					
		mRecordVoltage = mVoltage;
		mStartTime = System.currentTimeMillis()/1000;;
		mStartChargingFlag = true;
		mLastRecordTime = 0;
		mLastRecordLevel = 0;
		downwardCompatibility(); // 兼容之前版本把初始值都置为100
		chargeProtected(); // 充电保护接口
		computeLeftTime();// 计算剩余充电时间
		saveAndPrintLog("CalChargeTime", "Start Charge !! startChargeTime = " + mStartChargeTime + ", battery level = " + mLevel + " vol = " + mVoltage);	
	}
	
	public void stopCharge(int status){
		mStartChargingFlag = false;
		mChargeType = -1;
		if(status != BatteryManager.BATTERY_STATUS_FULL){
			long mStopChargeTime = System.currentTimeMillis()/1000;	
			saveAndPrintLog("CalChargeTime", "stop charge !!,stopChargeTime = " + mStopChargeTime + ", battery level = " + mLevel + " vol = " + mVoltage);		
		}
	}
	/**
	 * 充电保护
	 */
	private void chargeProtected(){
		// Monitoring happens only while the screen is off; with the screen on, neither the check
		// nor the mStartTime reset runs.
		if(FrameworkHelper.getPowerManager(mContext).isScreenOn()){
			return;
		}
		++mMonitorCounter;
		long escapeTime = System.currentTimeMillis()/1000 - mStartTime;	
		int batteryVolTemp = mVoltage;				
		// 一次记录开始时间,不监控电压
		if( mMonitorCounter > 1 && CHARGING_NORMAL == mChargeHealth){
			//90以下进行降频率保护
			if(mLevel < 90 ){
				PowerLog.d("CalChargeTime", "EscapeTime = " + escapeTime + ", battery level = " + mLevel);
				if(escapeTime < 50 )		
					mChargeHealth = CHARGING_VOL_HIGH;		
				if(escapeTime  > 350 )		
					mChargeHealth = CHARGING_VOL_LOW;
			}else{
				if(batteryVolTemp < mRecordVoltage){
					mRecordVoltage = batteryVolTemp;
					++mCounter;
				}
				if(mCounter > 5 ){
					mChargeHealth = CHARGING_VOL_LOW;
				}
			}
		}
		mStartTime = System.currentTimeMillis() / 1000; 
		// A flagged state is only logged and then reset, so each call judges the charge afresh.
		if(mChargeHealth != CHARGING_NORMAL){
			saveAndPrintLog("CalChargeTime","Charge Protected chargeHelth == " + mChargeHealth + " mVoltage = " + mVoltage + ", battery level = " + mLevel);
			mChargeHealth = CHARGING_NORMAL;
		}
	}
	
	/**
	 * 计算剩余充电时间
	 */
	private void computeLeftTime(){
    	long endTime = System.currentTimeMillis()/1000;	
		if (TextUtils.isEmpty(mRecordChargeName)) {
			PowerLog.fi("CalChargeTime", "Table name empty, can not perform database query in the following steps. Have to be back.");
			return;
		}
		long remainTime = 0;
		PowerChargeDB powerChargeDB = new PowerChargeDB(mContext);
		mChargeRecords = powerChargeDB.findAll(mRecordChargeName);
		int full_level = 100;
		int sizeRecords = mChargeRecords.size();
		// When record 102 exists, its level marks where the per-percent steps end and the final
		// full step begins; otherwise 100 is assumed.
		if (sizeRecords >= FULL_RECORD_ID) {
			full_level = mChargeRecords.get(FULL_RECORD_ID - 1).getChargeLevel();
		}		
		// At or past the last table index nothing remains, so "0:0" is stored.
		if (mLevel >= sizeRecords - 1) {
			Preferences.saveString(mRecordPrefs.edit(),
			"charge_time_remain", "0:0");
			remainTime = 0;
			saveAndPrintLog("CalChargeTime", "mLevel = " + mLevel + " REMAIN= "
			+ remainTime);
			return ;
		}
		// Adds the stored seconds for each percent above the current one, plus the full step when
		// the full level is below 100; at the full level itself, only the full step remains.
		if (full_level == 100) {
			for (int i = mLevel + 1; i < sizeRecords; i++) {
				remainTime += mChargeRecords.get(i).getConsumeTime();
			}
		} else if (full_level == mLevel) {
			remainTime += mChargeRecords.get(FULL_RECORD_ID - 1).getConsumeTime();
		} else {
			for (int i = mLevel + 1; i <= full_level; i++) {
				remainTime += mChargeRecords.get(i).getConsumeTime();
			}
			remainTime += mChargeRecords.get(FULL_RECORD_ID - 1).getConsumeTime();
		}
		saveAndPrintLog(
			"CalChargeTime",
			"full_level = " + full_level + " remain_time = " + remainTime+ ", battery level = " + mLevel);

		long recordChargeTime = 0;
		if (0 != mStartRecordLevel && mLevel > mStartRecordLevel && mLevel < 100) {
			for (int i = mStartRecordLevel + 1; i <= mLevel; i++) {
				recordChargeTime += mChargeRecords.get(i).getConsumeTime();
			}
		}
		long realChargeTime = 0;
		if (0 != mStartRecordTime) {
			realChargeTime = endTime - mStartRecordTime;
			}
		final int safeRatio = 2;
		double speedRatio = 1;
			
		if(recordChargeTime == 0){
			speedRatio = 1;
		}else{
			// Compares the real time since the baseline with the table's prediction for the same
			// span, halved by safeRatio: a prediction of 600 s and a real time of 900 s give
			// (900+600)/(2*600) = 1.25.
			speedRatio = (double)(realChargeTime + recordChargeTime)/(double)( safeRatio * recordChargeTime);
		}

		// The correction grows with the number of percents charged since the baseline: after 20
		// percents, 1.25 becomes 1 + 0.25*20/100 = 1.05.
		speedRatio = 1 + (speedRatio - 1) *(mLevel - mStartRecordLevel)/100;		// 进行平滑滤波，使误差恒定
		remainTime = (long)(remainTime *speedRatio);
		// Estimates of 10 hours (36000 s) or more are not saved, so the previous value stays.
		if(remainTime < 36000){
			Preferences.saveString(mRecordPrefs.edit(),"charge_time_remain",
				remainTime / 3600 + ":" + (remainTime % 3600) / 60);
		}			

		saveAndPrintLog(
			"CalChargeTime",
			"recordChargeTime = " + recordChargeTime+ ", realChargeTime = " + realChargeTime+" rate = "+speedRatio
			+ " REMAIN= " + remainTime);	
	}
	
	/**
	 * 设置充电类型
	 * @param mChargeType  表示充电类型
	 */
	private void setChargeType(int mChargeType){
		this.mChargeType = mChargeType;
		if(1 == mChargeType){
			mRecordChargeName = "ac_table";
		} else {
			mRecordChargeName = "usb_table";
		}
	}
	
	/**
	 * 为了扩展向下兼容新功能，检查版本，如果不一致进行相应数据处理
	 *
	 */
	private void downwardCompatibility(){
    	int SP_version = mChargePrefs.getInt("version", Integer.MIN_VALUE);
    	int SP_charge_full_level = mChargePrefs.getInt("full_level" , Integer.MIN_VALUE );
    	// Only when the stored version differs and a saved full level other than 100 exists is
    	// that level reset to 100 and the version written.
    	if( PREF_CUR_VERSION != SP_version && SP_charge_full_level != Integer.MIN_VALUE && SP_charge_full_level != 100){
    		Preferences.saveInt(mChargePrefs.edit(),"full_level", 100);
    		Preferences.saveInt(mChargePrefs.edit(),"version",PREF_CUR_VERSION);
    	}
    	PowerLog.d("CalChargeTime", "Charge Pref version = "+SP_version);

	}
	private long initChargeTableConsume(int mLevel,int mChargeType){
		double safeRate = 1.2; 
		final int CAPACITY_UNIT = 3600; // 每小时的秒数
		final int UNIT_VOL_CHARGE= 100; // 按1%电量计算
		
		int batteryCapacity = DeviceConsumptions.getBatteryRate();
		int mChargeCurrent = 500;
		if(1 == mChargeType){
			mChargeCurrent = 1000;
		}			
		// Seconds per percent at the assumed current. A rate of 3000 on AC gives
		// 3000*3600/1000/100 = 108 s. Above 90% this is scaled by 1.2 for each percent past 90, so
		// level 93 gives 108*1.728 = 186 s.
		long initTableConsume=batteryCapacity * CAPACITY_UNIT / mChargeCurrent/ UNIT_VOL_CHARGE;	
		if(mLevel > 90 ){
			for(int i=91;i < mLevel;i++){
				safeRate *= 1.2;
			}
			initTableConsume = (long)(initTableConsume*safeRate);
		}
			
		return initTableConsume;
	}
	
	private void saveAndPrintLog(String tag, String msg){
		// DEBUG_PRINT is a true constant, so every message goes to both PowerLog.fd and
		// PowerLog.d.
		if(DEBUG_PRINT){
			PowerLog.fd(tag, msg);
		}
			PowerLog.d(tag, msg);
	}

}
