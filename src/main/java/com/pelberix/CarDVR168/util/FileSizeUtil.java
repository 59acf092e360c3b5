package com.pelberix.CarDVR168.util;

import java.io.File;

public class FileSizeUtil {

    public static boolean fileIs(String path) {
        return new File(path).exists();
    }

    /**
     * Size of a file or folder (recursive) in unit type: 1 = B, 2 = KB, 3 = MB, 4 = GB; 0 when
     * missing.
     */
    public static double getFileOrFilesSize(String path, int type) {
        double size = sizeOf(new File(path));
        for (int i = 1; i < type && i < 4; i++) {
            size /= 1024;
        }
        return size;
    }

    private static long sizeOf(File file) {
        File[] files = file.listFiles();
        if (files == null) {
            return file.isFile() ? file.length() : 0;
        }
        long size = 0;
        for (File f : files) {
            size += sizeOf(f);
        }
        return size;
    }
}
