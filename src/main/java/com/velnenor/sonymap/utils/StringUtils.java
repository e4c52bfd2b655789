package com.velnenor.sonymap.utils;

import com.google.auto.value.AutoValue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fuzzy string matching helpers. Tables and strip points are indexed so that entry [x - 1][y - 1]
 * holds the distance between the first x source chars and the first y target chars.
 */
public class StringUtils {
    public static class MatchResult {
        private final int mEditDistance;
        private final float mRelDistance;
        private final int mStripCount;

        public MatchResult(final int editDistance, final float relDistance, final int stripCount) {
            mEditDistance = editDistance;
            mRelDistance = relDistance;
            mStripCount = stripCount;
        }

        public int editDistance() {
            return mEditDistance;
        }

        public float relDistance() {
            return mRelDistance;
        }

        public int stripCount() {
            return mStripCount;
        }

        @Override
        public String toString() {
            return "{ MatchResult " + mEditDistance + ", " + mRelDistance + ", " + mStripCount + " }";
        }
    }


    /**
     * Cuts fall at each separator, so "ab cd" gives cuts [2, 5] and a strip drops " cd" with its
     * separator.
     */
    public static final StripSpec WORD_STRIP = new StripSpec(Pattern.compile("[ _\\-()]"));
    /**
     * Matches the empty string at every position except the start. With the filtering in
     * suffixes(), "abc" gives cuts [1, 2, 3], so stripping works one char at a time.
     */
    public static final StripSpec CHAR_STRIP = new StripSpec(Pattern.compile("(?!^)"));
    public static final float EDIT_DISTANCE_DISTINCT_MIN_RATIO = 1.5f;
    public static final float STRIP_MATCH_MAX_REL_DISTANCE = 0.20f;

    /**
     * Removes trailing "@domain" from names, turns dots into spaces and capitalizes the first
     * character and the characters following dots and dashes.
     *
     * <pre>
     *     "alex" -> "Alex"
     *     "alex.sample" -> "Alex Sample"
     *     "alex-sample" -> "Alex-Sample"
     * </pre>
     */
    public static String niceifyName(String username) {
        if (username == null) {
            return username;   // name is null
        }

        // Truncate domain
        int idx = username.indexOf('@');

        if (idx != -1) {
            // An input like "@x" leaves an empty name, which is returned as "".
            username = username.substring(0, idx);
        }

        char[] buf = username.toCharArray();

        if (buf.length == 0) {
            return username;  // name is empty string
        }

        buf[0] = Character.toUpperCase(buf[0]);

        idx = 0;

        // A dot becomes a space and the next char is uppercased. Dashes are kept, and they are
        // handled after dots, so the spaces do not affect them.
        while ((idx = indexOf(buf, '.', idx)) != -1) {
            buf[idx] = ' ';
            ++idx;

            if (buf.length > idx) {
                buf[idx] = Character.toUpperCase(buf[idx]);
            }
        }

        idx = 0;

        while ((idx = indexOf(buf, '-', idx)) != -1) {
            ++idx;

            if (buf.length > idx) {
                buf[idx] = Character.toUpperCase(buf[idx]);
            }
        }

        return new String(buf);
    }

