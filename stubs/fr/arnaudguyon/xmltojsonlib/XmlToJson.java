/*
 * Stand-in for the XmlToJson library (fr.arnaudguyon.xmltojsonlib), which Maven Central does not
 * serve. A small working replacement with only the members the app calls, written from what the
 * news screen reads:
 * - the root element becomes the only key of the returned object;
 * - an element with neither attributes nor child elements becomes its trimmed text (a String);
 * - any other element becomes an object: its attributes and child elements are keys, and its
 *   text, if any, is under "content";
 * - an element name met more than once under the same parent becomes an array of the values, in
 *   document order.
 * XML that cannot be read gives null.
 */
package fr.arnaudguyon.xmltojsonlib;

import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

public class XmlToJson {

    private static final String TAG = "XmlToJson";
    private static final String CONTENT = "content";

    private final JSONObject json;

    private XmlToJson(JSONObject json) {
        this.json = json;
    }

    /**
     * @return the XML as a JSONObject, null when the XML could not be read
     */
    public JSONObject toJson() {
        return json;
    }

    public static class Builder {

        private final InputStream inputStream;
        private final String inputEncoding;

        /**
         * @param inputEncoding the encoding of the stream, null for UTF-8
         */
        public Builder(InputStream inputStream, String inputEncoding) {
            this.inputStream = inputStream;
            this.inputEncoding = inputEncoding;
        }

        public XmlToJson build() {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(inputStream, inputEncoding == null ? "utf-8" : inputEncoding);
                int event = parser.next();
                while (event != XmlPullParser.START_TAG) {
                    if (event == XmlPullParser.END_DOCUMENT) {
                        throw new XmlPullParserException("No root element");
                    }
                    event = parser.next();
                }
                JSONObject root = new JSONObject();
                root.put(parser.getName(), readElement(parser));
                return new XmlToJson(root);
            } catch (XmlPullParserException | IOException | JSONException e) {
                Log.e(TAG, e.toString());
                return new XmlToJson(null);
            }
        }
    }

    /**
     * Reads the element the parser stands on, up to its end tag.
     */
    private static Object readElement(XmlPullParser parser)
            throws XmlPullParserException, IOException, JSONException {
        JSONObject object = new JSONObject();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            object.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        StringBuilder text = new StringBuilder();
        int event = parser.next();
        while (event != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                put(object, parser.getName(), readElement(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document");
            }
            event = parser.next();
        }
        String content = text.toString().trim();
        if (object.length() == 0) {
            return content;
        }
        if (!content.isEmpty()) {
            object.put(CONTENT, content);
        }
        return object;
    }

    /**
     * A name met again under the same parent turns its value into an array.
     */
    private static void put(JSONObject object, String name, Object value) throws JSONException {
        Object current = object.opt(name);
        if (current == null) {
            object.put(name, value);
        } else if (current instanceof JSONArray) {
            ((JSONArray) current).put(value);
        } else {
            object.put(name, new JSONArray().put(current).put(value));
        }
    }
}
