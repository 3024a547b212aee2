/*
 * Client-side proxy for the service's "activity" module. Each call copies the current remote
 * interface and returns false or null when the service is absent or too old; otherwise it forwards
 * over Binder and logs any RemoteException instead of throwing. ProcessObserver receives process
 * events through its inner Stub, which delivers each event either on the Binder thread or as a
 * task on a chosen MessageLoop. Registering attaches the observer to its Stub, while unregistering
 * or a failed registration detaches it so that later events are dropped.
 */
package ashy.earl.magicshell.clientapi;

import android.app.ActivityManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import ashy.earl.common.closure.Earl;
import ashy.earl.common.closure.Method2_0;
import ashy.earl.common.closure.Method3_0;
import ashy.earl.common.closure.Params2;
import ashy.earl.common.closure.Params3;
import ashy.earl.common.task.MessageLoop;
import ashy.earl.magicshell.module.IActivityManagerModule;
import ashy.earl.magicshell.module.IProcessObserver;

import com.android.internal.annotations.GuardedBy;

import java.util.List;

public class ActivityManagerModule extends ClientModule<IActivityManagerModule> {
    /**
     * Cached singleton, filled lazily by get() from the module the client holds under "activity".
     */
    private static ActivityManagerModule sSelf;

    ActivityManagerModule() {
        super("activity");
    }

    @AnyThread
    public static ActivityManagerModule get() {
        // The unlocked check skips locking once the instance is cached. The second check inside
        // the lock stops two first callers from both doing the lookup.
        if (sSelf != null) {
            return sSelf;
        }
        synchronized (ActivityManagerModule.class) {
            if (sSelf == null) {
                sSelf = (ActivityManagerModule) MagicShellClient.get().getModule("activity");
            }
        }
        return sSelf;
    }

    @Override
    @AnyThread
    @GuardedBy("MagicShellClient.this")
    protected IActivityManagerModule asInterfaceLocked(IBinder service) {
        // Wraps the raw binder the service returned for this module name in the typed interface
        // used by every call below.
        return IActivityManagerModule.Stub.asInterface(service);
    }

    @AnyThread
    public boolean forceStopPackageAsUser(String packageName, int userId) {
        // Reading mModule once into a local keeps the null check and the remote call on the same
        // reference, even if setServiceLocked replaces it on another thread in between.
        final IActivityManagerModule module = mModule;
        if (null == module) {
            logError("forceStopPackageAsUser", SERVICE_NOT_AVAILABLE, null);
            return false;
        }
        try {
            // A RemoteException, such as the service process dying, is logged and becomes false.
            return module.forceStopPackageAsUser(packageName, userId);
        } catch (RemoteException e) {
            logError("forceStopPackageAsUser", null, e);
            return false;
        }

    }

    @AnyThread
    public List<ActivityManager.RunningTaskInfo> getRunningTasks(int maxNum) {
        final IActivityManagerModule module = mModule;
        if (null == module) {
            logError("forceStopPackageAsUser", SERVICE_NOT_AVAILABLE, null);
            return null;
        }
        try {
            // The task list arrives inside a Bundle; a null bundle gives a null result.
            final Bundle bundle = module.getRunningTasks(maxNum);
            if (bundle == null) {
                return null;
            }
            // The class loader must be set before reading so that the RunningTaskInfo entries
            // under "running-task-list" can be unparceled.
            bundle.setClassLoader(ActivityManager.RunningTaskInfo.class.getClassLoader());
            return bundle.getParcelableArrayList("running-task-list");
        } catch (RemoteException e) {
            logError("forceStopPackageAsUser", null, e);
            return null;
        }
    }

    /**
     * @param callback 进程监听对象
     * @see #registerProcessObserver(ProcessObserver, int)
     */
    @AnyThread
    public boolean registerProcessObserver(@NonNull ProcessObserver callback) {
        // Passes flags 5; flags only reach the service when its version is 17 or higher.
        return registerProcessObserver(callback, 5);
    }

    /**
     * @param callback 进程监听对象
     * @param flags    方法{@link ProcessObserver#onForegroundActivitiesChanged(int, int, boolean)} 回调模式
     */
    @AnyThread
    public boolean registerProcessObserver(@NonNull ProcessObserver callback, int flags) {
        final IActivityManagerModule module = this.mModule;
        if (null == module) {
            logError("registerProcessObserver", SERVICE_NOT_AVAILABLE, null);
            return false;
        }
        try {
            // Re-attaches this observer to its Stub in case an earlier unregister or failed
            // register cleared the link. Without this, a reused observer would get no events.
            callback.setupAgain();
            // Services below version 17 offer only the registration call without flags, so there
            // the flags argument is ignored.
            if (MagicShellClient.get().getVersion() >= 17) {
                return module.registerProcessObserver2(callback.getBinder(), flags);
            } else {
                return module.registerProcessObserver(callback.getBinder());
            }
        } catch (RemoteException e) {
            logError("forceStopPackageAsUser", null, e);
            // Detaches on failure so that any events still sent to the Stub are dropped.
            callback.destroy();
            return false;
        }
    }

