package unnamed;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Reads the update server's version file, e.g. <config><version>2</version></config>,
 * into a map of each innermost element's name to its text.
 */
public class ConfigParser {

    public HashMap<String, String> parse(InputStream in) throws XmlPullParserException, IOException {
        HashMap<String, String> map = new HashMap<String, String>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        String name = null;
        String text = "";
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                name = parser.getName();
                text = "";
            } else if (event == XmlPullParser.TEXT) {
                text = parser.getText();
            } else if (event == XmlPullParser.END_TAG) {
                // only an element with no child elements gives an entry
                if (name != null) {
                    map.put(name, text.trim());
                }
                name = null;
            }
            event = parser.next();
        }
        return map;
    }
}
