package com.ericsson.android.indoormaps.parser;

import com.ericsson.android.indoormaps.data.StyleData;
import com.velnenor.debug.Debug;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * Reads XML from an InputStream into a StyleData data structure.
 */
public class StyleDataParser {

    /**
     * Fills styleData in place. Setup and XML errors are caught and only logged in debug builds,
     * so styleData may be left partly filled. Read errors reach the caller.
     */
    public static void parseStyle(final int styleId, final StyleData styleData, final InputStream in) throws IOException {
        final long start = System.currentTimeMillis();
        readStyle(styleData, in);
        if (Debug.DEBUGMODE) {
            // Elapsed time in seconds, so 1500 ms is logged as 1.5.
            final double timeUsed = (System.currentTimeMillis() - start) / 1000.0f;
            Debug.D.logW(StyleDataParser.class, "StyleParserTask.run() took: " + timeUsed);
        }
    }

    private static void readStyle(final StyleData styleData, final InputStream in) throws IOException {
        try {
            // A SAX XMLParser.
            final SAXParserFactory spf = SAXParserFactory.newInstance();
            // The handlers read localName, which only a namespace-aware parser fills in.
            spf.setNamespaceAware(true);
            final SAXParser sp = spf.newSAXParser();
            final XMLReader xr = sp.getXMLReader();
            // Do not resolve external entities where the parser allows turning them off.
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (final SAXNotRecognizedException | SAXNotSupportedException e) {
                if (Debug.DEBUGMODE) {
                    Debug.D.logE(StyleDataParser.class, e);
                }
            }
            final StyleHandler xmlHandler = new StyleHandler(styleData);
            xr.setContentHandler(xmlHandler);
            xr.parse(new InputSource(in));
        } catch (final ParserConfigurationException e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(StyleDataParser.class, e);
            }
        } catch (final SAXException e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(StyleDataParser.class, e);
            }
        } catch (final IOException e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(StyleDataParser.class, e);
            }
            throw e;
        }
    }
}
