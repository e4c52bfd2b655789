package com.velnenor.sonymap.utils;

/**
 * Stores the penalty for Levenshtein edit operations. The DamerauLevenshtein distance algorithm
 * considers 4 operations:<br>
 * <ul>
 * <li>delete - remove a character
 * <li>insert - insert a character
 * <li>replace - replace a character
 * <li>swap - swap two characters (transposition)
 * </ul>
 * <p>
 * Because of how the algorithm work the true cost for swap operation will be 2 * cost of swap. Take
 * that into account when assigning costs, the cost for deleting + inserting should not be higher
 * than 2*swap.
 * <p>
 * Can be created via {@link Builder}.
 */
public class EditCost {

    /**
     * Insert costs a tenth of delete, so added characters are penalised far less than removed
     * ones. The rule holds: 2*10 = 20 >= 1 + 10 = 11.
     */
    public static final EditCost PREDICT = new EditCost.Builder().delete(10)
            .insert(1)
            .replace(11)
            .swap(10).build();

    /**
     * Sits exactly on the limit: 2*10 = 20 equals 10 + 10, which build() accepts.
     */
    public static final EditCost STRIP = new EditCost.Builder().delete(10)
            .insert(10)
            .replace(15)
            .swap(10).build();

    /**
     * Only build() checks the cost rule; this constructor stores any four values as given.
     */
    private final int mDelete;

    private final int mInsert;

    private final int mReplace;

    private final int mSwap;

    public EditCost(int delete, int insert, int replace, int swap) {
        mDelete = delete;
        mInsert = insert;
        mReplace = replace;
        mSwap = swap;
    }

    public int delete() {
        return mDelete;
    }

    public int insert() {
        return mInsert;
    }

    public int replace() {
        return mReplace;
    }

    public int swap() {
        return mSwap;
    }

    public static class Builder {

        private int mDelete = 1;

        private int mInsert = 1;

        private int mReplace = 1;

        private int mSwap = 1;

        public Builder delete(int cost) {
            mDelete = cost;
            return this;
        }

        public Builder insert(int cost) {
            mInsert = cost;
            return this;
        }

        public Builder replace(int cost) {
            mReplace = cost;
            return this;
        }

        public Builder swap(int cost) {
            mSwap = cost;
            return this;
        }

        public EditCost build() {
            // Rejects costs where a swap would cost more than a delete plus an insert. The
            // defaults pass: 2*1 >= 1 + 1.
            if (2 * mSwap < mInsert + mDelete) {
                throw new IllegalArgumentException("Unsupported cost assignment");
            }
            return new EditCost(mDelete, mInsert, mReplace, mSwap);
        }
    }
}
