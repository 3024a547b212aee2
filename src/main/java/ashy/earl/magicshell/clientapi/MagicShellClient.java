/*
 * Single client that binds the MagicShell host service and shares its interface with a fixed set
 * of named modules. The constructor registers each module by name; installMagicShell initialises
 * them once and asks the base Client to connect. A module is wired to the service only after
 * getModule first marks it used; from then on each connect hands it the new interface and each
 * service death clears it. Work queued through runWhenReady while not connected is posted to the
 * main loop once the state turns connected.
 */
package ashy.earl.magicshell.clientapi;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import ashy.earl.common.app.App;
import ashy.earl.common.task.Task;
import ashy.earl.common.util.Client;
import ashy.earl.magicshell.IMagicShellService;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the MagicShell service bound and hands it to every module. Get modules through their own
 * {@code XModule.get()}, and do the work inside {@link #runWhenReady(Runnable)}.
 */
public class MagicShellClient extends Client<IMagicShellService> {
    /**
     * Package and service class of the MagicShell host program that the client binds to.
     */
    public static final String SERVICE_PKG = "ashy.earl.magicshell";
    public static final String SERVICE_CLASS = "ashy.earl.magicshell.MagicShellService";
    private static final String TAG = "MagicShell";
    private static MagicShellClient sSelf;

    /**
     * Lowest service version a method needs. The method checks it with
     * {@link ClientModule#checkModuleVersion(String, int)}.
     */
    @Retention(RetentionPolicy.CLASS)
    @Target(ElementType.METHOD)
    public @interface ModuleVersion {
        int minVersion();
    }

    /**
     * LinkedHashMap keeps registration order, so modules are initialised and given the service in
     * the order listed below.
     */
    private final Map<String, ClientModule<?>> mModules = new LinkedHashMap<>();
    /**
     * Runnables waiting for a connection; added and drained under this client's monitor.
     */
    private final ArrayList<Runnable> mPendingRunnables = new ArrayList<>();
    /**
     * Set from the service on each connect and reset to 0 when it dies.
     */
    private int mVersion;

    private MagicShellClient() {
        super(SERVICE_PKG, SERVICE_CLASS, TAG);
        mModules.put("activity", new ActivityManagerModule());
        mModules.put("alarm", new AlarmManagerModule());
        mModules.put("app-widget", new AppWidgetManagerModule());
        mModules.put("audio", new AudioManagerModule());
        mModules.put("package", new PackageManagerModule());
        mModules.put("power", new PowerManagerModule());
        mModules.put("recovery", new RecoverySystemModule());
        mModules.put("runtime", new RuntimeModule());
        mModules.put("serial", new SerialManagerModule());
        mModules.put("window", new WindowManagerModule());
        mModules.put("settings", new SettingsModule());
    }

    @AnyThread
    public static MagicShellClient get() {
        if (sSelf != null) {
            return sSelf;
        }
        synchronized (MagicShellClient.class) {
            if (sSelf == null) {
                sSelf = new MagicShellClient();
            }
        }
        return sSelf;
    }

    /**
     * Sets up the library's App, initialises the modules and binds the service. Only the first
     * call does this; the client then keeps the service bound by itself.
     */
    @MainThread
    public void installMagicShell(@NonNull Context context) {
        final Context app = context.getApplicationContext();
        synchronized (this) {
            if (!isConnectRequested()) {
                App.appOnCreate(app);
                ClientModule.sEnableDebug = App.isDebug();
                for (ClientModule<?> module : mModules.values()) {
                    module.initLocked(app);
                }
            }
        }
        // Outside the lock and on every call, not only the first.
        connectService(app);
    }

    /**
     * Runs {@code runnable} now if the service is connected, else once it connects (on the main
     * thread).
     */
    @AnyThread
    public static void runWhenReady(@NonNull Runnable runnable) {
        final MagicShellClient client = get();
        synchronized (client) {
            // A runnable added here waits for the next switch to connected; one given while
            // connected runs at once on the calling thread rather than the main thread.
            if (client.getState() != STATE_CONNECTED) {
                client.mPendingRunnables.add(runnable);
                return;
            }
        }
        runnable.run();
    }

    /**
     * @return the module registered under {@code name}, or null for an unknown name.
     */
    @AnyThread
    public synchronized ClientModule<?> getModule(String name) {
        // An unknown name returns null and changes nothing. The first getModule("settings") marks
        // the module used and, if a service is present, wires it at once; later calls just return
        // it.
        final ClientModule<?> module = mModules.get(name);
        if (module != null && !module.used) {
            // A module asks the service for its binder on first use, and on every connect after.
            module.used = true;
            final IMagicShellService service = service();
            // When not connected yet, the module stays unwired until onServiceConnectedLocked
            // hands it the interface.
            if (service != null) {
                module.setServiceLocked(service);
            }
        }
        return module;
    }

    /**
     * @return the version of the connected service, 0 when none is connected.
     */
    @AnyThread
    public synchronized int getVersion() {
        return mVersion;
    }

    @AnyThread
    public static Context appContext() {
        return App.getAppContext();
    }

    @Override
    protected IMagicShellService onServiceConnectedLocked(IBinder binder) throws RemoteException {
        final IMagicShellService service = IMagicShellService.Stub.asInterface(binder);
        // A RemoteException here propagates before any module gets the new service.
        mVersion = service.getVersion();
        for (ClientModule<?> module : mModules.values()) {
            // Modules never fetched through getModule get no interface.
            if (module.used) {
                module.setServiceLocked(service);
            }
        }
        return service;
    }

    @Override
    protected void onServiceDiedLocked() {
        // Modules in use get null, so their calls see no service instead of the dead one.
        mVersion = 0;
        for (ClientModule<?> module : mModules.values()) {
            if (module.used) {
                module.setServiceLocked(null);
            }
        }
    }

    @Override
    protected void onStateChanged(int newState) {
        // Only a switch to connected drains the queue; other states leave pending runnables
        // waiting.
        if (newState != STATE_CONNECTED) {
            return;
        }
        final ArrayList<Runnable> pending;
        synchronized (this) {
            // Copy and clear under the lock, then post outside it, so the list is free for new
            // additions while posting.
            pending = new ArrayList<>(mPendingRunnables);
            mPendingRunnables.clear();
        }
        // Posted, so they run outside the lock that connecting holds.
        for (final Runnable runnable : pending) {
            mMainLoop.postTask(new Task() {
                @Override
                public void run() {
                    runnable.run();
                }
            });
        }
    }
}
