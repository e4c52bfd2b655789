/*
 * Opens asset and raw resources as UTF-8 buffered readers, parses numbers leniently, builds a
 * display name from district, city and country code, and looks up a per-device integer offset.
 * findOffset lowercases the manufacturer and device name, reads the raw offset resource through
 * openResource, and picks a line by exact device match or by the longest listed device name that
 * is a prefix of the device. For one manufacturer the device name comes from findSonyId, which
 * reads a system property by reflection and falls back to the build device name. The parse helpers
 * return 0 instead of throwing, so callers cannot tell a parsed zero from bad or empty input.
 */
package com.velnenor.nlp.utils;

import android.content.Context;
import android.os.Build;

import com.velnenor.debug.Debug;
import com.velnenor.nlp.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

public class Utils {
    /**
     * Opens an asset by path. Returns null when context is null or the asset cannot be opened;
     * otherwise the caller receives the reader and is responsible for closing it.
     */
    public static BufferedReader openResource(Context context, String resID) {

        if (context == null)
            return null;

        InputStream inS = null;
        BufferedReader bufIn = null;

        try {
            inS = context.getAssets().open(resID);
            InputStreamReader inReader = new InputStreamReader(inS, "UTF-8");
            bufIn = new BufferedReader(inReader);

        } catch (IOException e) {
            // On failure the stream that was opened is closed, so the method returns only null and
            // no open stream.
            if (inS != null)
                try {
                    inS.close();
                } catch (IOException e1) {
                    if (Debug.DEBUGMODE) {
                        Debug.D.logE(Utils.class, e);
                    }
                }
        }
        return bufIn;
    }

    /**
     * Same as the asset variant but opens a raw resource by id; findOffset uses this one.
     */
    public static BufferedReader openResource(Context context, int resID) {

        if (context == null)
            return null;

        InputStream inS = null;
        BufferedReader bufIn = null;

        try {
            inS = context.getResources().openRawResource(resID);
            InputStreamReader inReader = new InputStreamReader(inS, "UTF-8");
            bufIn = new BufferedReader(inReader);

        } catch (IOException e) {
            if (inS != null)
                try {
                    inS.close();
                } catch (IOException e1) {
                    if (Debug.DEBUGMODE) {
                        Debug.D.logE(Utils.class, e);
                    }
                }
        }
        return bufIn;
    }

    /**
     * Example: district "Mitte", city "Berlin", cc "DE" gives "Mitte (Berlin),DE"; if district is
     * empty or equals city, the result is "Berlin,DE"; with only cc set it is "DE"; with city and
     * cc both empty, district is returned unchanged, even if null.
     */
    public static String getCellName(String district, String city, String cc) {
        String CellName = district;
        if (city != null && city.length() > 0) {
            if (CellName != null && CellName.length() > 0 && !equal(district, city)) {
                CellName = CellName + " (" + city + ")";
            } else {
                CellName = city;
            }
        }
        if (cc != null && cc.length() > 0) {
            if (CellName != null && CellName.length() > 0) {
                CellName = CellName + "," + cc;
            } else {
                CellName = cc;
            }
        }

        return CellName;
    }

    /**
     * Null-safe equality in which two nulls count as unequal, so getCellName treats a null
     * district as different from any city.
     */
    public static boolean equal(Object object1, Object object2) {
        return (object1 != null && object2 != null) ? object1.equals(object2) : false;
    }

