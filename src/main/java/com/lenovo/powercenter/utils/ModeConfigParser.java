/*
 * Loads the default settings of a named mode from an asset XML file and flattens them into a map.
 * getDefaultModeConfig picks the asset: "mode_alarm", "mode_radio" (which reads mode_call.xml) or
 * "mode_net". getModeMap then SAX-parses it with XmlHandler and copies the resulting ModeInfo into
 * ten named keys. An unknown mode, a missing asset or a parse failure returns null, and a null
 * mode throws NullPointerException.
 */
package com.lenovo.powercenter.utils;

import android.content.Context;

import com.lenovo.powercenter.bean.ModeInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class ModeConfigParser {

	public static Map<String, Integer> getDefaultModeConfig(Context context,
			String mode) {
		InputStream is = null;

		try {
			if (mode.equals("mode_alarm")) {
				is = context.getResources().getAssets()
						.open("mode_alarm.xml");
				// Returning from inside try still runs the finally block, so the stream is closed
				// after getModeMap has consumed it.
				return getModeMap(is);
			}

			if (mode.equals("mode_radio")) {
				is = context.getResources().getAssets()
						.open("mode_call.xml");
				return getModeMap(is);
			}

			if (mode.equals("mode_net")) {
				is = context.getResources().getAssets()
						.open("mode_net.xml");
				return getModeMap(is);
			}
		} catch (IOException e) {
			PowerLog.e("XmlParse", e.getMessage(), e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Reached for an unrecognized mode or when opening the asset throws.
		return null;
	}

	private static Map<String, Integer> getModeMap(InputStream is) {
		try {
			Map<String, Integer> modeConfigMap = new HashMap<String, Integer>();
			XmlHandler xmlhandler = null;
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser saxParser = factory.newSAXParser();
			xmlhandler = new XmlHandler();
			saxParser.parse(is, xmlhandler);
			ModeInfo modeInfo = xmlhandler.getModeInfo();
			// If the handler produced no ModeInfo, an empty map is returned. This differs from a
			// parse failure, which returns null.
			if (modeInfo != null) {
				modeConfigMap.put("wifi", modeInfo.getWifi());
				modeConfigMap.put("data", modeInfo.getData());
				modeConfigMap.put("brightness",
						modeInfo.getBrightness());
				modeConfigMap.put("autorotate",
						modeInfo.getAutorotate());
				modeConfigMap.put("timeout", modeInfo.getTimeout());
				modeConfigMap.put("vibrator",
						modeInfo.getVibrator());
				modeConfigMap.put("ringtone", modeInfo.getRingtone());
				modeConfigMap.put("airplane", modeInfo.getAirplane());
				modeConfigMap.put("bluetooth",
						modeInfo.getBluetooth());
				modeConfigMap
						.put("autosync", modeInfo.getAutosync());
			}

			return modeConfigMap;
		} catch (ParserConfigurationException e) {
			PowerLog.e("XmlParse", e.getMessage(), e);
		} catch (SAXException e) {
			PowerLog.e("XmlParse", e.getMessage(), e);
		} catch (IOException e) {
			PowerLog.e("XmlParse", e.getMessage(), e);
		}

		return null;
	}

}
