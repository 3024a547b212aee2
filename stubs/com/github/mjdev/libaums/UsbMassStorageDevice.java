/*
 * Stand-in for libaums (com.github.mjdev.libaums): the served library talks to a real disk over
 * the USB device's bulk endpoints. Devices are found for real among UsbManager's attached devices,
 * but the disk behind one can't be reached here: its first partition's file system is the folder
 * named by the system property "libaums.disk.dir".
 */
package com.github.mjdev.libaums;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.partition.Partition;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UsbMassStorageDevice {

    private static final String DISK_DIR_PROPERTY = "libaums.disk.dir";

    private final UsbManager mUsbManager;
    private final UsbDevice mUsbDevice;
    private final UsbInterface mUsbInterface;
    private UsbDeviceConnection mConnection;
    private List<Partition> mPartitions = Collections.emptyList();

    private UsbMassStorageDevice(UsbManager usbManager, UsbDevice usbDevice, UsbInterface usbInterface) {
        mUsbManager = usbManager;
        mUsbDevice = usbDevice;
        mUsbInterface = usbInterface;
    }

    /** One entry per mass-storage interface of the attached devices. */
    public static UsbMassStorageDevice[] getMassStorageDevices(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        List<UsbMassStorageDevice> result = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                // Only the interface class is checked here; libaums also requires the SCSI
                // subclass, the bulk-only protocol and two bulk endpoints.
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
                    result.add(new UsbMassStorageDevice(usbManager, device, usbInterface));
                }
            }
        }
        return result.toArray(new UsbMassStorageDevice[0]);
    }

    public UsbDevice getUsbDevice() {
        return mUsbDevice;
    }

    /** Needs the permission for the device; then claims its interface and reads the partition. */
    public void init() throws IOException {
        if (!mUsbManager.hasPermission(mUsbDevice)) {
            throw new IllegalStateException("Missing permission to access usb device: " + mUsbDevice);
        }
        mConnection = mUsbManager.openDevice(mUsbDevice);
        if (mConnection == null || !mConnection.claimInterface(mUsbInterface, true)) {
            throw new IOException("could not open " + mUsbDevice.getDeviceName());
        }
        String dir = System.getProperty(DISK_DIR_PROPERTY);
        if (dir == null || !new File(dir).isDirectory()) {
            close();
            throw new IOException("no disk behind " + mUsbDevice.getDeviceName());
        }
        // This always gives exactly one partition; libaums reads the partition table and may list
        // several.
        mPartitions = Collections.singletonList(new Partition(new FileSystem(new File(dir))));
    }

    public List<Partition> getPartitions() {
        return mPartitions;
    }

    public void close() {
        if (mConnection != null) {
            mConnection.releaseInterface(mUsbInterface);
            mConnection.close();
            mConnection = null;
        }
        mPartitions = Collections.emptyList();
    }
}
