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
 * A parser that takes an xml-encoded campus from a data source (such as a file) and
 * builds it into an {@link com.velnenor.sonymap.domain.xml.XCampus}
 */
public class CampusParser {

    private CampusParser() {
    }

    /**
     * Parses a campus from an xml file.
     *
     * @param input file to read from, must support being opened with FileInputStream
     * @return XCampus with parsed contents
     * @throws java.io.IOException if any kind of error happened
     */
    public static XCampus parseCampus(File input) throws IOException{
        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(input));
            return parseCampus(is);
        } finally {
            // The stream is opened here, so it is also closed here, even when parsing throws.
            if (is != null) is.close();
        }
    }

    /**
     * Parses a campus from an input stream.
     * @param is InputStream to read from
     * @return XCampus with parsed contents
     * @throws IOException if any kind of error happened
     */
    public static XCampus parseCampus(InputStream is) throws IOException {
        // The stream is left open because the caller owns it. Returns null if no osm element
        // closes.
        try{
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // The handler matches the local name, which only a namespace-aware parser reports.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // Disabling external entities is best effort. A parser that rejects either feature
            // keeps its defaults.
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXNotRecognizedException | SAXNotSupportedException ignored) {
                // parser does not let these be configured; keep its defaults
            }
            CampusHandler handler = new CampusHandler();
            xr.setContentHandler(handler);
            xr.parse(new InputSource(is));
            return handler.getCampus();
        } catch(ParserConfigurationException | SAXException | RuntimeException e) {
            if (Debug.DEBUGMODE) Debug.D.logE(CampusParser.class,e);
            throw new IOException(e);
        }
    }
}
