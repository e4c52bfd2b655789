/*
 * Orders update outcomes so ERROR outranks UPDATED, which outranks UNCHANGED.
 */
package com.velnenor.sonymap.fragments.domain;

/**
 * Result enum with prioritized values
 */
enum Result {

    UNCHANGED(0),
    UPDATED(1),
    ERROR(2);

    private final int mPrio;

    Result(int prio) {
        mPrio = prio;
    }

    public static Result combine(Result a, Result b) {
        // On a tie b is returned; for example combine(UPDATED, UNCHANGED) gives UPDATED.
        return a.mPrio <= b.mPrio ? b : a;
    }

}
