/*
 * Forwards power requests (reboot, shutdown, and a crash request) to a remote IPowerManagerModule
 * binder held in mModule, through a lazily cached singleton taken from MagicShellClient's "power"
 * module. Each method reads mModule once, returns false when it is null, and logs and returns
 * false when the remote call throws RemoteException.
 */
package ashy.earl.magicshell.clientapi;

import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.AnyThread;
import androidx.annotation.RequiresApi;

import ashy.earl.magicshell.module.IPowerManagerModule;

import com.android.internal.annotations.GuardedBy;

/**
 * 电源管理接口
 */
public class PowerManagerModule extends ClientModule<IPowerManagerModule>
{
    /**
     * Cached singleton filled by get(); the lock is taken only until the lookup succeeds.
     */
    private static PowerManagerModule sSelf;

    @AnyThread
    public static PowerManagerModule get()
    {
        if (sSelf != null)
            return sSelf;

        synchronized (PowerManagerModule.class)
        {
            // Re-checked under the class lock; a null result from getModule is retried on the next
            // call.
            if (sSelf == null)
                sSelf = (PowerManagerModule) MagicShellClient.get().getModule("power");
        }

        return sSelf;
    }

    PowerManagerModule()
    {
        super("power");
    }

    @AnyThread
    @Override
    @GuardedBy("MagicShellClient.this")
    protected IPowerManagerModule asInterfaceLocked(IBinder service)
    {
        return IPowerManagerModule.Stub.asInterface(service);
    }

    /**
     * @return return false when on error!
     */
    @AnyThread
    public boolean reboot(boolean confirm, String reason, boolean wait)
    {
        IPowerManagerModule mod = this.mModule;
        if (mod == null)
        {
            logError("reboot", "service not available!", null);
            return false;
        }

        // Starts as false so that a RemoteException falls through to a failed result.
        boolean isOk = false;

        try
        {
            isOk = mod.reboot(confirm, reason, wait);

        } catch (RemoteException e)
        {
            logError("reboot", null, e);
        }

        return isOk;
    }

    /**
     * @param confirm Flag indicating if the user should be prompted for confirmation.
     * @param wait Flag indicating if we must wait for the system to shutdown. If false,
     *          we will return immediately.
     * @return return false when on error!
     */
    @AnyThread
    public boolean shutdown(boolean confirm, boolean wait)
    {
        IPowerManagerModule mod = this.mModule;
        if (mod == null)
        {
            logError("shutdown", "service not available!", null);
            return false;
        }

        boolean isOk = false;

        try
        {
            isOk = mod.shutdown(confirm, wait);

        } catch (RemoteException e)
        {
            logError("shutdown", null, e);
        }

        return isOk;
    }

    /**
     * @see #shutdown(boolean, boolean)
     * @see MagicShellClient.ModuleVersion
     *
     * @return return false when on error!
     */
    @AnyThread
    @RequiresApi(Build.VERSION_CODES.N)
    @MagicShellClient.ModuleVersion(minVersion = 27)
    public boolean shutdown(boolean confirm, String reason, boolean wait)
    {
        IPowerManagerModule mod = this.mModule;
        if (mod == null)
        {
            logError("shutdown", "service not available!", null);
            return false;
        }

        boolean isOk = false;

        try
        {
            // The overload with a reason maps to the separate remote method shutdown2, which per
            // its annotations needs API N and module version 27 or later.
            isOk = mod.shutdown2(confirm, reason, wait);

        } catch (RemoteException e)
        {
            logError("shutdown", null, e);
        }

        return isOk;
    }

    @AnyThread
    public boolean crash(String message)
    {
        IPowerManagerModule mod = this.mModule;
        if (mod == null)
        {
            logError("crash", "service not available!", null);
            return false;
        }

        boolean isOk = false;

        try
        {
            // Returns whatever the service reports; false covers refusal, a missing service and a
            // failed call alike.
            isOk = mod.crash(message);

        } catch (RemoteException e)
        {
            logError("crash", null, e);
        }

        return isOk;
    }
}
