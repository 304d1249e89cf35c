/*
 * Walks the XML stream once with a pull parser and keeps the trimmed text of every url and prefix
 * element it meets, so a later element of the same name replaces an earlier one; a missing element
 * leaves its getter returning null.
 */
package com.zalletia.belnenex;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the bundled res/raw/update.xml:
 * <update><url>version file URL</url><prefix>SSID prefixes, colon-separated</prefix></update>
 */
public class ParseUpdateXmlService {
    private String belneNexURL;
    private String devicePrefix;

    public static ParseUpdateXmlService parse(InputStream in) throws XmlPullParserException, IOException {
        ParseUpdateXmlService result = new ParseUpdateXmlService();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                if ("url".equals(parser.getName())) {
                    // nextText leaves the parser on the element's end tag, so the next() at the
                    // bottom of the loop continues after that element.
                    result.belneNexURL = parser.nextText().trim();
                } else if ("prefix".equals(parser.getName())) {
                    result.devicePrefix = parser.nextText().trim();
                }
            }
            event = parser.next();
        }
        return result;
    }

    public String getBelneNexURL() {
        return belneNexURL;
    }

    public String getDevicePrefix() {
        return devicePrefix;
    }
}
