/*
 * Works out how many SIMs are usable and which one carries mobile data, choosing a strategy per
 * chipset family from PlatformUtils. getDataType turns each platform's SIM checks into a code, and
 * getSimCount maps that code to 0, 1 or 2. getDataState, mapDataState and setDataState build on
 * that count. MTK devices use the SIM info table and a data-SIM broadcast, Qualcomm devices use
 * MSimTelephonyHelper, and others only toggle mobile data; nothing is cached between calls.
 */
package com.lenovo.powercenter.data;

import android.content.Context;
import android.util.Log;

import com.lenovo.powercenter.util.DataSet;
import com.lenovo.powercenter.util.PowerLog;

import java.util.List;

public class SimDataManager extends DataSet {
	private MobileDataController dataController = null;
	private Context context;
	
	public boolean isMtkPlatform() {
		
		return PlatformUtils.getPlatform().equals("mtk");
	}

	public SimDataManager(Context c) {
		context = c;
		dataController = new MobileDataController(context);
	}

	public int getSimCount() {
		int datatype = getDataType();
		Log.i("sim", "datatype = " + datatype);
		int simsize = 0;
		// maps the platform data type code to the number of usable SIMs
		switch (datatype) {
		// Codes outside these cases leave the count at 0.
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
		}
		// On the "adana" model a nonzero count is replaced by the slot one check alone, so it ends
		// as 1 or 0.
		if (PlatformUtils.getDeviceModel().equals("adana")) {
			if (simsize > 0) {
				boolean bsim1 = dataController.hasSim1();
				if (bsim1)
					simsize = 1;
				else
					simsize = 0;
			}

		}

		// Qualcomm counts are capped at one, so a code of 23 (two cards) still yields 1.
		if (PlatformUtils.getPlatform().equals("qcom")) {
			if (simsize >= 1)
				simsize = 1;

		}

		return simsize;
	}

	protected int getDataType() {
		int res = 0;
		boolean bsim1 = false;
		boolean bsim2 = false;
		String platform = PlatformUtils.getPlatform();
		if (platform.equals("mtk")) {
			List<SimInfoHolder.SimInfo> simInfos = SimInfoHolder.SimInfo
					.getSimList(context.getApplicationContext());
			int size = simInfos.size();
			Log.i("sim", "getDataType PLATFORM_MTK size = " + size);
			if (size > 0) {
				// Two MTK entries give 13 (two SIMs), one gives 32 (one SIM), and none leaves 0.
				res = size == 2 ? 13 : 32;
			}
		} else if (platform.equals("qcom")) {
			MSimTelephonyHelper telemanager = new MSimTelephonyHelper(context);
			Log.i("DataConnStates",
					"PLATFORM_QUALCOMM telemanager.isSupportMSim() = "
							+ telemanager.isMultiSimEnabled());
			if (telemanager.isMultiSimEnabled()) {
				bsim1 = telemanager.hasIccCard(0);
				bsim2 = telemanager.hasIccCard(1);
				Log.i("sim", "getDataType bsim1 = " + bsim1 + " bsim2 = "
						+ bsim2);
				// Both cards give 23, neither gives 21, and exactly one gives 22.
				res = (bsim1 && bsim2) ? 23
						: ((!bsim1 && !bsim2) ? 21 : 22);
			} else {
				bsim1 = dataController.hasSim1();
				bsim2 = dataController.hasSim2();
				res = (bsim1 && bsim2) ? 23
						: ((!bsim1 && !bsim2) ? 21 : 22);
			}
		} else if (platform.equals("intel")) {
			bsim1 = dataController.hasSim1();
			res = bsim1 ? 32 : 31;
		} else {
			bsim1 = dataController.hasSim1();
			res = bsim1 ? 1 : 0;
		}
		return res;
	}

	public int getSimSlotCount() {
		int simSize = 0;
		simSize = getSimCount();
		return simSize;
	}