    @AnyThread
    public boolean unregisterProcessObserver(@NonNull ProcessObserver callback) {
        final IActivityManagerModule module = this.mModule;
        if (null == module) {
            logError("unregisterProcessObserver", SERVICE_NOT_AVAILABLE, null);
            return false;
        }
        try {
            // Detaches before the remote call, so no further events reach the observer even if
            // unregistering fails.
            callback.destroy();
            return module.unregisterProcessObserver(callback.getBinder());
        } catch (RemoteException e) {
            logError("unregisterProcessObserver", null, e);
            return false;
        }
    }

    /**
     * clears the application user data.
     *
     * @param packageName clears the application user data of the package packageName.
     * @param observer    observer
     * @param userId      对应的id
     * @return true if successful.
     */
    @AnyThread
    @MagicShellClient.ModuleVersion(minVersion = 9)
    public boolean clearApplicationUserData(String packageName, @NonNull PackageManagerModule.PackageDataObserver observer, int userId) {
        final IActivityManagerModule module = this.mModule;
        if (null == module) {
            logError("clearApplicationUserData", SERVICE_NOT_AVAILABLE, null);
            return false;
        }
        // A missing module is checked first. A service older than version 9 then returns false
        // without any remote call.
        if (!checkModuleVersion("clearApplicationUserData", 9)) {
            return false;
        }
        try {
            // Follows the same attach-before and detach-on-failure order as process observers.
            observer.setupAgain();
            return module.clearApplicationUserData(packageName, observer.getBinder(), userId);
        } catch (RemoteException e) {
            logError("clearApplicationUserData", null, e);
            observer.destroy();
            return false;
        }
    }

    @AnyThread
    @MagicShellClient.ModuleVersion(minVersion = 11)
    public Configuration getConfiguration() {
        final IActivityManagerModule module = this.mModule;
        if (null == module) {
            logError("getConfiguration", SERVICE_NOT_AVAILABLE, null);
            return null;
        }
        // Below version 11 this returns null just as it does with no service, so null alone does
        // not tell the two cases apart.
        if (!checkModuleVersion("getConfiguration", 11)) {
            return null;
        }
        try {
            return module.getConfiguration();
        } catch (RemoteException e) {
            logError("getConfiguration", null, e);
            return null;
        }
    }

    @AnyThread
    @MagicShellClient.ModuleVersion(minVersion = 33)
    public boolean updateConfiguration(Configuration configuration) {
        final IActivityManagerModule module = this.mModule;
        if (null == module) {
            logError("updateConfiguration", SERVICE_NOT_AVAILABLE, null);
            return false;
        }
        // Needs version 33, while updatePersistentConfiguration needs only 11.
        if (!checkModuleVersion("updateConfiguration", 33)) {
            return false;
        }
        try {
            return module.updateConfiguration(configuration);
        } catch (RemoteException e) {
            logError("updatePersistentConfiguration", null, e);
            return false;
        }
    }

    @AnyThread
    @MagicShellClient.ModuleVersion(minVersion = 11)
    public boolean updatePersistentConfiguration(Configuration configuration) {
        final IActivityManagerModule module = this.mModule;
        if (null == module) {
            logError("updatePersistentConfiguration", SERVICE_NOT_AVAILABLE, null);
            return false;
        }
        if (!checkModuleVersion("updatePersistentConfiguration", 11)) {
            return false;
        }
        try {
            return module.updatePersistentConfiguration(configuration);
        } catch (RemoteException e) {
            logError("updatePersistentConfiguration", null, e);
            return false;
        }
    }

    /**
     * Subclass this and override the empty callbacks. Register and unregister must use the same
     * instance, because each passes the Stub that getBinder() returns.
     */
    public static class ProcessObserver implements RemoteCallback {

        /**
         * 参数<br/>
         * <li>int pid</li>
         * <li>int uid</li>
         * <li>boolean foreground</li>
         */
        public static final Method3_0<ProcessObserver, Void, Integer, Integer, Boolean> onForegroundActivitiesChanged = new Method3_0<ProcessObserver, Void, Integer, Integer, Boolean>(ProcessObserver.class, "onForegroundActivitiesChanged") {
            @SuppressWarnings("SynchronizationOnLocalVariableOrMethodParameter")
            @Override
            public Void run(ProcessObserver o, @NonNull Params3<Integer, Integer, Boolean> p) {
                // Unpacks the bound parameters as pid, uid, flag and calls the observer. These
                // static method objects let the Stub post an event as a task through Earl.bind.
                o.onForegroundActivitiesChanged(p.p1, p.p2, p.p3);
                return null;
            }
        };

        /**
         * 参数<br/>
         * <li>int pid</li>
         * <li>int uid</li>
         * <li>int state</li>
         */

