/*
 * Forwards Settings reads and writes to the service's settings module. get returns the shared
 * instance from MagicShellClient.getModule, which also wires it to the service. Each call reads
 * mModule once into a local, so a service death between the null check and the call cannot cause a
 * NullPointerException; a missing service or a RemoteException is logged and reported as null or
 * false.
 */
package ashy.earl.magicshell.clientapi;

import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.AnyThread;

import ashy.earl.magicshell.module.ISettingsModule;

/**
 * Client proxy for the "settings" module: reads and writes android.provider.Settings values with
 * the service's privileges.
 */
public class SettingsModule extends ClientModule<ISettingsModule> {
    /**
     * Passed to the service unchecked; this class does not validate the table id.
     */
    public static final int TABLE_GLOBAL = 0;
    public static final int TABLE_SYSTEM = 1;
    public static final int TABLE_SECURE = 2;
    private static SettingsModule sSelf;

    SettingsModule() {
        super("settings");
    }

    @AnyThread
    public static SettingsModule get() {
        if (sSelf != null) {
            return sSelf;
        }
        synchronized (SettingsModule.class) {
            if (sSelf == null) {
                // The cast holds because MagicShellClient registers a SettingsModule under
                // "settings"; going through getModule also marks it used.
                sSelf = (SettingsModule) MagicShellClient.get().getModule("settings");
            }
        }
        return sSelf;
    }

    @Override
    protected ISettingsModule asInterfaceLocked(IBinder service) {
        return ISettingsModule.Stub.asInterface(service);
    }

    /**
     * @param table one of TABLE_*
     * @return the value, or null if unset, unavailable or failed.
     */
    @AnyThread
    public String get(int table, String key) {
        ISettingsModule module = mModule;
        if (null == module) {
            logError("get", SERVICE_NOT_AVAILABLE, null);
            return null;
        }
        try {
            return module.get(table, key);
        } catch (RemoteException e) {
            logError("get", null, e);
            return null;
        }
    }

    /**
     * @param table one of TABLE_*
     */
    @AnyThread
    public boolean put(int table, String key, String value) {
        ISettingsModule module = mModule;
        if (null == module) {
            logError("put", SERVICE_NOT_AVAILABLE, null);
            return false;
        }
        try {
            return module.put(table, key, value);
        } catch (RemoteException e) {
            logError("put", null, e);
            return false;
        }
    }
}
