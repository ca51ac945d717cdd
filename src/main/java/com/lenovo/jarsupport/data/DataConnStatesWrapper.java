/*
 * Maps the device's SIM setup to small integer codes and drives mobile data from them. getDataType
 * picks a type code by platform string, and getDataSize folds it into a SIM count of 0, 1 or 2.
 * getDataState uses that count to report off, on, or which slot carries data. getNextDataState
 * cycles through these states for a toggle, and setDataState applies a chosen state through
 * DataConnStates or a multi-SIM telephony manager.
 */
package com.lenovo.jarsupport.data;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.lenovo.jarsupport.CommonUtils;
import com.lenovo.powercenter.data.SimInfoHolder;
import com.lenovo.powercenter.utils.MSimTelephonyManager;

import java.util.List;

public class DataConnStatesWrapper {
	private Context mContext;
	private DataConnStates dataConnStates = null;
	public DataConnStatesWrapper(Context context)
	{
		mContext = context;
		// The field is always null at this point, so every wrapper creates its own DataConnStates.
		if(dataConnStates == null)
			dataConnStates = new DataConnStates(mContext);
	}
	
	public boolean isMTKPlatform()
	{
		return (DataUtils.getPlatformInfoStr().equals("mtk"));
	}
	
	public int getDataSize() {
		int simsize = 0;
		// Example: two entries in the SimInfoHolder list give type 13, which the switch below maps
		// to size 2.
		int datatype = getDataType();
		Log.i("sim", "datatype = " + datatype);
		switch(datatype)
		{
		case 0:
		case 11:
		case 21:
		case 31:
			simsize = 0;
			break;
		case 1:
		case 12:
		case 22:
		case 32:
			simsize = 1;
			break;
		case 13:
		case 23:
		case 33:
			simsize = 2;
			break;
		// Any code not listed above counts as no SIM.
		default:
			simsize = 0;
			break;
		}
		// For this product string a nonzero count is replaced by the first slot's operator check
		// alone, so it ends as 1 or 0.
		if((CommonUtils.getProducttInfoStr().equals("adana") && simsize > 0))
		{
			boolean bsim1 = dataConnStates.hasOperatorNumeric_SIM1();
			if(bsim1)
			{
				simsize = 1;
			} 
			else
			{
				simsize = 0;
			}
		}
		// On this platform the count is capped at 1, so a two-SIM type of 23 still reports 1.
		if(CommonUtils.getPlatformInfoStr().equals("qcom"))
		{
			if(simsize >= 1)
			{
				if(Build.MODEL.equals("Lenovo K910"))
				{
					
				}
				simsize = 1;
			}
		}
		return simsize;
	}
	
	protected  int getDataType()
	{
		// Apart from the default branch (0 or 1) and an empty SIM list (0), the last digit of each
		// code means no SIM (1), one SIM (2) or two SIMs (3).
		int datatype = 0;
		String platform = DataUtils.getPlatformInfoStr();
		
		if (platform.equals("mtk")) {
			List<SimInfoHolder.SimInfo> simList = SimInfoHolder.SimInfo.getSimList(mContext.getApplicationContext());
			int size = simList.size();
			Log.i("sim", "getDataType PLATFORM_MTK size = " + size);
			// Exactly two entries give 13; any other nonzero size, including more than two, gives
			// 32.
			if(size > 0){
				if(size == 2)
					datatype = 13;
				else
					datatype = 32;
			}
			
		} else if (platform.equals("qcom")) {
			
			String deviceModel = Build.MODEL;
			
			MSimTelephonyManager telemanager = new MSimTelephonyManager(mContext);
			
			Log.i(DataConnStates.class.getSimpleName(), "PLATFORM_QUALCOMM telemanager.isSupportMSim() = "
					+ telemanager.isSupportMSim());
			
			// With multi-SIM support, presence comes from ICC card checks on slots 0 and 1;
			// otherwise it comes from the operator-numeric properties of both slots.
			if (telemanager.isSupportMSim()) {
				
				boolean bsim1 = telemanager.hasIccCard(0);
				boolean bsim2 = telemanager.hasIccCard(1);
				Log.i("sim", "getDataType bsim1 = " + bsim1 + " bsim2 = " + bsim2);
				if (bsim1 && bsim2) {
					datatype = 23;
				} else if (!bsim1 && !bsim2) {
					datatype = 21;
				} else {
					// Exactly one of the two slots has a SIM.
					datatype = 22;
				}
			} else {
				
				boolean bsim1 = dataConnStates.hasOperatorNumeric_SIM1();
				boolean bsim2 = dataConnStates.hasOperatorNumeric_SIM2();
				if (bsim1 && bsim2) {
					datatype = 23;
				} else if (!bsim1 && !bsim2) {
					datatype = 21;
				} else {
					datatype = 22;
				}
			}
		} else if (platform.equals("intel")) {
			boolean bsim1 = dataConnStates.hasOperatorNumeric_SIM1();
			if(bsim1)
			{
				datatype = 32;
			}
			else
			{
				datatype = 31;
			}
		} else {
			boolean bsim1 = dataConnStates.hasOperatorNumeric_SIM1();
			if(bsim1)
			{
				datatype = 1;
			}
		}
		return datatype;
	}

