package ashy.earl.magicshell.clientapi;

import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import ashy.earl.common.closure.Earl;
import ashy.earl.common.closure.Method1_0;
import ashy.earl.common.closure.Params1;
import ashy.earl.common.task.MessageLoop;
import ashy.earl.magicshell.module.IRecoverySystemModule;
import ashy.earl.magicshell.module.IRecoverySystemProgressListener;

import com.android.internal.annotations.GuardedBy;

import java.io.File;
import java.io.IOException;

/**
 * A module that allows clients to manage {@link android.os.RecoverySystem}.
 */
public class RecoverySystemModule extends ClientModule<IRecoverySystemModule> {
    /**
     * Flag sent by installPackageLowReboot as the only entry of the flags array given to
     * installPackage2.
     */
    private static final String USE_LOW_LEVEL_REBOOT = "low-level-reboot";

    /**
     * Flag passed to the service by {@link RecoverySystemModule#installPackage(File, boolean)}.
     */
    private static final String USE_PROCESSED = "processed";

    /**
     * Resolves the shared instance from MagicShellClient on first use. The unlocked check skips
     * locking once sSelf is set, and the check under the class lock keeps concurrent first callers
     * from each calling getModule("recovery").
     */
    @AnyThread
    public static RecoverySystemModule get() {
        if (null != sSelf) {
            return sSelf;
        }
        synchronized (RecoverySystemModule.class) {
            if (null == sSelf) {
                sSelf = (RecoverySystemModule) MagicShellClient.get().getModule("recovery");
            }
        }
        return sSelf;
    }

    /**
     * Wraps the raw binder in the generated proxy. It is called with the client lock held, as the
     * annotation states.
     */
    @AnyThread
    @Override
    @GuardedBy("MagicShellClient.this")
    protected IRecoverySystemModule asInterfaceLocked(IBinder binder) {
        return IRecoverySystemModule.Stub.asInterface(binder);
    }

    /**
     * Reboots the device and wipes the user data.
     *
     * @param shutdown passed on to the service.
     * @param reason   the reason to wipe the data.
     * @return {@code false} if the service is not available or the call failed.
     */
    @AnyThread
    public boolean rebootWipeUserData(boolean shutdown, String reason) {
        // mModule is read once into a local so the null check and the call use the same reference
        // even if the service is swapped concurrently.
        final IRecoverySystemModule service = mModule;
        if (null == service) {
            logError("rebootWipeUserData", "service not available!", null);
            return false;
        }
        try {
            // True only means the call reached the service without a RemoteException.
            service.rebootWipeUserData(shutdown, reason);
            return true;
        } catch (RemoteException e) {
            logError("rebootWipeUserData", null, e);
            return false;
        }
    }

    /**
     * Reboots the device in order to install the given update package.
     *
     * @param file the OTA package to install.
     */
    @AnyThread
    public boolean installPackage(File file) {
        final IRecoverySystemModule service = mModule;
        if (null == service) {
            logError("installPackage", "service not available!", null);
            return false;
        }
        try {
            // The canonical path is absolute with relative parts resolved, because the path is
            // interpreted in the service process. getCanonicalPath can throw IOException, which is
            // reported below as a false result.
            final String path = file.getCanonicalPath();
            service.installPackage(path);
            return true;
        } catch (RemoteException e) {
            logError("installPackage", null, e);
            return false;
        } catch (IOException e) {
            logError("installPackage", null, e);
            return false;
        }
    }

    /**
     * Installs the given update package using a low-level reboot.
     *
     * @param file File to use for low-level install.
     */
    @AnyThread
    @MagicShellClient.ModuleVersion(minVersion = 24)
    public boolean installPackageLowReboot(File file) {
        // The version gate refuses the call before the binder is touched when the module version
        // is below 24.
        if (!checkModuleVersion("installPackageLowReboot", 24)) {
            return false;
        }

        final IRecoverySystemModule service = mModule;
        if (null == service) {
            logError("installPackageLowReboot", "service not available!", null);
            return false;
        }

        try {
            final String path = file.getCanonicalPath();
            // The path is sent together with the low-level reboot flag as a one-element flags
            // array.
            service.installPackage2(path, new String[] { USE_LOW_LEVEL_REBOOT });
            return true;
        } catch (RemoteException e) {
            logError("installPackageLowReboot", null, e);
            return false;
        } catch (IOException e) {
            logError("installPackageLowReboot", null, e);
            return false;
        }
    }

    /**
     * Installs the package through installPackage2, with the "processed" flag when processed is
     * set. This needs module version 27 and returns false if the gate, the service or path
     * resolution fails.
     */
    @AnyThread
    @MagicShellClient.ModuleVersion(minVersion = 27)
    public boolean installPackage(File file, boolean processed) {
        if (!checkModuleVersion("installPackage", 27)) {
            return false;
        }

        final IRecoverySystemModule service = mModule;
        if (null == service) {
            logError("installPackage", "service not available!", null);
            return false;
        }

        try {
            final String path = file.getCanonicalPath();
            final String[] flag = new String[processed ? 1 : 0];
            if (processed) {
                flag[0] = USE_PROCESSED;
            }
            service.installPackage2(path, flag);
            return true;
        } catch (RemoteException e) {
            logError("installPackage", null, e);
            return false;
        } catch (IOException e) {
            logError("installPackage", null, e);
            return false;
        }
    }

