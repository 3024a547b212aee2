package ashy.earl.magicshell.clientapi;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.AnyThread;

import ashy.earl.magicshell.module.IAppWidgetManagerModule;

/**
 * Client proxy for the "app-widget" module. Binding needs a service of version 15 or newer.
 */
public class AppWidgetManagerModule extends ClientModule<IAppWidgetManagerModule> {
    private static AppWidgetManagerModule sSelf;

    AppWidgetManagerModule() {
        super("app-widget");
    }

    @AnyThread
    public static AppWidgetManagerModule get() {
        // 从外部拿就是空一样, 也就是没初始化， 初始化一下:)
        if (sSelf != null) {
            return sSelf;
        }
        synchronized (AlarmManagerModule.class) {
            // 再次判空
            if (sSelf == null) {
                sSelf = (AppWidgetManagerModule) MagicShellClient.get().getModule("app-widget");
            }
        }
        return sSelf;
    }

    @Override
    protected IAppWidgetManagerModule asInterfaceLocked(IBinder service) {
        return IAppWidgetManagerModule.Stub.asInterface(service);
    }

    /**
     * Bind an AppWidgetId to a provider.
     *
     * @param appWidgetId   A ID for the AppWidgetId. AppWidget host can randomly generated it.
     * @param provider      A ComponentName of which your AppWidgetProvider is registered in the AndroidManifest.xml
     * @return True if the AppWidgetId has already bound to a provider, otherwise false.
     */
    public boolean bindAppWidgetId(int appWidgetId, ComponentName provider) {
        // A null extra Bundle is passed through to the remote call as is.
        return bindAppWidgetId(appWidgetId, provider, null);
    }

    /**
     * @param appWidgetId   A ID for the AppWidgetId. AppWidget host can randomly generated it.
     * @param provider      A ComponentName of which your AppWidgetProvider is registered in the AndroidManifest.xml
     * @param providerExtra A Bundle which will be passed to the AppWidgetHost later.
     * @return True if the AppWidgetId has already bound to a provider, otherwise false.
     * @see #bindAppWidgetId(int, ComponentName)
     */
    public boolean bindAppWidgetId(int appWidgetId, ComponentName provider, Bundle providerExtra) {
        return bindAppWidgetIdIfAllowed(appWidgetId, provider, providerExtra);
    }

    @MagicShellClient.ModuleVersion(minVersion = 15)
    private boolean bindAppWidgetIdIfAllowed(
            int appWidgetId, ComponentName provider, Bundle providerExtra) {
        // Unlike the other modules, the version is checked before the service presence. A missing
        // service still fails the version check first.
        if (!checkModuleVersion("bindAppWidgetIdIfAllowed", 15)) {
            return false;
        }
        final IAppWidgetManagerModule module = mModule;
        if (null == module) {
            logError("bindAppWidgetIdIfAllowed", SERVICE_NOT_AVAILABLE, null);
            return false;
        }
        try {
            // The first and third arguments are always null and 0 from this client.
            return module.bindAppWidgetId(null, appWidgetId, 0, provider, providerExtra);
        } catch (RemoteException e) {
            logError("bindAppWidgetIdIfAllowed", null, e);
            return false;
        }
    }
}
