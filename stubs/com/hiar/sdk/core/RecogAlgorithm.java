// Stand-in for the AR engine's recognition algorithm choice (the stand-in has one algorithm).
package com.hiar.sdk.core;

public enum RecogAlgorithm {
    KPM
}
