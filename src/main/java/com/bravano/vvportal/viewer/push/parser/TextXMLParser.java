package com.bravano.vvportal.viewer.push.parser;

import android.util.Xml;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a page's search XML (PDFDocument.textToXMLFile): one c element per character in reading
 * order, so character i of the content is the i-th c element.
 */
public class TextXMLParser {

    /** The page text, or null when there is no stream or it is not such XML. */
    public String getPageContent(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            StringBuilder sb = new StringBuilder();
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "c".equals(parser.getName())) {
                    sb.append(parser.nextText());
                }
                event = parser.next();
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception ignored) {
            }
        }
    }
}
