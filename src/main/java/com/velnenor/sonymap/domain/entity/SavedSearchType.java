package com.velnenor.sonymap.domain.entity;

/**
 * The kinds of items a saved search can refer to.
 */
public enum SavedSearchType {

    /**
     * Room Type
     */
    ROOM,
    /**
     * Floor Type
     */
    FLOOR,
    /**
     * Building Type
     */
    BUILDING,
    /**
     * Way reference Type
     */
    WAY_REF,
    /**
     * Node reference Type
     */
    NODE_REF,
    /**
     * User Type
     */
    USER
}
