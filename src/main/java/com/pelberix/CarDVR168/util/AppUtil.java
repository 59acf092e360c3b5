package com.pelberix.CarDVR168.util;

import android.app.ActivityManager;
import android.content.Context;

import com.pelberix.CarDVR168.base.BaseActivity;
import com.pelberix.CarDVR168.data.beans.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppUtil {

    /**
     * True unless the app's process (process name = package name) is listed by
     * ActivityManager.getRunningAppProcesses() with importance IMPORTANCE_FOREGROUND.
     */
    public static boolean isAppInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (context.getPackageName().equals(info.processName)) {
                    return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return true;
    }

    /** Deletes a file, or a folder with all it holds. */
    public static void deleteFile(File file) {
        BaseActivity.delete(file);
    }

    /** One FileInfo per file in the folder, sorted by name; an absent folder gives an empty list. */
    public static List<FileInfo> getLocalFileInfo(String folder) {
        List<FileInfo> list = new ArrayList<>();
        File[] files = new File(folder).listFiles();
        if (files == null) {
            return list;
        }
        Arrays.sort(files);
        for (File f : files) {
            if (f.isFile()) {
                FileInfo info = new FileInfo();
                info.setTitle(f.getName());
                info.setPath(f.getAbsolutePath());
                list.add(info);
            }
        }
        return list;
    }
}
