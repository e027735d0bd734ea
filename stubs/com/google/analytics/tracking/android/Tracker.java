package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics service's event tracker: it records each event in memory, as
 * "category/action/label/value", and sends nothing.
 */
public class Tracker {
    public final List<String> events = new ArrayList<String>();

    public void sendEvent(String category, String action, String label, Long value) {
        events.add(category + "/" + action + "/" + label + "/" + value);
    }
}
