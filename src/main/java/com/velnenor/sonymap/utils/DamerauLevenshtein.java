/*
 * Fills the table row by row with costs from EditCost. The first row and column get closed-form
 * costs. Each inner cell then takes the cheapest of delete, insert, replace or match, and of a
 * swap found through the last source index of each character and the last matching target column
 * in the row.
 */
package com.velnenor.sonymap.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Damerau-Levenshtein edit distance with the costs of EditCost, allowing swaps of characters that
 * are not next to each other. Entry [x - 1][y - 1] of the table is the distance between the first
 * x source chars and the first y target chars; both strings must be non-empty.
 */
public class DamerauLevenshtein {

    private DamerauLevenshtein() {
    }

    public static int[][] getTable(String source, String target, EditCost cost) {
        final int deleteCost = cost.delete();
        final int insertCost = cost.insert();
        final int replaceCost = cost.replace();
        final int swapCost = cost.swap();
        int[][] table = new int[source.length()][target.length()];
        Map<Character, Integer> sourceIndexByCharacter = new HashMap<>();
        // Equal first characters leave the cell at its default of 0.
        if (source.charAt(0) != target.charAt(0)) {
            table[0][0] = Math.min(replaceCost, deleteCost + insertCost);
        }
        sourceIndexByCharacter.put(source.charAt(0), 0);
        for (int i = 1; i < source.length(); i++) {
            int deleteDistance = table[i - 1][0] + deleteCost;
            // The cost of deleting all i + 1 source chars and inserting the single target char.
            int insertDistance = (i + 1) * deleteCost + insertCost;
            int matchDistance = i * deleteCost
                    + (source.charAt(i) == target.charAt(0) ? 0 : replaceCost);
            table[i][0] = Math.min(Math.min(deleteDistance, insertDistance), matchDistance);
        }
        for (int j = 1; j < target.length(); j++) {
            int deleteDistance = (j + 1) * insertCost + deleteCost;
            int insertDistance = table[0][j - 1] + insertCost;
            int matchDistance = j * insertCost
                    + (source.charAt(0) == target.charAt(j) ? 0 : replaceCost);
            table[0][j] = Math.min(Math.min(deleteDistance, insertDistance), matchDistance);
        }
        for (int i = 1; i < source.length(); i++) {
            // The last target column so far in this row whose char equals source[i], or -1; it
            // becomes jSwap for the columns after it.
            int maxSourceLetterMatchIndex = source.charAt(i) == target.charAt(0) ? 0 : -1;
            for (int j = 1; j < target.length(); j++) {
                // The last earlier source row holding target[j]; the map gets source[i] only after
                // the row is done, so it never points at i itself.
                Integer candidateSwapIndex = sourceIndexByCharacter.get(target.charAt(j));
                int jSwap = maxSourceLetterMatchIndex;
                int deleteDistance = table[i - 1][j] + deleteCost;
                int insertDistance = table[i][j - 1] + insertCost;
                int matchDistance = table[i - 1][j - 1];
                if (source.charAt(i) != target.charAt(j)) {
                    matchDistance += replaceCost;
                } else {
                    maxSourceLetterMatchIndex = j;
                }
                int swapDistance = Integer.MAX_VALUE;
                if (candidateSwapIndex != null && jSwap != -1) {
                    int iSwap = candidateSwapIndex;
                    // The cost of the prefixes before the swapped pair: 0 when both start at index
                    // 0, otherwise the indices are clamped at 0.
                    int preSwapCost = iSwap == 0 && jSwap == 0
                            ? 0 : table[Math.max(0, iSwap - 1)][Math.max(0, jSwap - 1)];
                    // With all costs 1, source "ab" and target "ba": at i = j = 1, iSwap = jSwap =
                    // 0, so the swap costs 0 + 0 + 0 + 1 = 1, which beats delete, insert and
                    // replace at 2 each.
                    swapDistance = preSwapCost + (i - iSwap - 1) * deleteCost
                            + (j - jSwap - 1) * insertCost + swapCost;
                }
                table[i][j] = Math.min(Math.min(Math.min(deleteDistance, insertDistance),
                        matchDistance), swapDistance);
            }
            sourceIndexByCharacter.put(source.charAt(i), i);
        }
        return table;
    }
}
