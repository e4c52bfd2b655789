/*
 * Checked exception that distanceBetweenGeoPoints throws when either point is missing.
 */
package com.velnenor.sonymap.calendar;

public class NoSuchDistanceException extends Exception
{
}