        public static final Method3_0<ProcessObserver, Void, Integer, Integer, Integer> onProcessStateChanged = new Method3_0<ProcessObserver, Void, Integer, Integer, Integer>(ProcessObserver.class, "onProcessStateChanged") {
            @SuppressWarnings("SynchronizationOnLocalVariableOrMethodParameter")
            @Override
            public Void run(ProcessObserver o, @NonNull Params3<Integer, Integer, Integer> p) {
                o.onProcessStateChanged(p.p1, p.p2, p.p3);
                return null;
            }
        };

        /**
         * 参数<br>
         * <li>int pid</li>
         * <li>int uid</li>
         */

        public static final Method2_0<ProcessObserver, Void, Integer, Integer> onProcessDied = new Method2_0<ProcessObserver, Void, Integer, Integer>(ProcessObserver.class, "onProcessDied") {
            @SuppressWarnings("SynchronizationOnLocalVariableOrMethodParameter")
            @Override
            public Void run(ProcessObserver o, @NonNull Params2<Integer, Integer> p) {
                o.onProcessDied(p.p1, p.p2);
                return null;
            }
        };

        /**
         * Created once per observer and kept for its whole life, so every call hands the service
         * the same binder object.
         */
        private final Stub mStub;

        public IProcessObserver getBinder() {
            return mStub;
        }

        /**
         * 使用当前线程作为回调线程
         */
        public ProcessObserver() {
            // Captures the constructing thread's loop, and events are posted to it. If
            // MessageLoop.current() gives null, events run directly on the Binder thread, as with
            // the other constructor.
            mStub = new Stub(this, MessageLoop.current());
        }

        /**
         * 指定回调线程
         *
         * @param callerLoop 指定回调函数所在的线程, 为null 表示直接在收到回调时候在回调.
         */
        public ProcessObserver(MessageLoop callerLoop) {
            mStub = new Stub(this, callerLoop);
        }

        @Override
        public void destroy() {
            // Clears only the Stub's reference, so incoming events are ignored; setupAgain can
            // restore the link later.
            mStub.destory();
        }

        @Override
        public void setupAgain() {
            mStub.setupAgain(this);
        }

        /**
         * Empty by default, so a subclass overrides just the events it needs. It runs on the
         * chosen loop or, when there is none, on a Binder thread.
         */
        public void onForegroundActivitiesChanged(int pid, int uid, boolean foregroundActivities) {
        }

        public void onProcessStateChanged(int pid, int uid, int procState) {
        }

        public void onProcessDied(int pid, int uid) {
        }

        private static final class Stub extends IProcessObserver.Stub {
            /**
             * Fixed at construction; null selects direct delivery on the Binder thread that
             * received the event.
             */
            private final MessageLoop mCallerLoop;
            /**
             * Guarded by this Stub's monitor; null means detached, and every incoming event is
             * ignored.
             */
            private ProcessObserver mObserver;

            public Stub(ProcessObserver observer, MessageLoop callerLoop) {
                mObserver = observer;
                mCallerLoop = callerLoop;
            }

            private synchronized void setupAgain(final ProcessObserver observer) {
                mObserver = observer;
            }

            private synchronized void destory() {
                mObserver = null;
            }

            @Override
            public void onForegroundActivitiesChanged(final int pid, final int uid, final boolean foregroundActivities)
                    throws RemoteException {
                ProcessObserver obs;
                // Only the read happens under the lock, so the callback never runs while holding
                // the Stub's monitor. An event read just before destory is still delivered.
                synchronized (this) {
                    obs = mObserver;
                }
                if (obs == null) {
                    return;
                }

                final MessageLoop callerLoop = mCallerLoop;
                if (null == callerLoop) {
                    obs.onForegroundActivitiesChanged(pid, uid, foregroundActivities);
                } else {
                    // Binds the observer and the arguments to the static method object, so the
                    // callback later runs on callerLoop's thread rather than the Binder thread.
                    callerLoop.postTask(
                            Earl.bind(onForegroundActivitiesChanged, obs, pid, uid, foregroundActivities).task()
                    );
                }
            }


            @Override
            public void onProcessStateChanged(int pid, int uid, int procState) throws RemoteException {
                ProcessObserver obs;
                synchronized (this) {
                    obs = mObserver;
                }
                if (obs == null) {
                    return;
                }
                final MessageLoop callerLoop = mCallerLoop;
                if (null == callerLoop) {
                    obs.onProcessStateChanged(pid, uid, procState);
                } else {
                    callerLoop.postTask(
                            Earl.bind(onProcessStateChanged, obs, pid, uid, procState).task()
                    );
                }
            }

            @Override
            public void onProcessDied(final int pid, final int uid) throws RemoteException {
                ProcessObserver obs;
                synchronized (this) {
                    obs = mObserver;
                }
                if (obs == null) {
                    return;
                }
                final MessageLoop callerLoop = mCallerLoop;
                // Deaths follow the same direct-or-posted rule as the other two events.
                if (null == callerLoop) {
                    obs.onProcessDied(pid, uid);
                } else {
                    callerLoop.postTask(
                            Earl.bind(onProcessDied, obs, pid, uid).task()
                    );
                }
            }


        }
    }


}
