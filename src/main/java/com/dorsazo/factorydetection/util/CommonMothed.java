/*
 * Reads device facts for display: the model and build display strings from Build, total RAM from
 * the first line of /proc/meminfo rounded up to a common size in GB, and the total size of the
 * external storage volume. Both RAM readers share formateRamSize and differ only in the text
 * wrapped around the number. The two reflection helpers call hidden platform methods by name and
 * turn any failure into a fixed fallback string instead of throwing.
 */
package com.dorsazo.factorydetection.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.socks.library.KLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * 获取RAM 和ROM 大小
 */
public class CommonMothed {
    public static String getProductName(){
        StringBuilder builder=new StringBuilder();
        builder.append(Build.MODEL);
        return builder.toString();
    }
    public static String getRomName(){
        StringBuilder builder=new StringBuilder();
        builder.append(Build.DISPLAY);
        return builder.toString();
    }
    /**
     * Returns text such as "RAM: \n4GB"; an IOException while opening or reading yields ""
     * instead.
     */
    public static String getRamInfo() {
        String memInfoPath = "/proc/meminfo";// 系统内存信息文件
        String firstLine;
        String[] fields;
        try {
            FileReader fileReader = new FileReader(memInfoPath);
            BufferedReader bufferedReader = new BufferedReader(
                    fileReader, 8192);
            firstLine = bufferedReader.readLine();// 读取meminfo第一行，系统总内存大小
            // The first meminfo line has the form "MemTotal:  3900000 kB", so after splitting on
            // runs of whitespace fields[1] holds the total size in kB.
            fields = firstLine.split("\\s+");
            bufferedReader.close();
            return String.format("RAM: \n%sGB",formateRamSize(fields[1]));
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
    /**
     * Reads the same meminfo line as getRamInfo but returns only the rounded number, e.g. "4".
     */
    public static String getRamIntInfo() {
        String memInfoPath = "/proc/meminfo";// 系统内存信息文件
        String firstLine;
        String[] fields;
        try {
            FileReader fileReader = new FileReader(memInfoPath);
            BufferedReader bufferedReader = new BufferedReader(
                    fileReader, 8192);
            firstLine = bufferedReader.readLine();// 读取meminfo第一行，系统总内存大小
            fields = firstLine.split("\\s+");
            bufferedReader.close();
            return String.format("%s",formateRamSize(fields[1]));
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
    /**
     * 系统内置存储大小
     */
    public static String getTotalInternalMemorySize(Context context) {
        // The size comes from the external storage directory's file system: block count times
        // block size gives total bytes, which Formatter turns into a locale-aware unit string.
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        return String.format("Storage: \n%s", Formatter.formatFileSize(context, blockSize * totalBlocks));
    }

    /**
     * Takes a kB count and returns whole GB, rounded up to the next power of two up to 64. For
     * example, 3900000 kB / 1048576 ≈ 3.72 gives 4, and 1500000 ≈ 1.43 gives 2. Above 64 it rounds
     * to the nearest whole number, so 100.3 gives 100.
     */
    private static int formateRamSize(String sizeStr) {
        if (sizeStr == null) {
            return 0;
        }
        float rawSize = Float.valueOf(Integer.valueOf(sizeStr).intValue())
                / (1024 * 1024);
        float rounded;
        if (rawSize <= 1) {
            rounded = 1;
        } else if (rawSize <= 2) {
            rounded = 2;
        } else if (rawSize <= 4) {
            rounded = 4;
        } else if (rawSize <= 8) {
            rounded = 8;
        } else if (rawSize <= 16) {
            rounded = 16;
        } else if (rawSize <= 32) {
            rounded = 32;
        } else if (rawSize <= 64) {
            rounded = 64;
        } else {
            rounded = Math.round(rawSize);
        }
        return (int) rounded;
    }

    /**
     * Calls the static two-String method methodName on className, as in SystemProperties.get(key,
     * default). defaultValue is whatever that method returns for an unset property, while any
     * reflection failure is logged and returns "".
     */
    public static String getStringInvokeMethod(String className, String
            methodName, String propName, String defaultValue) {
        String retValue = "";
        try {

            Class<?> systemProperties = Class.forName(className);
            Method method = systemProperties.getMethod(methodName, String.class, String.class);
            // get is static
            retValue = String.valueOf(method.invoke(null, propName, defaultValue));
        } catch (Exception e) {
            e.printStackTrace();
            KLog.d("stcLog", e);
        }

        return retValue;
    }

    public static String getVolumeState(StorageManager storageManager,
                                        String filePath) {
        //  Get volume state of the give filePath:
        //        Environment.MEDIA_MOUNTED/Environment.MEDIA_MOUNTED_READ_ONLY/
        //        Environment.MEDIA_UNMOUNTED/Environment.MEDIA_REMOVED
        String volumeState = " ";
        // Returns a single space, not "", when no manager or path is given and also when the
        // hidden getVolumeState call fails, so callers must compare against the Environment state
        // constants rather than test for emptiness.
        if (storageManager == null || TextUtils.isEmpty(filePath))
            return volumeState;
        try {
            Method getVolumeState = StorageManager.class.getMethod("getVolumeState", String.class);
            volumeState = (String) getVolumeState.invoke(storageManager,
                    filePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return volumeState;
    }
}
