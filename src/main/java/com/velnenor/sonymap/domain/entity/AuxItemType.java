/*
 * Lists the two values that the TYPE attribute of AuxItemEntity can hold.
 */
package com.velnenor.sonymap.domain.entity;

public enum AuxItemType {
    WAY,
    NODE
}