	public int getDataState() {
		String platform = DataUtils.getPlatformInfoStr();
		int simsize = getDataSize();
		// Results: -1 no SIM, 0 data off, 1 data on with one SIM, and 2 or 3 data on the first or
		// second slot.
		if (simsize > 1) {
			if (platform.equals("mtk")) {
				long connectId = dataConnStates.getDataconnectionID();
				// A stored id of zero or below, including the -5 default when the setting is
				// unset, means no data SIM has been chosen.
				if (connectId <= 0) {
					return 0;

				} else {
					List<SimInfoHolder.SimInfo> simList = SimInfoHolder.SimInfo.getSimList(mContext);
					for (SimInfoHolder.SimInfo item : simList) {
						Log.d(DataConnStates.class.getSimpleName(), "mSimId:"
								+ item.subId + " , mSlot" + item.slot);
						long id = item.subId;
						// The stored id is matched against each SIM's subId; slot 0 gives 2, slot
						// 1 gives 3, and no match falls through to 0.
						if (id == connectId) {
							if (item.slot == 0) {
								return 2;
							} else if (item.slot == 1) {
								return 3;
							}
						}
					}
					return 0;
				}
			} else if (platform.equals("qcom")) {
				MSimTelephonyManager telmanager = new MSimTelephonyManager(
						mContext);
				long connectState = telmanager.getPreferredDataSubscription();
				Log.i("sim", "qualcomm connectState = " + connectState
						+ " getDataState = " + telmanager.getDataState());
				boolean mobileData = dataConnStates.getModileData();
				// Mobile data switched off overrides the preferred subscription and reports 0.
				if( ! mobileData)
				{
					return 0;
				}
				if (connectState == 0) {
					return 2;
				} else if (connectState == 1) {
					return 3;
				}
			} else if (platform.equals("intel")) {
				return 0;
			}
		} else if (simsize == 1) {
			boolean mobileData = dataConnStates.getModileData();
			return mobileData ? 1
					: 0;
		} else if (simsize == 0) {
			return -1;
		}
		// Reached when the preferred subscription is neither 0 nor 1, or when no platform branch
		// matches with more than one SIM.
		return 0;
	}
	
	public int  getNextDataState(int currentDataState)
	{
		int nextDataState = 0;
		// With two SIMs the cycle is off, first slot, second slot, off; for example 2 gives 3 and
		// 3 gives 0. A state of 1 matches no branch and gives 0, and any value below 1, such as
		// -1, gives 2.
		if(getDataSize() > 1)
		{
			if(currentDataState < 1)
			{
				nextDataState = 2;
			}
			else if(currentDataState == 2)
			{
				nextDataState = 3;
			}
			else if(currentDataState == 3)
			{
				nextDataState = 0;
			}
		}
		else
		{
			// With at most one SIM, 0 and 1 toggle each other; any other value, such as -1, gives
			// 0.
			if(currentDataState == 0)
			{
				nextDataState = 1;
			}
			else if(currentDataState == 1)
			{
				nextDataState = 0;
			}
		}
		return nextDataState;
	}
	
	public void setDataState(int datastate) {
		String platform = DataUtils.getPlatformInfoStr();
		// Values outside 0 to 3 are ignored, so passing -1 (no SIM) does nothing.
		if (datastate < 0
				|| datastate > 3) {
			return;
		}

		switch (datastate) {
		case 0:
			dataConnStates.setMobileData(false);
			break;

		case 1:
			dataConnStates.setMobileData(true);
			break;

		case 2:
			// On this platform, picking a slot also turns mobile data on and then sets the
			// preferred subscription to that slot index. Elsewhere, only the default-SIM broadcast
			// is sent, carrying that slot's subId.
			if (platform.equals("qcom")) {
				dataConnStates.setMobileData(true);
				MSimTelephonyManager simmanager = new MSimTelephonyManager(
						mContext);
				simmanager.setPreferredDataSubscription(0);
				break;
			} else {
				dataConnStates.setDataConnectionID(getDataConnectedId(0));
				break;
			}
		case 3:
			if (platform.equals("qcom")) {
				dataConnStates.setMobileData(true);
				MSimTelephonyManager simmanager = new MSimTelephonyManager(
						mContext);
				simmanager.setPreferredDataSubscription(1);
				break;
			} else {
				dataConnStates.setDataConnectionID(getDataConnectedId(1));
				break;
			} 
		default:
			break;
		}
	}
	
	private long getDataConnectedId(int slot)
	{
		// Returns the subId of the SIM in the given slot, which setDataState broadcasts as the
		// default data SIM.
		SimInfoHolder.SimInfo sim = SimInfoHolder.SimInfo.getSimBySlot(mContext, slot);
		return sim.subId;
	}
	


}
