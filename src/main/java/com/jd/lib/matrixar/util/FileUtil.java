package com.jd.lib.matrixar.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.jd.lib.matrixar.config.Config;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers: the app's capture paths, the gallery folders, copying and reading files.
 */
public final class FileUtil {

    /** True when path is null or names nothing on disk. */
    public static boolean isMissing(String path) {
        return path == null || !new File(path).exists();
    }

    /** Deletes a file, or a folder with everything in it. */
    public static void delete(String path) {
        if (path != null) {
            delete(new File(path));
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        if (file.exists() && !file.delete()) {
            Logger.error("FileUtil::delete()cannot delete " + file);
        }
    }

    /** The app's own files folder (external when available), without a trailing slash. */
    public static String getDirPath(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    /** Path prefix of the last capture; add Config.IMAGE_SUFFIX or Config.VIDEO_SUFFIX. */
    public static String getSavePath(Context context) {
        return getDirPath(context) + Config.STORAGE_DIR;
    }

    /** Gallery folder for saved photos, ending with "/". */
    public static String getImageDir() {
        return getCameraDir();
    }

    /** Gallery folder for saved videos, ending with "/". */
    public static String getVideoDir() {
        return getCameraDir();
    }

    private static String getCameraDir() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Camera");
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.error("FileUtil::getCameraDir()cannot create " + dir);
        }
        return dir.getPath() + "/";
    }

    /** Copies src to dst, creating dst's folder; 0 on success, -1 on failure. */
    public static int copyFile(String src, String dst) {
        File target = new File(dst);
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(target);
            copy(in, out);
            out.close();
            out = null;
            return 0;
        } catch (IOException e) {
            Logger.error("FileUtil::copyFile()e=" + e);
            return -1;
        } finally {
            close(in);
            close(out);
        }
    }

    /** Asks the media scanner to add the file to the gallery. */
    public static void addToGallery(Context context, String path) {
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }

    /** Reads the whole file into memory. */
    public static byte[] readBytes(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(file.length(), 32));
            copy(in, out);
            return out.toByteArray();
        } finally {
            close(in);
        }
    }

    /** Copies everything left in in to out. */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                Logger.error("FileUtil::close()e=" + e);
            }
        }
    }
}
