/*
 * Puts a MagicShell host where the app's client can bind to it under Robolectric, and wipes the
 * client's static singletons between tests. install registers the service package, allows widget
 * binding, maps the service component to the host binder, asks the client to install, then
 * broadcasts a package add and drains the main looper, so the client is connected when it returns.
 * uninstall runs out the pending bind timeout at a test's end. reset nulls each sSelf field by
 * reflection, so the next lookup builds a new object. The order is reset before the application
 * exists, install after it, and uninstall last.
 */
package ashy.earl.magicshell;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import ashy.earl.common.util.PackageChangeHelper;
import ashy.earl.magicshell.clientapi.MagicShellClient;
import ashy.earl.magicshell.host.MagicShellHost;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part for MagicShell: its host program installed and bindable, and the client of
 * the running app connected to it.
 */
public final class ShellTestSupport {
    /** Classes whose static sSelf holds a client of an earlier test's application. */
    private static final String[] SINGLETONS = {"MagicShellClient", "ActivityManagerModule",
            "AlarmManagerModule", "AppWidgetManagerModule", "AudioManagerModule",
            "PackageManagerModule", "PowerManagerModule", "RecoverySystemModule", "RuntimeModule",
            "SerialManagerModule", "WindowManagerModule", "SettingsModule"};

    private ShellTestSupport() {
    }

    public static MagicShellHost install(Application app) {
        // Uses the host's own VERSION, so the client sees a host of the current version.
        return install(app, MagicShellHost.VERSION);
    }

    /** Installs a host reporting {@code version} and connects the app's client (state 3). */
    public static MagicShellHost install(Application app, int version) {
        // Builds a host bound to this application and reporting the given version, then installs
        // it like any other host.
        return install(app, new MagicShellHost(app, version));
    }

    /** Installs {@code host} and connects the app's client (state 3). */
    public static MagicShellHost install(Application app, MagicShellHost host) {
        // An installed and enabled package for SERVICE_PKG lets the client's package lookups find
        // the host program.
        PackageInfo info = new PackageInfo();
        info.packageName = MagicShellClient.SERVICE_PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = MagicShellClient.SERVICE_PKG;
        info.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The host holds BIND_APPWIDGET.
        shadowOf(AppWidgetManager.getInstance(app)).setAllowedToBindAppWidgets(true);
        // Robolectric's bindService hands back the host as the binder for this exact component.
        // Without this mapping, a bind to the service gets no connection.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(
                MagicShellClient.SERVICE_PKG, MagicShellClient.SERVICE_CLASS), host);
        // Goes through the client singleton, so reset must run first or an earlier test's client
        // would be used.
        MagicShellClient.get().installMagicShell(app);
        // A client that found no host earlier binds again on the package broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.fromParts("package", MagicShellClient.SERVICE_PKG, null)));
        // Runs the queued broadcast and the service-connection callbacks on the main looper before
        // returning.
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    /**
     * For a test's end: lets the client's bind timeout pass, which would otherwise outlive the test
     * in App.mainLoop.
     */
    public static void uninstall() {
        // Advances the main looper's clock by 5 s and runs every task due within it, including the
        // client's pending timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** Forgets the client and modules, as a new process of the app would start without them. */
    public static void reset() {
        try {
            // Each name is resolved in the clientapi package. A class or field that is missing
            // raises ReflectiveOperationException, which fails the test set-up as an
            // IllegalStateException.
            for (String name : SINGLETONS) {
                clear(Class.forName("ashy.earl.magicshell.clientapi." + name));
            }
            // PackageChangeHelper keeps its instance in a field of the same name, so it is cleared
            // the same way.
            clear(PackageChangeHelper.class);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clear(Class<?> cls) throws ReflectiveOperationException {
        // getDeclaredField sees only fields declared by this class, not inherited ones. The field
        // is static, so the target object passed to set is null.
        Field f = cls.getDeclaredField("sSelf");
        f.setAccessible(true);
        f.set(null, null);
    }
}
