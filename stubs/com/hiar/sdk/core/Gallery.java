// Stand-in for the AR engine's gallery: the marker pictures (binary PGM files) that can be recognized.
package com.hiar.sdk.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Gallery {
    private final Map<String, ModelInfo> infos = new HashMap<String, ModelInfo>();
    /** Target name -> the picture as a normalized grid (see Recognizer.toGrid); null when flat. */
    private final Map<String, float[]> grids = new LinkedHashMap<String, float[]>();
    private boolean realized = false;

    public void initialize(RecogAlgorithm recogAlgorithm, TrackingAlgorithm trackingAlgorithm) {
    }

    /** Reads a P5 PGM (maxval up to 255) as the target {@code name}. */
    public synchronized void addModelDBFile(String path, String name, String name2) throws IOException {
        byte[] file = Files.readAllBytes(Paths.get(path));
        int[] pos = {0};
        if (!"P5".equals(token(file, pos))) {
            throw new IOException("not a binary PGM: " + path);
        }
        int width = Integer.parseInt(token(file, pos));
        int height = Integer.parseInt(token(file, pos));
        int maxval = Integer.parseInt(token(file, pos));
        int start = pos[0] + 1; // one whitespace byte ends the header
        if (maxval > 255 || width <= 0 || height <= 0 || file.length < start + width * height) {
            throw new IOException("unsupported or short PGM: " + path);
        }
        byte[] pixels = new byte[width * height];
        System.arraycopy(file, start, pixels, 0, pixels.length);
        ModelInfo info = new ModelInfo();
        info.width = width;
        info.height = height;
        infos.put(name, info);
        grids.put(name, Recognizer.toGrid(pixels, width, 0, 0, width, height));
    }

    /** Next header token, skipping whitespace and '#' comments. */
    private static String token(byte[] file, int[] pos) throws IOException {
        int i = pos[0];
        while (i < file.length && (Character.isWhitespace(file[i]) || file[i] == '#')) {
            if (file[i] == '#') {
                while (i < file.length && file[i] != '\n') i++;
            } else {
                i++;
            }
        }
        int start = i;
        while (i < file.length && !Character.isWhitespace(file[i])) i++;
        if (start == i) throw new IOException("truncated PGM header");
        pos[0] = i;
        return new String(file, start, i - start, "US-ASCII");
    }

    public synchronized void realize() {
        realized = true;
    }

    public synchronized void unrealize() {
        realized = false;
    }

    public synchronized void removeAllModel() {
        infos.clear();
        grids.clear();
    }

    public synchronized void release() {
        realized = false;
        removeAllModel();
    }

    public synchronized ModelInfo getModelInfo(String id) {
        return infos.get(id);
    }

    /** The targets recognition may use: none until realize(). */
    synchronized Map<String, float[]> realizedGrids() {
        return realized ? new LinkedHashMap<String, float[]>(grids) : new LinkedHashMap<String, float[]>();
    }
}
