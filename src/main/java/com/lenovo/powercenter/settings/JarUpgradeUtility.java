/*
 * Decides whether a newer root service jar ships with the app by comparing the version in the
 * asset jar_config.xml with the version stored through ModeSettingsHelper. readJarConfig parses
 * the Item elements into a name-to-version map. getLatestJarVersion takes the "rootservice.jar"
 * entry from it, or 0 if there is none. upgradeRootServiceJar stores the bundled number and calls
 * ClassicModeAssistor.destroyService only when it is higher. A config that fails to parse or lacks
 * the entry reads as 0, so no upgrade happens unless the stored version is below 0.
 */
package com.lenovo.powercenter.settings;

import android.content.Context;

import com.lenovo.powercenter.classicmode.apps.ClassicModeAssistor;
import com.lenovo.powercenter.util.PowerLog;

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
    private static int getLatestJarVersion(Context context) {
        Map<String, Integer> jarConfig = readJarConfig(context);
        // The containsKey check is needed because get returns null for an absent key, and unboxing
        // that null to int would throw NullPointerException.
        if (jarConfig.containsKey("rootservice.jar")) {
            return jarConfig.get("rootservice.jar");
        }
        else {
        return 0;
    }
    }
    
    public static final void upgradeRootServiceJar(Context context) {
        if (context == null){
            throw new IllegalArgumentException();
        }
        ModeSettingsHelper settings = new ModeSettingsHelper(context);
        int preVersion = settings.getRootserviceJarVersion();
        int lastestVersion = getLatestJarVersion(context);
        PowerLog.logDebug("JarUpgradeUtility",
                  "updateRootServiceJarIfNeeded preVersion = " + preVersion
                          + " lastestVersion = " + lastestVersion);
        // The comparison is strict, so an equal or older bundled version does nothing. For
        // example, stored 3 and bundled 4 stores 4 and destroys the service; the next call sees 4
        // against 4 and skips.
        if (lastestVersion > preVersion) {
            settings.setRootserviceJarVersion(lastestVersion);
            ClassicModeAssistor.destroyService();
        }
    }
    
    private static Map<String, Integer> readJarConfig(Context context) {
        if (context == null){
            throw new IllegalArgumentException();
        }

        // The capacity of 2 is only a sizing hint; the map grows as needed.
        Map<String, Integer> jarConfig = new HashMap<String, Integer>(2);
        InputStream inputStream = null;
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();

        try {
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            inputStream = context.getResources().getAssets().open("jar_config.xml");
            Document document = builder.parse(inputStream);
            Element roolElement = document.getDocumentElement();
            // getElementsByTagName matches Item elements at any depth under the root, not only
            // direct children.
            NodeList childNodes = roolElement.getElementsByTagName("Item");
            int count = childNodes.getLength();
            for (int i = 0; i < count; i++) {
                Element child = (Element)childNodes.item(i);
                if (child != null) {
                    String name = child.getAttribute("name");
                    String version = child.getAttribute("version");
                    // A non-numeric version throws NumberFormatException, which ends the loop
                    // through the catch below. Items read before it stay in the map and later ones
                    // are dropped. A repeated name overwrites the earlier version.
                    jarConfig.put(name,Integer.valueOf(version));
                }
            }
        } catch (Exception e) {
            PowerLog.logErrorWithThrowable("JarUpgradeUtility",e.getMessage(), e);
        } finally {
            // Closing in finally releases the asset stream even when parsing failed partway.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                PowerLog.logError("JarUpgradeUtility",e.getMessage());
            }
        }
        return jarConfig;
    }
}
