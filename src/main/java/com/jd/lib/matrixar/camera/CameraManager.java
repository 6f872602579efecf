package com.jd.lib.matrixar.camera;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.hiar.sdk.listener.ListenerManager;
import com.jd.lib.matrixar.util.Logger;

/**
 * Owns the back camera. Every NV21 preview frame goes to all frame listeners that ListenerManager
 * holds. The owner is the view that opened the camera last; it is kept after closeCamera.
 */
public final class CameraManager {
    private static final CameraManager INSTANCE = new CameraManager();

    private Camera camera;
    private Object owner;
    private int previewWidth;
    private int previewHeight;

    private CameraManager() {
    }

    public static CameraManager instance() {
        return INSTANCE;
    }

    /**
     * Opens the back camera unless it is open already; in both cases owner becomes the owner.
     */
    public synchronized void open(Object owner) {
        this.owner = owner;
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            if (camera == null) {
                Logger.error("CameraManager::open() no back camera");
                return;
            }
            Camera.Parameters params = camera.getParameters();
            params.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(params);
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            // Some devices deliver frames only to a camera with a preview target.
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera cam) {
                    ListenerManager.Instance().dispatchNewFrame(data, previewWidth, previewHeight);
                }
            });
            Logger.info("CameraManager::open() preview " + previewWidth + "x" + previewHeight);
        } catch (Exception e) {
            Logger.error("CameraManager::open() failed, e=" + e.toString());
            closeCamera();
        }
    }

    public synchronized void startPreview() {
        if (camera != null) {
            camera.startPreview();
        }
    }

    public synchronized void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /** Releases the camera; the owner stays until the next open. */
    public synchronized void closeCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    public synchronized Object getOwner() {
        return owner;
    }
}
