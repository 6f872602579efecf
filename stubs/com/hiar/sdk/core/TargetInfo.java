// Stand-in for the AR engine's recognition result: the target's name and its pose (column-major 4x4).
package com.hiar.sdk.core;

public class TargetInfo {
    public String modelId;
    public float[] pose = new float[16];
}
