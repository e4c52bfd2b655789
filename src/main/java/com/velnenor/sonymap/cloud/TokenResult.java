/*
 * Five outcome values, from success through transient and unknown errors.
 */
package com.velnenor.sonymap.cloud;

public enum TokenResult {

    OK,
    NOT_VERIFIED,
    NOT_FOUND,
    TRANSIENT_ERROR,
    UNKNOWN_ERROR,

}
