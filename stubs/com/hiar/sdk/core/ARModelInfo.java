// Stand-in for the AR engine's content description of one target: a video (type 2) or a model (type 1).
package com.hiar.sdk.core;

public class ARModelInfo {
    public int modelType;
    public String videoPath;
    public String modelPath;
    public String password;
    public String soundPath;
    public String modelId;
    public boolean isPlayVideo;
    public boolean isLoadModel;
}