    /**
     * Interface definition for a callback to be invoked regularly indicating update progress.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    public interface ProgressListener {
        /**
         * Callback that indicates how much progress has been made.
         *
         * @param progress the progress reported by the service.
         */
        void onProgress(int progress);
    }

    /**
     * Receives progress from the service on a binder thread and reposts each value to a
     * MessageLoop, so the ProgressListener runs on that loop and not on the binder thread.
     */
    private static class ProgressStub extends IRecoverySystemProgressListener.Stub {
        /**
         * Closure descriptor bound with Earl.bind to turn one progress value into a postable task.
         * run forwards the bound Integer to progress(int).
         */
        public static final Method1_0<ProgressStub, Void, Integer> progress = new Method1_0<ProgressStub, Void, Integer>(ProgressStub.class, "progress") {
            @Override
            public Void run(ProgressStub self, @NonNull Params1<Integer> args) {
                self.progress(u(args.p1));
                return null;
            }
        };

        private final ProgressListener mListener;
        private final MessageLoop mCallbackLoop;

        public ProgressStub(ProgressListener listener, MessageLoop callbackLoop) {
            mListener = listener;
            // With no loop given, callbacks go to the loop current on the thread that builds the
            // stub, which is the thread calling processPackage.
            mCallbackLoop = callbackLoop == null ? MessageLoop.current() : callbackLoop;
        }

        @Override
        public void onProgress(int value) throws RemoteException {
            // Each value is posted rather than delivered directly, so a slow listener never holds
            // the binder thread.
            mCallbackLoop.postTask(Earl.bind(progress, this, value).task());
        }

        public void progress(int progress) {
            // A null listener is allowed, and progress values are then dropped.
            if (null != mListener) {
                mListener.onProgress(progress);
            }
        }
    }

    /**
     * Processes the given update package. Only files under {@code /data/} are accepted.
     *
     * @param file     the OTA package to process.
     * @param listener callback to listen to the progress.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    @MagicShellClient.ModuleVersion(minVersion = 27)
    public boolean processPackage(File file, ProgressListener listener) {
        // Progress is delivered on the caller's current MessageLoop.
        return processPackage(file, listener, null);
    }

    @RequiresApi(Build.VERSION_CODES.N)
    @MagicShellClient.ModuleVersion(minVersion = 27)
    public boolean processPackage(File file, ProgressListener listener, MessageLoop callbackLoop) {
        if (!checkModuleVersion("processPackage", 27)) {
            return false;
        }

        final IRecoverySystemModule service = mModule;
        if (null == service) {
            logError("processPackage", "service not available!", null);
            return false;
        }

        final ProgressStub stub = new ProgressStub(listener, callbackLoop);
        try {
            final String path = file.getCanonicalPath();
            // The prefix is checked on the canonical path, so "/data/../system/x" becomes
            // "/system/x" and is refused. A refusal returns false without logging and without
            // calling the service.
            if (!path.startsWith("/data/")) {
                return false;
            }
            // The result is the service's own answer.
            return service.processPackage(path, stub);
        } catch (RemoteException e) {
            logError("processPackage", null, e);
            return false;
        } catch (IOException e) {
            logError("processPackage", null, e);
            return false;
        }
    }

    /**
     * Schedules the given package to be installed on the next boot. This
     * can be cancelled by calling {@link #cancelScheduledUpdate}.
     *
     * @param file the OTA package to apply on next boot
     * @return {@code true} on successfully scheduling the update; {@code false} otherwise
     */
    @RequiresApi(Build.VERSION_CODES.N)
    @MagicShellClient.ModuleVersion(minVersion = 27)
    public boolean scheduleUpdateOnBoot(File file) {
        if (!checkModuleVersion("scheduleUpdateOnBoot", 27)) {
            return false;
        }

        final IRecoverySystemModule service = mModule;
        if (null == service) {
            logError("scheduleUpdateOnBoot", "service not available!", null);
            return false;
        }
        try {
            // The path is resolved locally before scheduling. An IOException here means nothing
            // was scheduled.
            final String path = file.getCanonicalPath();
            return service.scheduleUpdateOnBoot(path);
        } catch (RemoteException e) {
            logError("scheduleUpdateOnBoot", null, e);
            return false;
        } catch (IOException e) {
            logError("scheduleUpdateOnBoot", null, e);
            return false;
        }
    }

    /**
     * Cancels the scheduled update request, if any.
     *
     * @return {@code true} if cancelling the scheduled installation succeeded; {@code false} otherwise.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    @MagicShellClient.ModuleVersion(minVersion = 27)
    public boolean cancelScheduledUpdate() {
        if (!checkModuleVersion("cancelScheduledUpdate", 27)) {
            return false;
        }
        final IRecoverySystemModule service = mModule;
        if (null == service) {
            logError("cancelScheduledUpdate", "service not available!", null);
            return false;
        }
        try {
            return service.cancelScheduledUpdate();
        } catch (RemoteException e) {
            logError("cancelScheduledUpdate", null, e);
            return false;
        }
    }

    /**
     * Cached instance, set only by get().
     */
    private static RecoverySystemModule sSelf;

    /**
     * Registers under "recovery", the same key get() looks up.
     */
    @SuppressWarnings("unused")
    protected RecoverySystemModule() {
        super("recovery");
    }

}
