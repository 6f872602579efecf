/*
 * Feeds motion events into the scanner's still flag, which the frame handler reads before it
 * compares a buffered pair of frames.
 */
package com.jd.lib.matrixar;

import com.jd.lib.matrixar.common.ScanEvents;

// Scan state listener
final class ScanStateAdapter implements ScanEvents.ScanStateListener {
    final MotionScanner policy;

    ScanStateAdapter(MotionScanner policy) {
        this.policy = policy;
    }

    @Override
    public final void onStill() {
        policy.still = true;
    }

    @Override
    public final void onMoving() {
        policy.still = false;
    }
}
