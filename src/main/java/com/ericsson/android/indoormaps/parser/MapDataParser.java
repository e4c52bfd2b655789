/*
 * Parses a map XML stream into a MapData supplied by the caller and returns that same object. It
 * does this with a SAX reader driven by MapDataHandler.
 */
package com.ericsson.android.indoormaps.parser;

import com.ericsson.android.indoormaps.data.MapData;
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
 * Reads XML from an InputStream into a MapData data structure.
 */
public class MapDataParser {

    /**
     * Fills mapData in place and returns it. Any setup or XML error reaches the caller as an
     * IOException, and mapData may be partly filled when that happens.
     */
    public static MapData parseMap(final int mapId, final MapData mapData, final InputStream in) throws IOException {
        final long start = System.currentTimeMillis();
        readXML(mapData, in);
        if (Debug.DEBUGMODE) {
            // Elapsed milliseconds divided by 1000, so 1534 ms logs as about 1.534 seconds.
            final double timeUsed = (System.currentTimeMillis() - start) / 1000.0f;
            Debug.D.logW(MapDataParser.class, "MapDataParserTask.run() took: " + timeUsed);
        }
        return mapData;
    }

    private static void readXML(final MapData mapData, final InputStream in) throws IOException {
        try {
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
                    Debug.D.logE(MapDataParser.class, e);
                }
            }
            final MapDataHandler xmlHandler = new MapDataHandler(mapData);
            xr.setContentHandler(xmlHandler);
            // Parse the xml-data from the stream.
            xr.parse(new InputSource(in));
            // Parsing has finished.
        } catch (final ParserConfigurationException e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(MapDataParser.class, e);
            }
            // The cause is logged only in debug builds and is not attached to the IOException.
            throw new IOException();
        } catch (final SAXException e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(MapDataParser.class, e);
            }
            throw new IOException();
        }
    }
}