    private static int indexOf(char[] buf, char c, int start) {
        for (int i = start; i < buf.length; i++) {
            if (buf[i] == c) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Evaluates a naive _upper bound_ on the Levenshtein distance for two strings.
     *
     * @param s First input string
     * @param t Second input string
     * @return An upper bound on Levenshtein distance between strings {@code s} and {@code t}
     */
    public static int getNaiveLevenshteinDistance(final String s, final String t) {
        final int sl = s.length();
        final int tl = t.length();
        // For lengths 3 and 5 this is 3 + 5 + 5 = 13.
        return sl + tl + Math.max(sl, tl);
    }

    public static int getLevenshteinDistance(final String s, final String t) {
        return Levenshtein.get(s, t);
    }

    /**
     * Longest common contiguous substring. A mismatch resets the run to 0, so "abcd" and "xbcy"
     * give 2. Memory is (|a|+1) x (|b|+1) ints.
     */
    public static int lcs(final String a, final String b) {
        final int ca = a.length();
        final int cb = b.length();
        int[][] table = new int[ca + 1][cb + 1];
        int max = 0;

        for (int ia = 0; ia < ca + 1; ia++) {
            for (int ib = 0; ib < cb + 1; ib++) {
                if (ia == 0 || ib == 0) {
                    table[ia][ib] = 0;
                } else if (a.charAt(ia - 1) == b.charAt(ib - 1)) {
                    table[ia][ib] = table[ia - 1][ib - 1] + 1;
                    max = Math.max(max, table[ia][ib]);
                } else {
                    table[ia][ib] = 0;
                }
            }
        }

        return max;
    }

    public static int lcsWithQuirks(String query, String key, LcsRules rules) {
        return rules.apply(lcs(query, key), query.length(), key.length());
    }

    public static int subString(final String query, final String key) {
        // An empty query is contained in any key but still scores 0.
        return key.contains(query) ? query.length() : 0;
    }

    /**
     * Evaluates a naive upper bound on the edit distance for two strings of the given lengths.
     * Either replaces the common length and deletes or inserts the rest, or only deletes and
     * inserts, whichever is cheaper for the given costs.
     *
     * @param sourceLength Length of the source string
     * @param targetLength Length of the target string
     * @param cost Edit operation costs
     * @return An upper bound on the edit distance between the strings
     */
    private static int naiveDistance(int sourceLength, int targetLength, EditCost cost) {
        int replaces;
        int deletes;
        int inserts;

        // Replace only if its cheaper.
        if (cost.replace() < cost.insert() + cost.delete()) {
            // The best possible combination for replaces, inserts, etc.
            final int commonLength = Math.min(sourceLength, targetLength);
            replaces = commonLength;
            deletes = sourceLength - commonLength;
            inserts = targetLength - commonLength;
        } else {
            replaces = 0;
            deletes = sourceLength;
            inserts = targetLength;
        }

        return cost.replace() * replaces + cost.delete() * deletes + cost.insert() * inserts;
    }

    public static int getNaiveEditDistance(String source, String target, EditCost cost) {
        return naiveDistance(source.length(), target.length(), cost);
    }

    public static int getDamerauLevenshteinDistance(String source, String target, EditCost cost) {
        // With an empty string only inserts or deletes are needed, whose costs are known
        // without a table.
        if (source.length() == 0 || target.length() == 0) {
            return getNaiveEditDistance(source, target, cost);
        }

        final int[][] table = getDamerauLevenshteinTable(source, target, cost);

        // The bottom-right-most corner of the table gives us the distance between the two full
        // string inputs.
        return table[source.length() - 1][target.length() - 1];
    }

    /**
     * @return The DLD matrix [i][j]
     */
    public static int[][] getDamerauLevenshteinTable(String source, String target, EditCost cost) {
        return DamerauLevenshtein.getTable(source, target, cost);
    }

    public static String getNonNullString(String str) {
        return str == null ? "" : str;
    }

    /**
     * Matches source against target, stripping parts at the strip positions from the end and,
     * on the reversed strings, from the start while that lowers the relative edit distance.
     */
    public static MatchResult match(
            String sourceUnstripped, String targetUnstripped, EditCost cost,
            StripSpec sourceStrip, StripSpec targetStrip) {
        // An empty side has no table to read, so only inserts or deletes are counted, and the
        // match is reported as fully distant.
        if (sourceUnstripped.length() == 0 || targetUnstripped.length() == 0) {
            int editDistance = getNaiveEditDistance(sourceUnstripped, targetUnstripped, cost);
            return new MatchResult(editDistance, 1.0f, 0);
        }

        int[][] table = getDamerauLevenshteinTable(sourceUnstripped, targetUnstripped, cost);

        int x = sourceUnstripped.length();  // 1-based right-most char on x axis.
        int y = targetUnstripped.length();
        int stripCount = 0;

        // Right strip
        if (sourceStrip != null) {
            int[] sourceIndices = sourceStrip.suffixes(sourceUnstripped);
            // Source is only shortened while it is longer than the target. xt indexes the kept
            // cut, and the cuts after it count as strips.
            int xt = stripSource(table, x, y, sourceIndices, cost);
            x = sourceIndices[xt];
            stripCount += sourceIndices.length - 1 - xt;
        }

        if (targetStrip != null) {
            int[] targetIndices = targetStrip.suffixes(targetUnstripped);
            // Uses the x already reduced by the source strip, so the target is judged against the
            // shortened source.
            int yt = stripTarget(table, x, y, targetIndices, cost);
            y = targetIndices[yt];
            stripCount += targetIndices.length - 1 - yt;
        }

        // Left strip, done on the reversed strings

        final String src = sourceUnstripped.substring(0, x);
        final String dst = targetUnstripped.substring(0, y);
        final String revSrc = reverse(src);
        final String revDst = reverse(dst);

        // Cutting a suffix of a reversed string removes a prefix of the original, so the
        // right-strip logic serves as the left strip.
        table = getDamerauLevenshteinTable(revSrc, revDst, cost);

        if (sourceStrip != null) {
            int[] sourceIndices = sourceStrip.suffixes(revSrc);
            int xt = stripSource(table, x, y, sourceIndices, cost);
            x = sourceIndices[xt];
            stripCount += sourceIndices.length - 1 - xt;
        }

        if (targetStrip != null) {
            int[] targetIndices = targetStrip.suffixes(revDst);
            int yt = stripTarget(table, x, y, targetIndices, cost);
            y = targetIndices[yt];
            stripCount += targetIndices.length - 1 - yt;
        }

        // Read from the reversed table, which gives the same distance as for the unreversed
        // stripped strings.
        final int editDistance = table[x - 1][y - 1];
        final float relDistance = calcRelDistance(editDistance, x, y, cost);
        return new MatchResult(editDistance, relDistance, stripCount);
    }

    private static float calcRelDistance(int editDistance, int sourceLength, int targetLength, EditCost cost) {
        int naive = naiveDistance(sourceLength, targetLength, cost);
        // Zero only when both lengths are zero or all costs are zero. For example, distance 2 with
        // lengths 4 and 6 at unit costs gives naive 6, so 2 / 6 = 0.33.
        return naive == 0 ? 0f : (editDistance / (float) naive);
    }

    /**
     *
     * @param table Must be from getDamerauLevenshteinTable() for same parameters, convenience to save re-calculations
     * @param x Right-most point on x-axis (1-based index)
     * @param y Right-most point on y-axis (1-based index)
     * @param sourceIndices Source indices to be considered. Must be ordered with ascending index.
     * @return Index into sourceIndices of the right-most point on x-axis where match is better than previous right-most point.
     */
    private static int stripSource(int[][] table, int x, int y, int[] sourceIndices, EditCost cost) {
        int editDistance = table[x - 1][y - 1];
        float relDistance = calcRelDistance(editDistance, x, y, cost);
        int k;
        // Walks cuts from the longest prefix down. It stops at the first cut that does not
        // strictly lower the relative distance, so ties keep the longer string.
        for (k = sourceIndices.length - 1; x > y && k > 0; --k) {
            int kSource = sourceIndices[k - 1];
            float kRelDistance = calcRelDistance(table[kSource - 1][y - 1], kSource, y, cost);

            if (kRelDistance >= relDistance) {
                break;
            }

            x = kSource;
            relDistance = kRelDistance;
        }

        return k;
    }

    private static int stripTarget(int[][] table, int x, int y, int[] targetIndices, EditCost cost) {
        int editDistance = table[x - 1][y - 1];
        float relDistance = calcRelDistance(editDistance, x, y, cost);
        int k;
        // Mirror of stripSource with the axes swapped. It only shortens the target while it is
        // longer than the source.
        for (k = targetIndices.length - 1; y > x && k > 0; --k) {
            int kTarget = targetIndices[k - 1];
            float kRelDistance = calcRelDistance(table[x - 1][kTarget - 1], x, kTarget, cost);

            if (kRelDistance >= relDistance) {
                break;
            }

            y = kTarget;
            relDistance = kRelDistance;
        }

        return k;
    }

    private static String reverse(String str) {
        return new StringBuilder(str).reverse().toString();
    }

    public static boolean isDistinctMatch(int bestEditDistance, int secondBestEditDistance) {
        // Avoids dividing by zero. An exact best match is distinct if the runner-up is not also
        // exact.
        if (bestEditDistance == 0) {
            return secondBestEditDistance > 0;
        }

        // Best 2 with second 4 gives ratio 2.0, which is distinct. Second 3 gives exactly 1.5,
        // which is not distinct.
        return secondBestEditDistance / (float) bestEditDistance > EDIT_DISTANCE_DISTINCT_MIN_RATIO;
    }

    public static class StripSpec {
        private final Pattern mPattern;

        StripSpec(final Pattern pattern) {
            mPattern = pattern;
        }

        /**
         * Finds suffix strip locations in ascending order.
         *
         * @param str String to find suffixes in
         * @return Array of indices to cut for each suffix, ascending order, always ends with {@code str.length()}.
         */
        public int[] suffixes(final String str) {
            final List<Integer> filtered = new ArrayList<>();
            final Matcher m = mPattern.matcher(str);

            while (m.find()) {
                // A cut at 0 would strip everything. An empty match at the end would duplicate the
                // length appended below.
                if (m.start() == 0 || m.start() == m.end() && m.end() == str.length()) {
                    continue;
                }

                filtered.add(m.start());
            }

            // Always compare the full target
            filtered.add(str.length());

            return toPrimitiveArray(filtered);
        }

        @SuppressWarnings("unboxing")
        int[] toPrimitiveArray(final List<Integer> filtered) {
            int[] indices = new int[filtered.size()];

            int i = 0;
            for (Integer integer : filtered) {
                indices[i++] = integer;
            }

            return indices;
        }
    }

    /**
     * Rules for rating and scoring LCS algorithm results
     */
    @AutoValue
    public static abstract class LcsRules {
        private boolean check(int lcs, int queryLength, int keyLength) {
            // An empty key or query gives 0 / 0f = NaN. The comparison is then false, so apply()
            // returns 0.
            return (lcs / (float) keyLength) >= minLcsToKey()
                    && (lcs / (float) queryLength) >= minLcsToQuery();
        }

        private int bonus(int lcs, int queryLength, int keyLength) {
            // Both lengths equal the common substring length only when the strings are identical,
            // which earns one extra point.
            return lcs == queryLength && lcs == keyLength ? 1 : 0;
        }

        public int apply(int lcs, int queryLength, int keyLength) {
            return check(lcs, queryLength, keyLength) ? lcs + bonus(lcs, queryLength, keyLength) : 0;
        }

        /**
         * Minimum LCS length relative to key length
         */
        abstract float minLcsToKey();

        /**
         * Minimum LCS length relative to query length
         */
        abstract float minLcsToQuery();

        public static LcsRules create(float minLcsToKey, float minLcsToQuery) {
            return new AutoValue_StringUtils_LcsRules(minLcsToKey, minLcsToQuery);
        }
    }
}
