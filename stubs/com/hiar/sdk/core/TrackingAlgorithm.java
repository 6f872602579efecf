// Stand-in for the AR engine's tracking algorithm choice (the stand-in has one algorithm).
package com.hiar.sdk.core;

public enum TrackingAlgorithm {
    KPM
}
