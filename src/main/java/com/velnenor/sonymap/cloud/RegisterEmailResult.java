/*
 * Outcome of requesting an email code: success, a rejected address, or an I/O failure.
 */
package com.velnenor.sonymap.cloud;

public enum RegisterEmailResult {
    OK,
    INVALID_EMAIL,
    TRANSIENT_ERROR
}
