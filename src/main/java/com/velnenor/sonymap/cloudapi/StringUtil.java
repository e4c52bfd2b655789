package com.velnenor.sonymap.cloudapi;

import java.text.Normalizer;
import java.util.regex.Pattern;

public class StringUtil {

    private static final Pattern DIACRITICS = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");

    private StringUtil() {
    }

    /**
     * Drops accents and other combining marks: "Åsa Öberg" gives "Asa Oberg".
     */
    public static String deAccent(String str) {
        return DIACRITICS.matcher(Normalizer.normalize(str, Normalizer.Form.NFD)).replaceAll("");
    }
}
