/*
 * Turns a style XML document into Style objects and general colors inside a StyleData. Each
 * element whose name ends in style or general opens a map of child values on a stack. Nested tag
 * elements and text content fill that map, and the closing element sorts its entries into colors
 * and plain tags. Tag keys inside an order element build the style order, and a name tag elsewhere
 * sets the style set's name. The handler relies on SAX calling startElement, then any characters,
 * then endElement for the same element.
 */
package com.ericsson.android.indoormaps.parser;

import android.net.Uri;

import com.ericsson.android.indoormaps.data.StyleData;
import com.ericsson.indoormaps.style.Colors;
import com.ericsson.indoormaps.style.Style;
import com.ericsson.indoormaps.xml.XMLConstants;
import com.velnenor.debug.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StyleHandler extends DefaultHandler {

        /**
         * True between the start and end of a style or general element. It is a flag, not a
         * counter, so closing a nested one clears it for the outer one too.
         */
        private boolean mInStyleOrGeneralTag = false;
        private String mCurrentTag;
        /**
         * Keys from order tags in document order; the same list goes to StyleData after every such
         * tag and is never cleared.
         */
        private final ArrayList<String> mOrder;
        /**
         * Holds the key and then the value of each open style, so endElement pops the value before
         * the key.
         */
        private final Stack<String> mStack;
        private final Stack<HashMap<String, String>> mTagStack;
        private final StyleData mStyleData;
        private boolean mInOrderTag;
        /**
         * Key and value of the most recent tag inside a style or general element.
         */
        private String mKey;
        private String mValue;
        /**
         * Text gathered since the last start or end tag.
         */
        private final StringBuilder mText = new StringBuilder();

        public StyleHandler(StyleData styleData) {
            mStyleData = styleData;
            mOrder = new ArrayList<String>();
            mStack = new Stack<String>();
            mTagStack = new Stack<HashMap<String, String>>();
        }

        @Override
        public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
                throws SAXException {
            if (localName.equals("order")) {
                mInOrderTag = true;
            } else if (localName.equals("tag")) {
                // Keys are always URI-decoded, and values only when they do not start with #.
                final String key = Uri.decode(attributes.getValue("k"));
                String v = attributes.getValue("v");
                if (mInStyleOrGeneralTag) {
                    // It's a color tag, so don't decode the value in case it's a
                    // hex-color, i.e. "#CC000000"
                    if (!v.startsWith("#")) {
                        v = Uri.decode(v);
                    }

                    mKey = key;
                    mValue = v;
                } else if (mInOrderTag) {
                    mOrder.add(key);
                } else if (key.equals("name")) {
                    // The name is taken from the raw attribute, without decoding.
                    mStyleData.setName(attributes.getValue("v"));
                }

            } else if (localName.endsWith("style")) {
                // Any element name ending in style opens a style, keyed by its own k and v
                // attributes.
                mInStyleOrGeneralTag = true;
                String key = Uri.decode(attributes.getValue("k"));
                mStack.push(key);
                String v = attributes.getValue("v");
                // v may be a hex number: don't decode it
                if (!v.startsWith("#")) {
                    v = Uri.decode(v);
                }
                mStack.push(v);
                mTagStack.push(new HashMap<String, String>());
            } else if (localName.endsWith("general")) {
                mInStyleOrGeneralTag = true;
                mTagStack.push(new HashMap<String, String>());
            } else if (localName.equals(XMLConstants.TAG_STYLESCHEMA)) {
                if (Debug.DEBUGMODE) {
                    Debug.D.logD(getClass(), "------Styles parsing started------");
                }
            }

            // Recorded so characters can file text under the current element's name.
            mCurrentTag = localName;
            mText.setLength(0);
        }

        @Override
        public void endElement(final String uri, final String localName, final String qName) throws SAXException {
            mText.setLength(0);
            if (localName.endsWith("style")) {
                HashMap<String, String> tags = mTagStack.pop();

                String v = mStack.pop();
                String k = mStack.pop();

                Style style = new Style(k, v);
                // See which tags are colors and add them
                for (Map.Entry<String, String> e : tags.entrySet()) {
                    String key = e.getKey();
                    String value = e.getValue();

                    // Keys StyleData knows as colors become int colors; any other entry is kept as
                    // a plain tag.
                    if (StyleData.isKnownColor(key)) {
                        style.addColor(key, setColor(value, key));
                    } else {
                        style.addTag(key, value);
                    }
                }
                // The last tag read in this style is added once more as a plain tag, after the map
                // entries, and then cleared.
                if (mValue != null) {
                    style.addTag(mKey, mValue);
                    mValue = null;
                }

                mStyleData.addStyle(k, v, style);
                mInStyleOrGeneralTag = false;
            } else if (localName.endsWith("tag")) {
                if (mInOrderTag) {
                    // The whole growing order list is stored again after each order tag.
                    mStyleData.setStyleOrder(mOrder);
                } else if (mInStyleOrGeneralTag) {
                    // The pair lands in the innermost open map, replacing any earlier value for
                    // the same key.
                    HashMap<String, String> tags = mTagStack.peek();
                    tags.put(mKey, mValue);

                }
            } else if (localName.endsWith("general")) {
                HashMap<String, String> tags = mTagStack.pop();
                // In the general tag there should only be colors
                for (Map.Entry<String, String> e : tags.entrySet()) {
                    String key = e.getKey();
                    String value = e.getValue();

                    if (StyleData.isKnownColor(key)) {
                        mStyleData.addGeneralColor(key, setColor(value, key));
                    } else {
                        if (Debug.DEBUGMODE) {
                            Debug.D.logE(getClass(), "Unknown general color: " + key + ":" + value);
                        }
                    }
                }

                mInStyleOrGeneralTag = false;
            } else if (localName.equals("order")) {
                mInOrderTag = false;
            }
        }

        @Override
        public void characters(char ch[], int start, int length) throws SAXException {
            // SAX may split one text run over several calls, so the text accumulates and the entry
            // is rewritten with the full run each time. Text that is only whitespace stores
            // nothing. Popping and pushing back edits the top map in place.
            mText.append(ch, start, length);
            String s = mText.toString();
            String ucS = s.trim().toUpperCase(Locale.US);
            if (ucS.length() > 0) {
                HashMap<String, String> tags = mTagStack.pop();
                tags.put(mCurrentTag, s);
                mTagStack.push(tags);
            }

            super.characters(ch, start, length);

        }

        /**
         * Null gives the default color for that tag name; any other text is parsed as hex.
         */
        private int setColor(String theColor, String tagColor) {
            int color;
            if (theColor != null) {
                color = decodeHex(theColor);

            } else {
                // Set default color
                color = Colors.getDefaultColor(tagColor);
            }

            return color;
        }

        // Decodes a hex color encoded as a string into an int.
        private int decodeHex(String hexColor) {
            int result = 0;
            try {
                // Long.decode accepts #, 0x or decimal forms: #CC000000 gives 3422552064, and its
                // low 32 bits as an int are -872415232. Text it cannot parse yields 0.
                Long l = Long.decode(hexColor);
                result = l.intValue();
            } catch (NumberFormatException e) {
                if (Debug.DEBUGMODE) {
                    Debug.D.logE(getClass(), "StyleHandler.decodeHex()", e);
                }
            }

            return result;
        }
}
