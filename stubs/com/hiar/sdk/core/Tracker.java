// Stand-in for the AR engine's tracker: remembers which targets are being tracked.
package com.hiar.sdk.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Tracker {
    private final Set<String> tracked = new LinkedHashSet<String>();

    public synchronized void initialize(Gallery gallery) {
        tracked.clear();
    }

    public synchronized boolean isTracking(String id) {
        return tracked.contains(id);
    }

    /** Makes {@code found} (may be null) the tracked target; returns the targets it replaces. */
    public synchronized List<String> update(String found) {
        List<String> lost = new ArrayList<String>();
        for (String id : tracked) {
            if (!id.equals(found)) lost.add(id);
        }
        tracked.clear();
        if (found != null) tracked.add(found);
        return lost;
    }

    public synchronized void removeAllTarget() {
        tracked.clear();
    }

    public synchronized void release() {
        tracked.clear();
    }
}
