/*
 * Client-side proxy for the service's "alarm" module, forwarding changes to system time and time
 * zone. Each call copies the current interface, returns false when the service is absent, and logs
 * and returns false on a RemoteException.
 */
package ashy.earl.magicshell.clientapi;

import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.AnyThread;

import ashy.earl.magicshell.module.IAlarmManagerModule;

import com.android.internal.annotations.GuardedBy;

public class AlarmManagerModule extends ClientModule<IAlarmManagerModule> {
    private static AlarmManagerModule sSelf;

    AlarmManagerModule() {
        super("alarm");
    }

    @AnyThread
    public static AlarmManagerModule get() {
        // 从外部拿就是空一样, 也就是没初始化， 初始化一下:)
        if (sSelf != null) {
            return sSelf;
        }
        synchronized (AlarmManagerModule.class) {
            // 再次判空
            if (sSelf == null) {
                // Looked up once from the client under "alarm"; later calls return the cached
                // instance without locking.
                sSelf = (AlarmManagerModule) MagicShellClient.get().getModule("alarm");
            }
        }
        return sSelf;
    }

    @Override
    @AnyThread
    @GuardedBy("MagicShellClient.this")
    protected IAlarmManagerModule asInterfaceLocked(IBinder service) {
        return IAlarmManagerModule.Stub.asInterface(service);
    }

    /**
     * 设置系统时间
     */
    @AnyThread
    public boolean setTime(long mills) {
        // A local copy keeps the check and the call on the same reference even if the service
        // changes on another thread.
        IAlarmManagerModule module = mModule;
        if (null == module) {
            logError("setTime", SERVICE_NOT_AVAILABLE, null);
            return false;
        }
        try {
            // The service's own result is returned; false can also mean there is no service or the
            // transaction failed.
            return module.setTime(mills);
        } catch (RemoteException e) {
            logError("setTime", null, e);
            return false;
        }
    }

    /**
     * 设置系统时区
     */
    @AnyThread
    public boolean setTimeZone(String id) {
        IAlarmManagerModule module = mModule;
        if (null == module) {
            logError("setTimeZone", SERVICE_NOT_AVAILABLE, null);
            return false;
        }
        try {
            // The id is forwarded unchanged, with no check on the client side.
            return module.setTimeZone(id);
        } catch (RemoteException e) {
            logError("setTimeZone", null, e);
            return false;
        }
    }
}
