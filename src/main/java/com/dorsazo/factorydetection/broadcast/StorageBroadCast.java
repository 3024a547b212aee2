/*
 * Handles media broadcasts for external storage. On a mount it notifies a static listener, then
 * scans the attached USB devices for a mass-storage one and, if found and a listener exists, logs
 * that to file and calls getUDisk. Unmount, eject, remove and scanner actions are only logged.
 * getUSBPaths separately lists mounted volume paths through StorageManager methods reached by
 * reflection, leaving out any path that contains "emulated".
 */
package com.dorsazo.factorydetection.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.storage.StorageManager;

import com.dorsazo.factorydetection.util.MothedUtils;
import com.socks.library.KLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/*
* SD卡 U盘等外接存储器状态广播类
* */
public class StorageBroadCast extends BroadcastReceiver {

    //具体实现的接口
    private static SdChangeImpl mSdChange = null;

    //实现SD卡状态改变的接口
    public static void setSdChangeImpl(SdChangeImpl sdChangeImpl) {
        KLog.a("stcLog", sdChangeImpl);
        // A null argument is ignored, so once a listener is set this setter can replace it but
        // cannot clear it.
        if (sdChangeImpl != null){
            mSdChange = sdChangeImpl;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without an intent or an action there is nothing to dispatch on, so the broadcast is
        // dropped.
        if (intent == null){
            return;
        }
        String action =  intent.getAction();
        if (action == null){
            return;
        }

        KLog.d("stcLog", intent.getAction());
        switch (action){
            case Intent.ACTION_MEDIA_MOUNTED:
                KLog.d("stcLog", "insert media");
                // sdChangeState fires for every mount, including SD cards and mounts that have
                // nothing to do with USB.
                if (mSdChange != null) {
                    mSdChange.sdChangeState();
                }

                // The USB scan runs even when no listener is set; in that case its result is
                // discarded and nothing is written to the file.
                if (isUDisk(context)){
                    if (mSdChange != null) {
                        MothedUtils.writeFile(context,"detection usb device is U Disk");
                        mSdChange.getUDisk();
                    }
                }

                break;

            //在设备超脱后有些会发生
            case Intent.ACTION_MEDIA_UNMOUNTED:
            case Intent.ACTION_MEDIA_EJECT:
            case Intent.ACTION_MEDIA_REMOVED:
                KLog.d("stcLog", "onReceive: unmounted");
                break;

            //在磁盘扫描显示时会发生
            case Intent.ACTION_MEDIA_SCANNER_STARTED:
                KLog.d("stcLog", "onReceive: start scanner..." );
                break;

            //在安装或启动时会发生
            case Intent.ACTION_MEDIA_SCANNER_FINISHED:
                KLog.d("stcLog", "onReceive: finish scanner...");
                break;
        }
    }

    /**
     * Scans UsbManager's device list and returns true for the first device that matches; an empty
     * list gives false.
     */
    public boolean isUDisk(Context context){
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceHashMap = usbManager.getDeviceList();
        UsbDevice usbDevice;
        Iterator<UsbDevice> iterator = deviceHashMap.values().iterator();
        while (iterator.hasNext()){
            usbDevice = iterator.next();
            // Device class 0 means the class is defined per interface under the USB spec, so the
            // first interface's class is checked instead. Only interface 0 is looked at, so mass
            // storage on a later interface is not detected.
            if(usbDevice.getDeviceClass() == 0 
                    && usbDevice.getInterface(0).getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE){
                return true;
            }
        }
        return false;
    }


    public interface SdChangeImpl{
        void sdChangeState();
        void getUDisk();
    }


    // get USB Disk Path By Android Framework

    public static List getUSBPaths(Context context) {
        // A raw List of String paths. If reflection fails part-way, the paths collected before the
        // failure are still returned.
        List list = new ArrayList();
        StorageManager storageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);

        try{
            // getVolumePaths and getVolumeState are not part of the public SDK, so they are looked
            // up and invoked by reflection.
            Method volumePaths = StorageManager.class.getMethod("getVolumePaths", new Class[0]);
            String[] paths = (String[])volumePaths.invoke(storageManager, new Object[0]);
            int count = paths.length;

            for(int index = 0; index < count; ++index) {
                String path = paths[index];
                Method getVolumeState = StorageManager.class.getMethod("getVolumeState", new Class[]{String.class});
                String state = (String)getVolumeState.invoke(storageManager, new Object[]{path});
                // Keeps mounted volumes and drops emulated internal storage. For example,
                // "/storage/emulated/0" and "/storage/usb0", both mounted, yield
                // ["/storage/usb0"].
                if (state.equals(Environment.MEDIA_MOUNTED) && !path.contains("emulated")) {
                    list.add(path);
                }
            }
        } catch (Exception e) {
            MothedUtils.writeFile(context,"get usb path failed");
            KLog.e("stcLog",e);
            e.printStackTrace();
        }

        // The result is logged on every call, even when the list is empty.
        MothedUtils.writeFile(context, "get usb path ：" + list );
        return list;
    }
}
