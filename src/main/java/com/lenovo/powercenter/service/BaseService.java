/*
 * Service that returns null from onBind, so it cannot be bound. It mixes the FeatureFlags and
 * Constants interfaces into any subclass.
 */
package com.lenovo.powercenter.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lenovo.powercenter.util.Constants;
import com.lenovo.powercenter.util.FeatureFlags;

public class BaseService extends Service implements FeatureFlags, Constants {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
