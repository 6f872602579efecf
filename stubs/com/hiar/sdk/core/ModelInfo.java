// Stand-in for the AR engine's target size: the marker picture's width and height in pixels.
package com.hiar.sdk.core;

public class ModelInfo {
    public int width;
    public int height;
}
