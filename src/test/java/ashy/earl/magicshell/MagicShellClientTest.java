/*
 * Tests MagicShellClient and its client API modules against an in-process MagicShellHost installed
 * by ShellTestSupport, which tearDown uninstalls after every test. Most tests call a module's
 * get() instance and check the effect through Robolectric's platform services, or through
 * host.requests(), the requests the host recorded as strings. Other tests exercise helpers
 * directly: a local shell through /system/bin/sh, and RemoteFile passed through a Parcel as it
 * would be across a binder call. read drains streams and pipes to the end for output checks.
 */
package ashy.earl.magicshell;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;

import ashy.earl.magicshell.clientapi.ActivityManagerModule;
import ashy.earl.magicshell.clientapi.AlarmManagerModule;
import ashy.earl.magicshell.clientapi.AppWidgetManagerModule;
import ashy.earl.magicshell.clientapi.AudioManagerModule;
import ashy.earl.magicshell.clientapi.MagicShellClient;
import ashy.earl.magicshell.clientapi.PackageManagerModule;
import ashy.earl.magicshell.clientapi.PowerManagerModule;
import ashy.earl.magicshell.clientapi.RecoverySystemModule;
import ashy.earl.magicshell.clientapi.RuntimeModule;
import ashy.earl.magicshell.clientapi.SerialManagerModule;
import ashy.earl.magicshell.clientapi.SettingsModule;
import ashy.earl.magicshell.clientapi.WindowManagerModule;
import ashy.earl.magicshell.host.MagicShellHost;
import ashy.earl.magicshell.module.RemoteFile;

