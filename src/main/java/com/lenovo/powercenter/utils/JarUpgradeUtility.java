/*
 * Decides whether the root service must be torn down after an upgrade by comparing the
 * rootservice.jar version listed in the jar_config.xml asset with the version saved in
 * ModeSettings. getJarConfigMap parses the asset again on every call into a name-to-version map.
 * getJarConfiguration looks one name up in that map. updateRootServiceJarIfNeeded compares the two
 * versions and saves the newer one.
 */
package com.lenovo.powercenter.utils;

import android.content.Context;

import com.lenovo.powercenter.classicmode.tools.ClassicModeAssistor;
import com.lenovo.powercenter.data.ModeSettings;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JarUpgradeUtility {

	private static int getJarConfiguration(Context context, String jarName) {
		Map<String, Integer> jarConfigMap = getJarConfigMap(context);
		// A name missing from the asset, or an asset that failed to parse, yields 0.
		if (jarConfigMap.containsKey(jarName)) {
			return jarConfigMap.get(jarName);
		}

		return 0;
	}

	public static final void updateRootServiceJarIfNeeded(Context context) {
		if (context == null) {
			throw new IllegalArgumentException();
		}

		ModeSettings modeSettings = new ModeSettings(context);
		int preVersion = modeSettings.getRootServiceJarVersionCode();
		int lastestVersion = getJarConfiguration(context, "rootservice.jar");
		PowerLog.d("JarUpgradeUtility", "updateRootServiceJarIfNeeded preVersion = "
				+ preVersion + " lastestVersion = " + lastestVersion);
		// The test is strictly greater than. For example, saved 3 and asset 4 stores 4 and
		// destroys the service, and a later call with 4 and 4 does nothing. The new version is
		// saved before the service is destroyed.
		if (lastestVersion > preVersion) {
			modeSettings.setRootServiceJarVersionCode(lastestVersion);
			ClassicModeAssistor.destoryService();
		}
	}

	private static Map<String, Integer> getJarConfigMap(Context context) {
		if (context == null) {
			throw new IllegalArgumentException();
		}

		Map<String, Integer> jarConfigMap = new HashMap<String, Integer>(2);
		DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dbuilder = null;
		InputStream is = null;
		try {
			dbuilder = dbfactory.newDocumentBuilder();
			is = context.getResources().getAssets().open("jar_config.xml");
			Document doc = dbuilder.parse(is);
			Element root1 = doc.getDocumentElement();
			NodeList elementList = root1.getElementsByTagName("Item");
			int count = elementList.getLength();
			for (int i = 0; i < count; ++i) {
				Element item = (Element) (elementList.item(i));
				if (item != null) {
					String name = item.getAttribute("name");
					// A later Item with the same name overwrites an earlier one. A missing or
					// non-numeric version makes Integer.valueOf throw, which ends the loop but
					// keeps the items read so far.
					jarConfigMap.put(name, Integer.valueOf(item.getAttribute("version")));
				}
			}
		} catch (Exception e) {
			// Any failure, including a missing asset, is only logged. The map is returned as it
			// stands, possibly empty, but never null.
			PowerLog.e("JarUpgradeUtility", e.getMessage(), e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					PowerLog.e("JarUpgradeUtility", e.getMessage());
				}
			}
		}
		return jarConfigMap;
	}

}
