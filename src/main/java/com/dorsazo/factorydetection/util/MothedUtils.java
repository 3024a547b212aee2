/*
 * Shared helpers for screen navigation, a plain-text log and USB storage detection.
 * jumpDataActivity hands a test plan to the next screen under fixed extra keys that the receiver
 * must read with the same names. writeFile builds each log line from three private helpers and
 * appends it to one fixed file that deleteLogFile removes, so both must use the same path. isUDisk
 * asks the USB host service for an attached mass-storage device, while getUSBPaths asks the
 * storage service, through hidden methods, for mounted volumes outside emulated storage.
 */
package com.dorsazo.factorydetection.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.storage.StorageManager;

import com.socks.library.KLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * 公用方法
 */
public class MothedUtils {

    /**
     * 切换activity
     *
     * @param context
     */
    public static void jumpActivity(Context context, Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        context.startActivity(intent);

    }

    /**
     * The keys "number", "listtype", "listnumber" and "isauto" must match what the target activity
     * reads back; isauto is always true here.
     */
    public static void jumpDataActivity(Context context, Class<?> activityClass, int number,ArrayList<String> listtype,ArrayList<Integer> listnumber) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra("number",number);
        intent.putStringArrayListExtra("listtype", listtype);
        intent.putIntegerArrayListExtra("listnumber", listnumber);
        intent.putExtra("isauto", true);
        context.startActivity(intent);

    }

    /**
     * Takes the class name of the top activity of the first running task; get(0) throws if the
     * returned list is empty.
     */
    private static String getCurrentActivityName(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo info = activityManager.getRunningTasks(1).get(0);
        return info.topActivity.getClassName();
    }

    private static String getCurrentTime() {
        // A new SimpleDateFormat is made on each call, so no formatter instance is shared between
        // threads; output follows the pattern "yyyy-MM-dd HH:mm:ss".
        DateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.CHINA );
        return dateFormat.format( new Date() );
    }

    private static String getCurrentMothed() {
        StackTraceElement[] stack = Thread . currentThread ().getStackTrace ();
        // Index 4 skips the frames of the stack walk itself, this method and writeFile, so it
        // names whoever called writeFile; calling this helper from any other depth reports a
        // different frame.
        StackTraceElement caller = stack [ 4 ];
        return "[" + caller.getMethodName() + "#" + caller.getLineNumber() + "]";
    }

    /**
     * Appends one line per call: time, top activity, calling method and line, then data, ended by
     * "\r\n". The file is reopened and closed on every call.
     */
    public static void writeFile(Context context, String data) {

        // Fixed path shared with deleteLogFile.
        File file = new File("/sdcard/factorydetection.log");

        RandomAccessFile randomFile = null;

        try {

            // 打开一个随机访问文件流，按读写方式

            randomFile = new RandomAccessFile(file, "rw");

            // 文件长度，字节数

            long fileLength = file.length();

            // 将写文件指针移到文件尾。

            randomFile.seek(fileLength);

            // The earlier seek is what makes this an append: "rw" opens at offset 0, so without
            // the seek each line would overwrite the start of the file. getBytes uses the platform
            // default charset.
            randomFile.write((getCurrentTime() + "\t" + getCurrentActivityName(context) + getCurrentMothed() + "\t" + data + "\r\n").getBytes());

        } catch (FileNotFoundException e) {

            // Errors are only printed, so a failed log write never reaches the caller.
            e.printStackTrace();

        } catch (IOException e) {

            e.printStackTrace();

        } finally {
            // Closed after every line, so the log holds no descriptor between calls.
            if (randomFile != null) {
                try {
                    randomFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public static void deleteLogFile(){
        File file = new File("/sdcard/factorydetection.log");
        if (file.exists()) { // 判断文件是否存在
            boolean isok=file.delete(); // 删除文件
            // Logs whether deletion succeeded; a missing file is skipped without logging.
            KLog.d("stcLog",isok);
        } 
    }

    /**
     * Returns true as soon as one attached device looks like USB mass storage. With no devices
     * attached the loop never runs and the result is false.
     */
    public static boolean isUDisk(Context context){
        boolean result=false;
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        UsbDevice device = null;
        while(deviceIterator.hasNext()){
            device = deviceIterator.next();
            int deviceClass = device.getDeviceClass();
            // Device class 0 means the class is declared per interface, so only then is an
            // interface checked, and only the one at index 0; a storage interface at any other
            // index does not produce true.
            if(deviceClass == 0 ) {
                UsbInterface anInterface = device.getInterface(0);
                int interfaceClass = anInterface.getInterfaceClass();
                if(interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE) { // 当interfaceClass==8,UsbConstants.USB_CLASS_MASS_STORAGE时说明是U盘
                    result=true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns a raw List whose elements are path strings.
     */
    public static List getUSBPaths(Context context) {
        List<String> listStorage=new ArrayList<>();
        StorageManager storageManager=(StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        String[] paths=null;
        try {
            // getVolumePaths and getVolumeState are hidden StorageManager methods, reached by name
            // through reflection.
            Method getVolumePaths=StorageManager.class.getMethod("getVolumePaths");
            paths = (String[]) getVolumePaths.invoke(storageManager);
        for(String path:paths){
            String state="";
            Method getVolumeState=StorageManager.class.getMethod("getVolumeState",String.class);
            state=(String)getVolumeState.invoke(storageManager,path);
            // Keeps only mounted volumes whose path does not contain "emulated", which drops the
            // emulated internal storage and leaves removable volumes such as a USB disk or SD
            // card.
            if (state.equals(Environment.MEDIA_MOUNTED)&&!path.contains("emulated")) {
                listStorage.add(path);
            }

        }
        }catch (Exception e)
        {
            // On any failure the list keeps whatever paths were added before it, possibly none.
            KLog.e("stcLog",e);
            e.printStackTrace();
        }
        KLog.e("stcLog",listStorage);
        return listStorage;
    }
}
