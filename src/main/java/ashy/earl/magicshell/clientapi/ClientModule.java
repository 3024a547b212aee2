/*
 * Base for every per-module client proxy. It holds the module name, receives the service
 * connection through setServiceLocked, and keeps the typed remote interface in mModule, which
 * subclasses copy to a local before each call. It also provides shared error logging gated by
 * sEnableDebug and a service-version check for calls that need newer modules.
 */
package ashy.earl.magicshell.clientapi;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import androidx.annotation.AnyThread;

import ashy.earl.common.util.L;
import ashy.earl.magicshell.IMagicShellService;

import com.android.internal.annotations.GuardedBy;

public abstract class ClientModule<I extends IInterface> {
    public static final String SERVICE_NOT_AVAILABLE = "service not available!";
    public static final String VERSION_TOO_LOW = "service module version too low, require version:";
    /**
     * Shared by all modules; while it is false, logError prints nothing.
     */
    static boolean sEnableDebug = false;
    private final String mName;
    protected I mModule;
    boolean used = false;
    private IMagicShellService mService;

    protected ClientModule(String moduleName) {
        mName = moduleName;
    }

    @GuardedBy("MagicShellClient.this")
    @AnyThread
    final void setServiceLocked(IMagicShellService service) {
        // Null means a disconnect, which also clears mModule, so later calls fail at once with
        // SERVICE_NOT_AVAILABLE.
        mService = service;
        if (service == null) {
            mModule = null;
        } else {
            try {
                IBinder iModule = service.getModule(mName);
                // A service without this module leaves none, as a disconnect does.
                mModule = iModule == null ? null : asInterfaceLocked(iModule);
            } catch (RemoteException e) {
                // On a RemoteException mModule keeps its previous value, and onServiceChangeLocked
                // is still called.
                e.printStackTrace();
            }
        }
        onServiceChangeLocked(service);
    }

    /**
     * 检查服务是否可用
     */
    @AnyThread
    public synchronized boolean isAvailable() {
        // Reports only whether a service is attached, so it can return true while mModule is null.
        return mService != null;
    }

    /**
     * 如果{@link #sEnableDebug}启用, 则输出Log
     */
    @AnyThread
    protected void logError(String method, String info, Throwable tr) {
        if (sEnableDebug) {
            L.d("ShellClient", tr, "%s - %s error - %s", mName, method, info);
        }
    }

    protected boolean checkModuleVersion(String method, int version) {
        // Compares against the connected service's version. For example, a service at version 10
        // with 11 required logs "...require version:11" and returns false.
        if (MagicShellClient.get().getVersion() < version) {
            logError(method, VERSION_TOO_LOW + version, null);
            return false;
        }
        return true;
    }

    @AnyThread
    @GuardedBy("MagicShellClient.this")
    protected abstract I asInterfaceLocked(IBinder service);

    /**
     * 释放对象
     */
    void destory() {
    }

    /**
     * 服务变化时的回调
     */
    @AnyThread
    @GuardedBy("MagicShellClient.this")
    protected void onServiceChangeLocked(IMagicShellService service) {
    }

    /**
     * 使用前的初始化
     */
    @GuardedBy("MagicShellClient.this")
    @AnyThread
    void initLocked(final Context app) {
    }
}