import com.dorsazo.factorydetection.DeviceSetup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MagicShellClientTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The client is reached through static get() calls, so uninstalling here lets the next
        // test start from a fresh install.
        ShellTestSupport.uninstall();
    }

    @Test
    public void runnableWaitingBeforeConnectRunsOnceAfter() {
        // Resets first, so runWhenReady finds no connection and queues the runnable instead of
        // running it.
        ShellTestSupport.reset();
        final int[] runs = {0};
        MagicShellClient.runWhenReady(() -> runs[0]++);
        assertEquals(0, runs[0]);
        ShellTestSupport.install(mApp);
        // The queued runnable runs once the connection is delivered on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MagicShellClient.STATE_CONNECTED, MagicShellClient.get().getState());
        assertEquals(1, runs[0]);
        assertEquals(MagicShellHost.VERSION, MagicShellClient.get().getVersion());
    }

    @Test
    @Config(shadows = DeviceSetup.Permissions.class)
    public void appStartGrantsThePermissionsItLacks() {
        // CAMERA is denied before install; starting the app asks the host to grant it, recorded as
        // "grant:" plus the permission, after which it reads as granted.
        shadowOf(mApp).denyPermissions(Manifest.permission.CAMERA);
        MagicShellHost host = ShellTestSupport.install(mApp);
        assertEquals(MagicShellClient.STATE_CONNECTED, MagicShellClient.get().getState());
        assertTrue(host.requests().contains("grant:" + Manifest.permission.CAMERA));
        assertEquals(PackageManager.PERMISSION_GRANTED,
                mApp.getPackageManager().checkPermission(Manifest.permission.CAMERA, mApp.getPackageName()));
    }

    @Test
    public void oldHostRefusesNewerCallsWithoutReachingIt() throws IOException {
        // The host is installed with 26 passed to install; both calls then return false and the
        // host records no request.
        MagicShellHost host = ShellTestSupport.install(mApp, 26);
        File ota = File.createTempFile("ota", ".zip");
        assertFalse(RecoverySystemModule.get().scheduleUpdateOnBoot(ota));
        assertFalse(ActivityManagerModule.get().updateConfiguration(new Configuration()));
        assertTrue(host.requests().isEmpty());
    }

    @Test
    public void grantThenRevokeRuntimePermission() {
        ShellTestSupport.install(mApp);
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other";
        other.requestedPermissions = new String[]{Manifest.permission.CAMERA};
        // One flag per requested permission, all zero; the last argument to grant and revoke is 0.
        other.requestedPermissionsFlags = new int[1];
        shadowOf(mApp.getPackageManager()).installPackage(other);
        PackageManager pm = mApp.getPackageManager();
        assertTrue(PackageManagerModule.get().grantRuntimePermission("com.other", Manifest.permission.CAMERA, 0));
        assertEquals(PackageManager.PERMISSION_GRANTED, pm.checkPermission(Manifest.permission.CAMERA, "com.other"));
        assertTrue(PackageManagerModule.get().revokeRuntimePermission("com.other", Manifest.permission.CAMERA, 0));
        assertEquals(PackageManager.PERMISSION_DENIED, pm.checkPermission(Manifest.permission.CAMERA, "com.other"));
    }

    @Test
    public void rebootAndShutdownAreRecorded() {
        MagicShellHost host = ShellTestSupport.install(mApp);
        // A null reason is recorded as "reboot:null"; the shutdown request carries its reason
        // text.
        assertTrue(PowerManagerModule.get().reboot(false, null, false));
        assertTrue(PowerManagerModule.get().shutdown(false, "battery low", false));
        assertEquals(List.of("reboot:null", "shutdown:battery low"), host.requests());
    }

    @Test
    public void settingsPutIsReadBack() {
        ShellTestSupport.install(mApp);
        // A value put into the system table must be readable back through get.
        assertTrue(SettingsModule.get().put(SettingsModule.TABLE_SYSTEM, Settings.System.SCREEN_BRIGHTNESS, "120"));
        assertEquals("120", SettingsModule.get().get(SettingsModule.TABLE_SYSTEM, Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void execEchoReturnsItsOutput() throws Exception {
        ShellTestSupport.install(mApp);
        // echo ends its output with a newline, and the process exits with 0.
        Process process = RuntimeModule.get().exec("echo magic shell");
        assertEquals("magic shell\n", read(process.getInputStream()));
        assertEquals(0, process.waitFor());
        process.destroy();
    }

    /** The device's shell, /system/bin/sh, is the machine's. */
    private static void systemShell() throws IOException {
        // Makes /system/bin/sh exist on the test machine by linking it to /bin/sh; NOFOLLOW_LINKS
        // counts an existing link as present, so it is not created twice.
        File sh = new File("/system/bin/sh");
        if (!Files.exists(sh.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            Files.createDirectories(sh.toPath().getParent());
            Files.createSymbolicLink(sh.toPath(), Paths.get("/bin/sh"));
        }
    }

    @Test
    public void localShellHelperReadsOutputPastALongErrorStream() throws Exception {
        systemShell();
        // The first command writes 200000 bytes to the error stream and the second prints "done";
        // only the standard output is expected back.
        FutureTask<String> shell = new FutureTask<>(() ->
                RuntimeModule.helperLocalSimpleShell("head -c 200000 /dev/zero >&2", "echo done"));
        Thread caller = new Thread(shell);
        // Daemon, so a shell that never returns does not keep the JVM alive; the 20 s get bounds
        // the wait.
        caller.setDaemon(true);
        caller.start();
        assertEquals("done\n", shell.get(20, TimeUnit.SECONDS));
    }

    @Test
    public void processOfALostServiceEndsAndCloses() throws Exception {
        boolean[] alive = {true};
        // A host whose isBinderAlive follows alive[0], so the test can make the service look dead.
        ShellTestSupport.install(mApp, new MagicShellHost(mApp) {
            @Override
            public boolean isBinderAlive() {
                return alive[0];
            }
        });
        // cat never ends on its own, so waitFor can only return because the service was lost, and
        // then it returns -1.
        Process process = RuntimeModule.get().exec("cat");
        alive[0] = false;
        // The disconnect callback is sent with the client's own service component, after the
        // binder has been marked dead.
        shadowOf(mApp).getBoundServiceConnections().get(0).onServiceDisconnected(
                new ComponentName(MagicShellClient.SERVICE_PKG, MagicShellClient.SERVICE_CLASS));
        assertEquals(-1, process.waitFor());
        process.destroy();
    }

    @Test
    public void runningTasksComeBackThroughTheBundle() {
        ShellTestSupport.install(mApp);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("a.b", "a.b.Top");
        // The shadow ActivityManager returns this task; the module must carry topActivity back
        // intact.
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        List<ActivityManager.RunningTaskInfo> tasks = ActivityManagerModule.get().getRunningTasks(5);
        assertEquals(task.topActivity, tasks.get(0).topActivity);
    }

    @Test
    public void otaInstallIsRecorded() throws IOException {
        MagicShellHost host = ShellTestSupport.install(mApp);
        File ota = File.createTempFile("ota", ".zip");
        assertTrue(RecoverySystemModule.get().installPackage(ota));
        assertTrue(RecoverySystemModule.get().installPackage(ota, false));
        assertTrue(RecoverySystemModule.get().installPackage(ota, true));
        String path = ota.getCanonicalPath();
        // Each overload is recorded differently: no flag gives "ota:path", false adds "[]" and
        // true adds "[processed]"; the canonical path is used.
        assertEquals(List.of("ota:" + path, "ota:" + path + "[]", "ota:" + path + "[processed]"), host.requests());
    }

    @Test
    public void setTimeZone() {
        ShellTestSupport.install(mApp);
        // The time zone change shows up in the JVM's default time zone.
        assertTrue(AlarmManagerModule.get().setTimeZone("Asia/Tokyo"));
        assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
    }

    @Test
    public void setAudioMode() {
        ShellTestSupport.install(mApp);
        assertTrue(AudioManagerModule.get().setMode(AudioManager.MODE_IN_CALL));
        assertEquals(AudioManager.MODE_IN_CALL, ((AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE)).getMode());
    }

    @Test
    public void freezeRotation() throws Exception {
        ShellTestSupport.install(mApp);
        assertTrue(WindowManagerModule.get().freezeRotation(1));
        // freezeRotation(1) turns off accelerometer rotation and stores 1 as the user rotation.
        assertEquals(0, Settings.System.getInt(mApp.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(1, Settings.System.getInt(mApp.getContentResolver(), Settings.System.USER_ROTATION));
    }

    @Test
    public void bindAppWidgetId() {
        ShellTestSupport.install(mApp);
        assertTrue(AppWidgetManagerModule.get().bindAppWidgetId(7, new ComponentName(mApp, "a.Widget")));
    }

    @Test
    public void unknownSerialPortIsRefused() {
        ShellTestSupport.install(mApp);
        try {
            // An unknown port must throw IOException; fail() is reached only if the call returns.
            SerialManagerModule.get().openSerialPort("/dev/no-such-port", 9600);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void remoteFileListsFolderAndReadsFile() throws IOException {
        File dir = Files.createTempDirectory("remote").toFile();
        File file = new File(dir, "a.txt");
        Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        // A parceled RemoteFile for a folder lists its entry names.
        assertArrayEquals(new String[]{"a.txt"}, received(dir).list());
        assertEquals("hello", read(received(file).newInputStream()));
        // a local one works on its own file; writing creates a file or replaces its content
        assertTrue(new RemoteFile(file.getPath()).exists());
        // Covers both cases: a.txt is overwritten and b.txt is created, each then holding "hi".
        for (File target : new File[]{file, new File(dir, "b.txt")}) {
            try (OutputStream out = received(target).newOutputStream()) {
                out.write("hi".getBytes(StandardCharsets.UTF_8));
            }
            assertEquals("hi", read(received(target).newInputStream()));
        }
    }

    /** The RemoteFile a client receives for {@code file} across a binder call. */
    private static RemoteFile received(File file) {
        Parcel parcel = Parcel.obtain();
        new RemoteFile(file.getPath()).writeToParcel(parcel, 0);
        // The same parcel is read back from the start, which needs the position rewound after
        // writing.
        parcel.setDataPosition(0);
        RemoteFile remote = RemoteFile.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return remote;
    }

    /** Reads to the end, a pipe included. */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        try (InputStream stream = in) {
            // read blocks until at least one byte is available or the end is reached, so the loop
            // stops only at end of stream.
            for (int n; (n = stream.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        // The bytes are decoded as UTF-8 only after the whole stream has been read.
        return out.toString("UTF-8");
    }
}