	// -1: no SIM, 0/1: data off/on, 2/3: data on SIM slot one/two
	public int getDataState() {
		int connectState = 0;
		String platform = PlatformUtils.getPlatform();
		int simSize = getSimCount();

		if (simSize > 1) {
			if (platform.equals("mtk")) {
				// The data SIM id from settings is matched against each SIM's subId to find its
				// slot; an id of 0 or less, or no match, reports data off.
				long connectId = dataController.getDataSimId();
				if (connectId <= 0)
					return 0;
				List<SimInfoHolder.SimInfo> siminfos = SimInfoHolder.SimInfo
						.getSimList(context);
				for (SimInfoHolder.SimInfo siminfo : siminfos) {
					Log.d("DataConnStates", "mSimId:" + siminfo.subId
							+ " , mSlot" + siminfo.slot);
					if (siminfo.subId == connectId) {
						if (siminfo.slot == 0)
							return 2;
						else if (siminfo.slot == 1)
							return 3;
					}
				}
				return 0;
			} else if (platform.equals("qcom")) {
				MSimTelephonyHelper telmanager = new MSimTelephonyHelper(
						context);
				connectState = telmanager.getMultiSimDataCall();
				Log.i("sim", "qualcomm connectState = " + connectState
						+ " getDataState = " + telmanager.getDataState());
				boolean mobileData = dataController.isMobileDataEnabled();
				if (!mobileData)
					return 0;
				// multi_sim_data_call 0 or 1 names the slot; any other value falls through to the
				// final return 0.
				if (connectState == 0) {
					return 2;
				} else if (connectState == 1) {
					return 3;
				}
			} else {
				return 0;
			}
		} else if (simSize == 1) {
			PowerLog.logIfEnabled("data connection ", "getDataState simSize == 1");
			boolean mobileData = dataController.isMobileDataEnabled();
			PowerLog.logIfEnabled("data connection ", "getDataState mobileData:" + mobileData);
			return mobileData ? 1 : 0;
		} else if (simSize == 0) {
			return -1;
		}
		return 0;
	}

	/**
	 * Picks the next state in a cycle. With two SIMs, off (0) or no SIM (-1) goes to slot one (2),
	 * slot one goes to slot two (3), and anything else goes to off. With one SIM or none, 0 goes
	 * to 1 and anything else goes to 0.
	 */
	public int mapDataState(int nowDataState) {
		int simSize = getSimCount();
		int dataState = 2;
		if (simSize > 1) {
			if (nowDataState < 1) {
				dataState = 2;
			} else {
				if (nowDataState == 2) {
					dataState = 3;
				} else {
					dataState = 0;
				}
			}
		} else {
			if (nowDataState == 0)
				dataState = 1;
			else
				dataState = 0;
		}

		return dataState;
	}

	// 0: data off, 1: data on, 2/3: data on SIM slot one/two
	public void setDataState(int dataState) {
		String platform = PlatformUtils.getPlatform();
		// Values outside 0 to 3, including -1, are ignored.
		if (dataState >= 0 && dataState <= 3) {
			switch (dataState) {
			case 1:
				dataController.setMobileData(true);
				break;
			case 0:
				dataController.setMobileData(false);
				break;
			case 2:
				// Qualcomm turns data on and then sets the preferred data subscription, while
				// other platforms only broadcast the slot's SIM id.
				if (platform.equals("qcom")) {
					dataController.setMobileData(true);
					MSimTelephonyHelper simmanager = new MSimTelephonyHelper(
							context);
					simmanager.setPreferredDataSub(0);

				} else {
					dataController.setDataSimId(getSimIdForSlot(0));
				}
				break;
			case 3:
				if (platform.equals("qcom")) {
					dataController.setMobileData(true);
					MSimTelephonyHelper simmanager = new MSimTelephonyHelper(
							context);
					simmanager.setPreferredDataSub(1);

				} else {
					dataController.setDataSimId(getSimIdForSlot(1));
				}
				break;
			}
		}
	}

	private long getSimIdForSlot(int slot) {
		// Looks up the SIM info row for the slot and returns its subId, the id that setDataSimId
		// broadcasts.
		SimInfoHolder.SimInfo simInfo = SimInfoHolder.SimInfo.getSimBySlot(context, slot);
		return simInfo.subId;
	}
}
