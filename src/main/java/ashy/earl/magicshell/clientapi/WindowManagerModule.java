/*
 * Exposes the window module's rotation calls to clients without making them handle remote
 * failures. freezeRotation and thawRotation return false, and getRotation returns -1, when the
 * module is not connected or the binder call throws RemoteException; each failure is logged. get()
 * lazily looks up one shared instance through MagicShellClient.
 */
package ashy.earl.magicshell.clientapi;

import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.AnyThread;

import ashy.earl.magicshell.module.IWindowManagerModule;

import com.android.internal.annotations.GuardedBy;

/**
 * Client side of the "window" module.
 */
public class WindowManagerModule extends ClientModule<IWindowManagerModule> {
    WindowManagerModule() {
        super("window");
    }

    @Override
    @AnyThread
    @GuardedBy("MagicShellClient.this")
    protected IWindowManagerModule asInterfaceLocked(IBinder binder) {
        // Turns the raw binder into the module interface that the public methods call through
        // mModule.
        return IWindowManagerModule.Stub.asInterface(binder);
    }

    /**
     * freeze the rotation.
     *
     * @param rotation Constant rotation.
     */
    @AnyThread
    public boolean freezeRotation(int rotation) {
        // Reads mModule once into a local, so the null check and the call below use the same
        // reference.
        final IWindowManagerModule module = mModule;
        if (module == null) {
            logError("freezeRotation", "service not available!", null);
            return false;
        }
        try {
            return module.freezeRotation(rotation);
        } catch (RemoteException e) {
            logError("freezeRotation", null, e);
            return false;
        }
    }

    /**
     * Thaw the rotation.
     */
    @AnyThread
    public boolean thawRotation() {
        final IWindowManagerModule module = mModule;
        if (module == null) {
            logError("thawRotation", "service not available!", null);
            return false;
        }
        try {
            return module.thawRotation();
        } catch (RemoteException e) {
            logError("thawRotation", null, e);
            return false;
        }
    }

    /**
     * Get Rotation.
     *
     * @return If succeed, a non-negative value, -1 if failed.
     */
    @AnyThread
    public @MagicShellClient.ModuleVersion(minVersion = 30) int getRotation() {
        // getRotation needs module version 30 or later; if the check fails, -1 is returned before
        // the binder is touched.
        if (!checkModuleVersion("getRotation", 30)) {
            return -1;
        }
        final IWindowManagerModule module = mModule;
        if (module == null) {
            logError("getRotation", "service not available!", null);
            return -1;
        }
        try {
            return module.getRotation();
        } catch (RemoteException e) {
            logError("getRotation", null, e);
            return -1;
        }
    }

    private static WindowManagerModule sSelf;

    @AnyThread
    public static WindowManagerModule get() {
        // Once sSelf is set, callers return here without taking the lock.
        final WindowManagerModule self = sSelf;
        if (self != null) {
            return self;
        }
        // Only one thread at a time can look up the module; if getModule yields null, sSelf stays
        // null and a later call tries again.
        synchronized (WindowManagerModule.class) {
            if (sSelf == null) {
                sSelf = (WindowManagerModule) MagicShellClient.get().getModule("window");
            }
        }
        return sSelf;
    }
}
