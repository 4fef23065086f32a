/*
 * Static helpers over java.io.File and the platform's storage APIs. Each turns a null path into a
 * harmless default (false or 0) rather than a NullPointerException.
 */
package com.lenovo.row.ota.core.a.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * File helpers that accept null paths: a null or missing file reads as absent, size 0.
 */
public class FileUtil {

    public static long getFileSize(String path) {
        if (path == null) {
            return 0;
        }
        File file = new File(path);
        // A directory or a path that doesn't exist gives 0, not a length.
        return file.isFile() ? file.length() : 0;
    }

    public static boolean isFile(String path) {
        return path != null && new File(path).isFile();
    }

    public static boolean fileExsit(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean createDirIfNotExsist(String path) {
        if (path == null) {
            return false;
        }
        File dir = new File(path);
        // True when the directory is already there or mkdirs created it and any missing parents;
        // false when the path names an existing file or creation fails.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Bytes usable by this app on the file system that holds path; 0 when it can't be read.
     */
    public static long getDiskFreeSpace(String path) {
        if (path == null) {
            return 0;
        }
        return new File(path).getUsableSpace();
    }

    /**
     * Free space of the shared storage in MB, or -1 when it is not mounted or can't be read.
     */
    public static long readSDCard() {
        try {
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                return -1L;
            }
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Integer division rounds down, so 1572864 free bytes (1.5 MB) read as 1 and anything
            // under 1 MB reads as 0, which differs from the -1 for unmounted.
            return statFs.getAvailableBytes() / (1024L * 1024L);
        } catch (Exception e) {
            return -1L;
        }
    }
}
