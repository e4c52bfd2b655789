/*
 * Checked exception for a listener wait that timed out without a fix.
 */
package com.velnenor.sonymap.location;

public class NoLocationReceivedException extends Exception {
    public NoLocationReceivedException(String detailMessage) {
        super(detailMessage);
    }
}
