/*
 * Stand-in for Google Analytics SDK v3's Tracker (the SDK is not on Maven Central). It sends
 * nothing anywhere: send() drops the hit.
 */
package com.google.analytics.tracking.android;

import java.util.Map;

public class Tracker {
    public void send(Map<String, String> params) {
    }
}
