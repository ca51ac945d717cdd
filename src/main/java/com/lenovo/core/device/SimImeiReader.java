/*
 * Picks a device ID for one SIM slot by trying three sources in order: the provider's per-slot
 * value, then a reflective getDeviceIdGemini(slot) on TelephonyManager, then plain getDeviceId().
 * Null and empty both count as missing.
 */
package com.lenovo.core.device;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SimImeiReader {
	
	public String getImei(Context context, int simId){
		String imei = SimDeviceIdProvider.getInstance(context).getDeviceId(simId);
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		if (imei == null || imei.length() == 0) {
			try {
				imei = (String) ReflectUtil.invokeMethod(tm, "getDeviceIdGemini", new Class[]{int.class}, simId);
			} catch (Exception e) {
			}	
		}
		
		if ((imei == null || imei.length() == 0) && tm != null) {
			imei = tm.getDeviceId();
		}
		
		return imei;
	}

}
