package ashy.earl.magicshell.clientapi;

import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.AnyThread;

import ashy.earl.magicshell.module.ISerialManagerModule;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Client for the service's "serial" module. Ports are opened by name in the service, and the
 * returned descriptor is driven locally through android.hardware.SerialPort.
 */
public class SerialManagerModule extends ClientModule<ISerialManagerModule> {

    private static final String TAG = "serial";

    private static SerialManagerModule sSelf;

    /**
     * Lazily resolves the shared instance from MagicShellClient using the key "serial", with the
     * same double-checked pattern as the other modules.
     */
    @AnyThread
    public static SerialManagerModule get() {
        if (null != sSelf) {
            return sSelf;
        }
        synchronized (SerialManagerModule.class) {
            if (null == sSelf) {
                sSelf = (SerialManagerModule) MagicShellClient.get().getModule("serial");
            }
        }
        return sSelf;
    }

    SerialManagerModule() {
        super("serial");
    }

    @Override
    protected ISerialManagerModule asInterfaceLocked(IBinder binder) {
        return ISerialManagerModule.Stub.asInterface(binder);
    }

    /**
     * Get a list of all serial ports available on the system
     *
     * @return list of serial ports
     */
    public String[] getSerialPorts() {
        // Returns null both when the service is missing and on a RemoteException.
        ISerialManagerModule service = mModule;
        if (null == service) {
            logError("getSerialPorts", "service not available!", null);
            return null;
        }

        try {
            return service.getSerialPorts();
        } catch (RemoteException e) {
            logError("getSerialPorts", null, e);
        }
        return null;
    }

    /**
     * Opens the serial port with the given name
     *
     * @param name name of the device to open
     * @param speed baud 波特率
     * @return a {@link SerialPort} or null if the service is not available or the call failed.
     * @throws IOException if the port could not be opened
     */
    public SerialPort openSerialPort(String name, int speed) throws IOException {
        // There are three outcomes: null when the service is missing or the call throws
        // RemoteException, an IOException when the service returns no descriptor, and otherwise an
        // open port.
        ISerialManagerModule service = mModule;
        if (null == service) {
            logError("openSerialPort", "service not available!", null);
            return null;
        }

        try {
            ParcelFileDescriptor pfd = service.openSerialPort(name);
            if (pfd == null) {
                // 不能打开串口
                throw new IOException("Could not open serial port " + name);
            } else {
                return new SerialPort(name, pfd, speed);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "exception in UsbManager.openDevice", e);
        }
        return null;
    }

    public static class SerialPort {
        private final android.hardware.SerialPort mAndroidPort;

        /**
         * The port is opened on the descriptor from the service at the given baud rate. An
         * IOException here propagates out of openSerialPort.
         */
        SerialPort(String name, ParcelFileDescriptor pfd, int speed) throws IOException {
            mAndroidPort = new android.hardware.SerialPort(name);
            try {
                mAndroidPort.open(pfd, speed);
            } catch (IOException e) {
                // A port that did not open does not keep the descriptor.
                pfd.close();
                throw e;
            }
        }

        public void close() throws IOException {
            mAndroidPort.close();
        }

        public String getName() {
            return mAndroidPort.getName();
        }

        public int read(ByteBuffer dest) throws IOException {
            return mAndroidPort.read(dest);
        }

        public void write(ByteBuffer src, int length) throws IOException {
            mAndroidPort.write(src, length);
        }

        public void sendBreak() {
            mAndroidPort.sendBreak();
        }
    }
}