    /**
     * Returns 0 for null, "", the literal "null", or any string that fails to parse.
     */
    public static int parseInt(String intString) {
        int value = 0;
        try {
            if (!isEmpty(intString))
                value = Integer.parseInt(intString);
        } catch (Exception e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(Utils.class, e);
            }
        }
        return value;
    }

    /**
     * Parses in the given radix, e.g. ("ff", 16) gives 255, and otherwise follows the same
     * 0-on-failure rule as the one-argument version.
     */
    public static int parseInt(String intString, int base) {
        int value = 0;
        try {
            if (!isEmpty(intString))
                value = Integer.parseInt(intString, base);
        } catch (Exception e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(Utils.class, e);
            }
        }
        return value;
    }

    public static float parseFloat(String floatString) {
        float value = 0f;
        try {
            if (!isEmpty(floatString))
                value = Float.parseFloat(floatString);
        } catch (Exception e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(Utils.class, e);
            }
        }
        return value;
    }

    public static double parseDouble(String doubleString) {
        double value = 0d;
        try {
            if (!isEmpty(doubleString))
                value = Double.parseDouble(doubleString);
        } catch (Exception e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(Utils.class, e);
            }
        }
        return value;
    }

    /**
     * The literal text "null" counts as empty, so values that went through string conversion of
     * null are treated as missing.
     */
    public static boolean isEmpty(String aString) {
        return aString == null || "".equals(aString) || "null".equals(aString);
    }

    /**
     * Offset lines have the form manufacturer,device,offset, and their manufacturer field must be
     * lowercase to match. Example: for device "c6603", the entries "c66" and "c660" are both full
     * prefixes and "c660" wins because it is longer. "c67" shares only two characters and is
     * skipped. Returns 0 when nothing matches.
     */
    public static int findOffset(Context context) {
        String device = null;
        String lowerCaseManufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
        if (lowerCaseManufacturer.equals("sony")) {
            device = findSonyId();
        } else {
            device = Build.DEVICE.toLowerCase(Locale.US);
        }
        // Starting at -1 lets an entry with an empty device field, which matches 0 characters,
        // still be chosen as a manufacturer-wide default.
        int bestMatchlen = -1;
        int bestMatchOffset = 0;
        if (device != null && !device.equals("")) {
            BufferedReader in = openResource(context, R.raw.offset);
            if (in != null) {
                try {
                    String line;
                    while ((line = in.readLine()) != null) {
                        String[] lineArray = line.split(",");
                        // Lines with fewer than three fields or another manufacturer are ignored.
                        if (lineArray.length >= 3 && lowerCaseManufacturer.equals(lineArray[0])) {
                            if (device.equals(lineArray[1])) {
                                bestMatchOffset = Integer.parseInt(lineArray[2]);
                                break;
                            } else {
                                int matching = getMatchingCharsFromStart(device, lineArray[1]);
                                if (matching > bestMatchlen
                                        && matching == lineArray[1].length()) {
                                    bestMatchlen = matching;
                                    bestMatchOffset = Integer.parseInt(lineArray[2]);
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    if (Debug.DEBUGMODE) {
                        Debug.D.logD(Utils.class, "Could not find offset");
                    }
                } finally {
                    // The reader is closed whether reading finished or failed.
                    try {
                        in.close();
                    } catch (IOException e) {
                        if (Debug.DEBUGMODE) {
                            Debug.D.logD(Utils.class, "Could not find offset");
                        }
                    }
                }
            }
        }

        return bestMatchOffset;
    }

    /**
     * Counts the characters the two strings share from the start, e.g. "c6603" and "c66" gives 3.
     */
    private static int getMatchingCharsFromStart(String first, String second) {
        int i = 0;
        while (i < first.length() && i < second.length() && first.charAt(i) == second.charAt(i)) {
            i++;
        }
        return i;
    }

    private static String findSonyId() {
        String sonyId = null;
        Method sonyIdGetter = null;
        try {
            Class systemProperties = Class.forName("android.os.SystemProperties");
            systemProperties.getMethod("get", String.class);
            sonyIdGetter = systemProperties.getMethod("get", String.class);
        } catch (NoSuchMethodException e) {
        } catch (ClassNotFoundException e) {
        }

        if (sonyIdGetter != null) {
            try {
                sonyId = ((String)sonyIdGetter.invoke(null, "ro.semc.product.name")).toLowerCase(Locale.US);
                // Property values of one character or less are rejected, which leads to the
                // fallback below.
                if (sonyId == null || sonyId.length() <= 1) {
                    sonyId = null;
                }
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {
            }
        }
        if (sonyId == null) {
            sonyId = Build.DEVICE.toLowerCase(Locale.US);
        }
        return sonyId;
    }
}
