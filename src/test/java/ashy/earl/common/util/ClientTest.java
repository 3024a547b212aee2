/*
 * Tests Client, which binds a service by package and class name and reports its state, under
 * Robolectric. Without the package installed, connectService ends in the not-installed state. With
 * the package installed and a binder registered for bindService, the client reaches
 * STATE_CONNECTED; after the binder dies and onServiceDisconnected is called, it reconnects.
 * SvcClient wraps the raw binder in an IInterface, so the test can check that the binder it
 * registered is the one the client holds.
 */
package ashy.earl.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ashy.earl.common.app.App;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {
    private static final ComponentName SERVICE = new ComponentName("org.demo.svc", "org.demo.svc.Svc");

    /**
     * Minimal subclass: passes the service's package and class plus "svc" to Client and exposes
     * service() to the test.
     */
    private static class SvcClient extends Client<IInterface> {
        SvcClient() {
            super(SERVICE.getPackageName(), SERVICE.getClassName(), "svc");
        }

        IInterface svc() {
            return service();
        }

        @Override
        protected IInterface onServiceConnectedLocked(IBinder binder) {
            // The lambda implements IInterface's only method, asBinder, returning the binder the
            // client was given.
            return () -> binder;
        }

        @Override
        protected void onServiceDiedLocked() {
        }

        @Override
        protected void onStateChanged(int newState) {
        }
    }

    /** A service binder whose process can die. */
    private static class ServiceBinder extends Binder {
        /**
         * Flipped to false by the test to make isBinderAlive report a dead service.
         */
        boolean alive = true;

        @Override
        public boolean isBinderAlive() {
            return alive;
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void missingServiceIsReported() {
        App.appOnCreate(RuntimeEnvironment.getApplication());
        SvcClient client = new SvcClient();
        client.connectService(RuntimeEnvironment.getApplication());
        // No package was installed, so the state is checked at once, without idling the main
        // looper.
        assertEquals(Client.STATE_SERVIER_NOT_INSTALL, client.getState());
    }

    @Test
    public void bindsAndReconnectsAfterServiceDeath() {
        Application app = RuntimeEnvironment.getApplication();
        App.appOnCreate(app);
        PackageInfo info = new PackageInfo();
        info.packageName = SERVICE.getPackageName();
        // Makes the package manager know the service package; the next line makes bindService
        // deliver this binder.
        shadowOf(app.getPackageManager()).installPackage(info);
        ServiceBinder binder = new ServiceBinder();
        shadowOf(app).setComponentNameAndServiceForBindService(SERVICE, binder);

        SvcClient client = new SvcClient();
        List<Integer> states = new ArrayList<>();
        client.addServiceListener(states::add);
        client.connectService(app);
        // The connection callback arrives through the main looper, so the state becomes CONNECTED
        // only after the idle.
        idle();
        assertEquals(Client.STATE_CONNECTED, client.getState());
        assertSame(binder, client.svc().asBinder());

        // The binder is marked dead before the disconnect callback, as happens when the service
        // process dies.
        binder.alive = false;
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        connection.onServiceDisconnected(SERVICE);
        idle();
        // The listener was added before connectService, so it sees the first CONNECTING too; the
        // death then adds DISCONNECTED, CONNECTING, CONNECTED.
        assertEquals(List.of(Client.STATE_CONNECTING, Client.STATE_CONNECTED,
                Client.STATE_DISCONNECTED, Client.STATE_CONNECTING, Client.STATE_CONNECTED), states);
        // Runs out the bind timeout: the main loop outlives this test, its Looper queue does not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Once the timeout has passed, the client is still connected: the timeout does not undo a
        // completed reconnect.
        assertEquals(Client.STATE_CONNECTED, client.getState());
    }
}
