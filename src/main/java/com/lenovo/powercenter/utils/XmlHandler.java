/*
 * Parses a mode configuration XML document with SAX into a ModeInfo object. startElement records
 * the current element name and starts a fresh ModeInfo at each ModeConfig element. characters
 * converts the text of known child elements to int and stores it through the matching setter.
 * endElement clears the name again. After parsing, getModeInfo returns the object built from the
 * last ModeConfig element, or null if the document had none.
 */
package com.lenovo.powercenter.utils;

import com.lenovo.powercenter.bean.ModeInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlHandler extends DefaultHandler {

    /**
     * Name of the element whose text is being read; null between elements.
     */
    private String currentTag;

    /**
     * Result under construction. It stays null until a ModeConfig element opens, and any text
     * arriving before that is dropped by the check in characters.
     */
    private ModeInfo modeInfo;

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {

        // Each recognised element name selects exactly one setter; text under ModeConfig itself or
        // under unknown elements changes nothing.
        if(modeInfo != null) {

            // 超时时间
            if("TimeOut".equals(currentTag)) {

                String timeout = new String(ch, start, length);
                modeInfo.setTimeout(ToInt(timeout));
            }
            // Wlan状态
            if("Wifi".equals(currentTag)) {

                String wlan = new String(ch, start, length);
                modeInfo.setWifi(ToInt(wlan));
            }
            // 铃声
            if("Ringtone".equals(currentTag)) {

                String ringtone = new String(ch, start, length);
                modeInfo.setRingtone(ToInt(ringtone));
            }
            // 振动
            if("Vibrator".equals(currentTag)) {

                String vibrator = new String(ch, start, length);
                modeInfo.setVibrator(ToInt(vibrator));
            }
            // 感应自动旋转
            if("AutoRotate".equals(currentTag)) {

                String autoRotate = new String(ch, start, length);
                modeInfo.setAutorotate(ToInt(autoRotate));
            }
            // 屏幕亮度
            if("Brightness".equals(currentTag)) {

                String brightness = new String(ch, start, length);
                modeInfo.setBrightness(ToInt(brightness));
            }
            // Airplane mode状态
            if("Airplane".equals(currentTag)) {

                String ariplane = new String(ch, start, length);
                modeInfo.setAirplane(ToInt(ariplane));
            }
            // data状态
            if("Data".equals(currentTag)) {

                String data_communication = new String(ch, start, length);
                modeInfo.setData(ToInt(data_communication));
            }
            // 自动同步状态
            if("AutoSync".equals(currentTag)) {

                String autosync = new String(ch, start, length);
                modeInfo.setAutosync(ToInt(autosync));
            }
            // Bluetooth状态
            if("Bluetooth".equals(currentTag)) {

                String bluetooth = new String(ch, start, length);
                modeInfo.setBluetooth(ToInt(bluetooth));
            }
        }
    }

    @Override
    public void endDocument() throws SAXException {

        super.endDocument();
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        // Clearing here keeps text between a closing tag and the next opening tag from being
        // parsed into the previous field.
        currentTag = null;
    }

    public ModeInfo getModeInfo() {

        return modeInfo;
    }

    @Override
    public void startDocument() throws SAXException {

        super.startDocument();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        currentTag = qName;

        if("ModeConfig".equals(currentTag)) {

            try {

                if(modeInfo != null) {

                    modeInfo = null;
                }
                // A later ModeConfig replaces the earlier object, so values set under it are
                // discarded.
                modeInfo = new ModeInfo();
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }

    private int ToInt(String str) {

        // Unparseable text, such as "on" or an empty string, is logged and stored as 0 instead of
        // aborting the parse.
        int value = 0;
        try {

            value = Integer.parseInt(str);
        } catch (NumberFormatException e) {

            PowerLog.e("XmlHandler", e.getMessage(), e);
        }
        return value;
    }
}
