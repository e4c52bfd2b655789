package com.velnenor.sonymap.domain.xml;

import com.velnenor.debug.Debug;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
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
 * A parser that takes an xml-encoded floor from a data source (such as a file) and
 * builds it into an {@link XFloor}
 */
public class FloorParser {

    private FloorParser() {
    }

    /**
     * Parses a floor from an xml file.
     *
     * @param input file to read from, must support being opened with FileInputStream
     * @return XFloor with parsed contents
     * @throws IOException if any kind of error happened
     */
    public static XFloor parseFloor(File input) throws IOException{
        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(input));
            return parseFloor(is);
        } finally {
            // Opened here, so it is also closed here, even when parsing throws.
            if (is != null) is.close();
        }
    }

    /**
     * Parses a floor from an input stream.
     * @param is InputStream to read from
     * @return XFloor with parsed contents
     * @throws IOException if any kind of error happened
     */
    public static XFloor parseFloor(InputStream is) throws IOException {
        // The caller keeps ownership of the stream, which stays open. Returns null if no building
        // element closes.
        try{
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // The handler matches the local name, which only a namespace-aware parser reports.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // Turning off external entities is best effort. A parser that rejects either feature
            // keeps its defaults.
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXNotRecognizedException | SAXNotSupportedException ignored) {
                // parser does not let these be configured; keep its defaults
            }
            FloorHandler handler = new FloorHandler();
            xr.setContentHandler(handler);
            xr.parse(new InputSource(is));
            return handler.getFloor();
        } catch(ParserConfigurationException | SAXException | RuntimeException e) {
            if (Debug.DEBUGMODE) Debug.D.logE(FloorParser.class,e);
            throw new IOException(e);
        }
    }
}
