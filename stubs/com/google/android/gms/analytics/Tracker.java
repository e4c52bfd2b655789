package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Stand-in for the analytics tracker (not served): a plain stand-in that drops every hit.
 */
public class Tracker {

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }
}
