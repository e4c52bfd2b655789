package com.velnenor.nlp.utils;

/**
 * Holds the database version used across the app.
 */
public class Settings {
    /**
     * The version of the database. Increment this when changing the database structure to get it
     * re-created on devices that already have the database.
     */
    public static final int DATABASE_VERSION = 12;
}
