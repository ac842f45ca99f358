/*
 * Parses a flat XML map from a stream into key/value pairs by tracking depth. Each element
 * directly under the root opens a new value buffer, text inside it is appended, and its end tag
 * stores the trimmed text under its name attribute.
 */
package com.quatelix.ota.common;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Reads a map file of the form
 * &lt;map&gt;&lt;string name="key"&gt;value&lt;/string&gt;...&lt;/map&gt;
 * into a HashMap. Every value is taken as text, whatever the element name; an element without
 * text gives an empty string.
 */
public class XmlUtils {

    public static HashMap<String, String> readMapXml(InputStream in)
            throws XmlPullParserException, IOException {
        HashMap<String, String> map = new HashMap<String, String>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        String name = null;
        StringBuilder value = null;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                // Depth 2 means a direct child of the root. Deeper tags do not reset the buffer,
                // so their text joins the parent's value.
                if (parser.getDepth() == 2) {
                    name = parser.getAttributeValue(null, "name");
                    value = new StringBuilder();
                }
            } else if (event == XmlPullParser.TEXT) {
                if (value != null) {
                    value.append(parser.getText());
                }
            } else if (event == XmlPullParser.END_TAG) {
                // A child without a name attribute is dropped. A repeated name overwrites the
                // earlier value, since HashMap.put replaces it.
                if (parser.getDepth() == 2 && name != null) {
                    map.put(name, value.toString().trim());
                }
                if (parser.getDepth() == 2) {
                    // Clearing the buffer here keeps whitespace between children out of the next
                    // value.
                    name = null;
                    value = null;
                }
            }
            event = parser.next();
        }
        return map;
    }
}
