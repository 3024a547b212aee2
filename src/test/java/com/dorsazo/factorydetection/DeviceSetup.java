/*
 * Sets up the device under Robolectric. apply runs each step in turn, then installs the MagicShell
 * host and returns it. The steps change Robolectric shadows, JVM and system properties, and the
 * host's real filesystem (folders at root paths, FIFOs and folders under target/device). Some
 * behaviour is switched on per test class instead. Permissions, Video and Memory are shadows
 * enabled through configuration, and NewProcess is a lifecycle plugin that clears static state
 * before each application. Flow calls showSurfaces after an activity's set-up, so the views'
 * surface callbacks fire.
 */
package com.dorsazo.factorydetection;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationPackageManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Debug;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import ashy.earl.magicshell.ShellTestSupport;
import ashy.earl.magicshell.host.MagicShellHost;

import com.dorsazo.factorydetection.util.TimeAndThreadUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.shadows.WifiScanResultBuilder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.Arrays;
import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part under Robolectric: what a phone brings and the host lacks. It gives inputs
 * only (tasks, folders, volumes, ports, radios, media); the app computes every result.
 */
public final class DeviceSetup {

    /** Folders and FIFOs made by the run. */
    public static final File DEVICE = new File("target/device").getAbsoluteFile();
    /**
     * An absolute path on the host. storage creates it with mkdirs, which throws if the run cannot
     * write there.
     */
    public static final File SDCARD = new File("/sdcard");
    public static final File EMULATED = new File("/storage/emulated/0");
    public static final File USB_STORAGE = new File("/mnt/usb_storage");
    public static final File USB_DISK = new File(DEVICE, "udisk");
    /**
     * Each name becomes a FIFO under DEVICE/dev and an entry in ro.product.com.
     */
    public static final String[] PORTS = {"ttyS1", "ttyS3"};
    public static final String SERIAL_NO = "FD0A1B2C3D";
    /**
     * Given a MediaInfo in media, so a player set to this address prepares and plays for MEDIA_MS
     * without any network.
     */
    public static final String NET_VIDEO = "http://media-cdn.example/ds/sample/sample_video.mp4";
    public static final String MUSIC = "test_music.mp3";
    /**
     * Written to the screen-brightness setting, which the platform keeps in the range 0–255.
     */
    public static final int BRIGHTNESS = 102;
    /** Play time of each media source, ms. */
    public static final int MEDIA_MS = 2000;

    private DeviceSetup() {
    }

    /** @return the MagicShell host the app's client is connected to */
    public static MagicShellHost apply(Application app) {
        // Each step only sets inputs. Any I/O or mkfifo failure stops the whole set-up.
        try {
            tasks(app);
            memory(app);
            storage(app);
            ports();
            radios(app);
            usb(app);
            media(app);
        } catch (IOException | InterruptedException e) {
            // Checked exceptions are wrapped, so callers need no throws clause.
            throw new IllegalStateException("device set-up failed", e);
        }
        // The host is installed last. install idles the main looper, so anything queued by the
        // steps above has also run.
        return ShellTestSupport.install(app);
    }

    /** The front task's top is the activity starting or resumed; the home screen before any. */
    private static void tasks(Application app) {
        // The callbacks capture this same ActivityManager, and each setTop replaces its whole task
        // list.
        final ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Before any activity exists, the front task shows the launcher.
        setTop(am, new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher"));
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle state) {
                // Set before onCreate, so code running in onCreate already finds its own activity
                // on top.
                setTop(am, activity.getComponentName());
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Resuming sets the top again, so a screen that comes back after another is on top
                // once more.
                setTop(am, activity.getComponentName());
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private static void setTop(ActivityManager am, ComponentName top) {
        // The list always holds one task, whose base and top are the same component.
        ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
        info.baseActivity = top;
        info.topActivity = top;
        shadowOf(am).setTasks(Collections.singletonList(info));
    }

    /** The device's RAM, as this machine's /proc/meminfo gives it. */
    private static void memory(Application app) throws IOException {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Reads the host's real /proc/meminfo. Where that file is missing, readAllLines throws and
        // apply fails.
        for (String line : Files.readAllLines(new File("/proc/meminfo").toPath())) {
            // Only lines like "Name:   16318412 kB" match. Removing every non-digit leaves
            // 16318412, and ×1024 gives bytes. Lines of any other form yield 0.
            long kb = line.matches("\\w+:\\s+\\d+ kB") ? Long.parseLong(line.replaceAll("\\D+", "")) : 0;
            if (line.startsWith("MemTotal:")) {
                info.totalMem = kb * 1024;
            } else if (line.startsWith("MemAvailable:")) {
                info.availMem = kb * 1024;
            }
        }
        // MemoryInfo fields not set from meminfo keep their default values.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    /** /sdcard (also /mnt/sdcard), the emulated volume and the USB host volume, all mounted. */
    private static void storage(Application app) throws IOException {
        mkdirs(SDCARD);
        File mntSdcard = new File("/mnt/sdcard");
        // NOFOLLOW_LINKS counts an existing link, even a dangling one, as present. This avoids
        // createSymbolicLink's FileAlreadyExistsException on a later run.
        if (!Files.exists(mntSdcard.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            Files.createSymbolicLink(mntSdcard.toPath(), SDCARD.toPath());
        }
        mkdirs(EMULATED);
        mkdirs(USB_STORAGE);
        // Environment's external storage directory becomes the emulated volume.
        ShadowEnvironment.setExternalStorageDirectory(EMULATED.toPath());
        // Uses the host disk's real size and free space, counted in ShadowStatFs blocks. Each
        // count is capped at Integer.MAX_VALUE, because registerStats takes ints. Free and
        // available are both set to the usable space.
        long blocks = EMULATED.getTotalSpace() / ShadowStatFs.BLOCK_SIZE;
        long free = EMULATED.getUsableSpace() / ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(EMULATED, (int) Math.min(blocks, Integer.MAX_VALUE),
                (int) Math.min(free, Integer.MAX_VALUE), (int) Math.min(free, Integer.MAX_VALUE));
        StorageManager sm = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        UserHandle owner = Process.myUserHandle();
        // The primary, emulated volume for the owner user, and a removable USB volume, both
        // reported as mounted.
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("emulated;0", EMULATED,
                "Internal shared storage", owner, Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).setIsEmulated(true).build());
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("usb_storage", USB_STORAGE,
                "USB storage", owner, Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
    }

    /**
     * ro.product.com names FIFOs made by the run, which echo what is written like looped-back
     * ports; the code puts "/dev/" before each name, so each name is "../" and the FIFO's path.
     */
    private static void ports() throws IOException, InterruptedException {
        // A FIFO is made only when absent, so later runs reuse it. mkfifo must be on the PATH, and
        // a non-zero exit becomes an IOException.
        File dev = mkdirs(new File(DEVICE, "dev"));
        StringBuilder names = new StringBuilder();
        for (String port : PORTS) {
            File fifo = new File(dev, port);
            if (!fifo.exists()) {
                run("mkfifo", fifo.getPath());
            }
            // Comma-joined. For the FIFO /abs/target/device/dev/ttyS1 the entry is
            // "../abs/target/device/dev/ttyS1", and "/dev/" before it gives
            // "/dev/../abs/target/device/dev/ttyS1", which is the FIFO.
            names.append(names.length() == 0 ? "" : ",").append("..").append(fifo.getPath());
        }
        ShadowSystemProperties.override("ro.product.com", names.toString());
        ShadowSystemProperties.override("ro.serialno", SERIAL_NO);
    }

    /** Two cameras, Wi-Fi on with networks in range, the screen's brightness, an Ethernet link. */
    private static void radios(Application app) {
        // Cleared first, so only these two cameras exist even if apply runs again. Each camera's
        // id is its facing constant.
        ShadowCamera.clearCameraInfo();
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // One network on 5 GHz and two on 2.4 GHz, with strongest to weakest RSSI in list order.
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setScanResults(Arrays.asList(
                new WifiScanResultBuilder().setSsid("\"factory-5g\"").setBssid("02:00:00:00:01:01")
                        .setRssi(-48).setFrequency(5180).build(),
                new WifiScanResultBuilder().setSsid("\"factory\"").setBssid("02:00:00:00:01:02")
                        .setRssi(-63).setFrequency(2437).build(),
                new WifiScanResultBuilder().setSsid("\"guest\"").setBssid("02:00:00:00:01:03")
                        .setRssi(-80).setFrequency(2462).build()));
        // the system's sticky state broadcast, as after Wi-Fi came up
        app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        // Goes into Robolectric's settings store, so readers through Settings.System get
        // BRIGHTNESS.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, BRIGHTNESS);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Ethernet link is stored both as the Ethernet entry and as the active
        // network. getActiveNetworkInfo then reports Ethernet, although Wi-Fi is on.
        NetworkInfo eth = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED);
        ShadowConnectivityManager scm = shadowOf(cm);
        scm.setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, eth);
        scm.setActiveNetworkInfo(eth);
    }

    /** A USB mass-storage stick; its disk is a folder (the libaums stand-in reads the property). */
    private static void usb(Application app) {
        mkdirs(USB_DISK);
        System.setProperty("libaums.disk.dir", USB_DISK.getPath());
        UsbInterface storage = new UsbInterface(0, 0, "Mass Storage", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80);
        UsbConfiguration config = new UsbConfiguration(1, "config", 0x80, 50);
        config.setInterfaces(new UsbInterface[]{storage});
        // One serial value is shared by the builder and the serial reader, so both ways of asking
        // report the same value.
        final String serial = "4C530001";
        UsbDevice stick = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0781, 0x5567, 0, 0, 0,
                "SanDisk", "Cruzer Blade", "1.00", new UsbConfiguration[]{config}, serial,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        // The second argument is Robolectric's permission flag, so the app holds no USB permission
        // for the stick until one is granted.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(stick, false);
    }

    /** The clips the screens open: raw/classic, the asset music, the net video, a recording. */
    private static void media(Application app) throws IOException {
        // Every clip shares one MediaInfo: MEDIA_MS of duration and no preparation delay.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(MEDIA_MS, 0);
        String pkg = app.getPackageName();
        // Lookup is by exact data-source string, so this URI, with the raw id as a number, must
        // match the form the app passes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + pkg + "/" + R.raw.classic), info);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(NET_VIDEO), info);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                new File(System.getProperty("java.io.tmpdir"), "recordtest.amr").getAbsolutePath()), info);
        // an asset is played from the package file at its offset, whichever descriptor opened it
        final long musicOffset;
        // The asset is opened once, only to learn its start offset. try-with-resources closes the
        // descriptor.
        try (AssetFileDescriptor music = app.getAssets().openFd(MUSIC)) {
            musicOffset = music.getStartOffset();
        }
        // Any descriptor at the music's offset maps to the key "asset:" + MUSIC, whatever
        // descriptor number it has. Other descriptors map to the descriptor's text followed by the
        // offset, for which no MediaInfo is registered here.
        DataSource.setFileDescriptorTransform((fd, offset) -> offset == musicOffset ? "asset:" + MUSIC : String.valueOf(fd) + offset);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset:" + MUSIC), info);
    }

    /**
     * The window system's part: each SurfaceView's surface comes up, as when its window shows.
     * Robolectric's holder has no surface, so the callbacks get one that hands out a surface.
     */
    public static void showSurfaces(View view) {
        // Recurses through view groups until it reaches each SurfaceView. A SurfaceView is not a
        // ViewGroup, so the two branches never overlap.
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder fake = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            // Each SurfaceView gets its own Surface, backed by a new SurfaceTexture that is not
            // single-buffered.
            Surface surface = new Surface(new SurfaceTexture(false));
            // The proxy answers getSurface with the real surface and forwards every other holder
            // method, with the same arguments, to Robolectric's holder.
            SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                    new Class<?>[]{SurfaceHolder.class},
                    (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(fake, args));
            // Iterates a copy of the callbacks, so a callback that adds or removes one while being
            // called does not disturb the loop.
            for (SurfaceHolder.Callback callback : fake.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
                callback.surfaceCreated(holder);
                // Reports the view's current size. A view not yet laid out reports 0 × 0.
                callback.surfaceChanged(holder, PixelFormat.RGBX_8888, view.getWidth(), view.getHeight());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Visits children in index order, depth first.
            for (int i = 0; i < group.getChildCount(); i++) {
                showSurfaces(group.getChildAt(i));
            }
        }
    }

    /**
     * One permission state, as on a device: Robolectric's package manager reports every permission
     * of the app's manifest as granted, apart from the process's own checks. Here the package
     * manager answers for the app from the process's state, and its grants and revokes change it.
     * Use with {@code @Config(shadows = DeviceSetup.Permissions.class)}.
     */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class Permissions extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected int checkPermission(String permName, String pkgName) {
            // For the app's own package the answer comes from the application's state, which
            // grantPermissions and denyPermissions change. Other packages keep Robolectric's
            // default answer.
            Application app = RuntimeEnvironment.getApplication();
            if (app.getPackageName().equals(pkgName)) {
                // Asks with this process's pid and uid, matching the process-level checks the app
                // itself makes.
                return app.checkPermission(permName, Process.myPid(), Process.myUid());
            }
            return super.checkPermission(permName, pkgName);
        }

        @Implementation
        @Override
        protected void grantRuntimePermission(String packageName, String permissionName, UserHandle user) {
            // The package manager's record is updated first, then mirrored onto the application,
            // so both report the grant.
            super.grantRuntimePermission(packageName, permissionName, user);
            Application app = RuntimeEnvironment.getApplication();
            if (app.getPackageName().equals(packageName)) {
                shadowOf(app).grantPermissions(permissionName);
            }
        }

        @Implementation
        @Override
        protected void revokeRuntimePermission(String packageName, String permissionName, UserHandle user) {
            // The revoke is mirrored the same way, as a denial on the application.
            super.revokeRuntimePermission(packageName, permissionName, user);
            Application app = RuntimeEnvironment.getApplication();
            if (app.getPackageName().equals(packageName)) {
                shadowOf(app).denyPermissions(permissionName);
            }
        }
    }

    /**
     * Each test's application starts in a new process, as on a device: no MagicShell client,
     * screen or timer is left from an earlier test. Robolectric calls this before it creates the
     * application (META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin).
     */
    public static class NewProcess implements TestEnvironmentLifecyclePlugin {
        @Override
        public void onSetupApplicationState() {
            // RUNNING is cleared as well, so Flow.leave never pauses a controller of an earlier
            // test's activity.
            ShellTestSupport.reset();
            Flow.RUNNING.clear();
            TimeAndThreadUtil.getInstance().stopTime();
        }
    }

    /**
     * The platform's VideoView, which plays through MediaPlayer (and so the clips given a
     * MediaInfo), in place of Robolectric's stand-in that never prepares nor completes.
     * Use with {@code @Config(shadows = DeviceSetup.Video.class)}.
     */
    @Implements(VideoView.class)
    public static class Video extends ShadowSurfaceView {
    }

    /**
     * Zero figures for each pid: the host has none
     * (robolectric.properties registers it for every test).
     */
    @Implements(ActivityManager.class)
    public static class Memory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            // One default Debug.MemoryInfo for each pid, in the same order. An empty pids array
            // gives an empty result.
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
            }
            return infos;
        }
    }

    private static File mkdirs(File dir) {
        // An existing directory passes. mkdirs returning false, as when a plain file holds the
        // path, throws.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("cannot make " + dir);
        }
        return dir;
    }

    private static void run(String... cmd) throws IOException, InterruptedException {
        // inheritIO sends the command's output to the test's console. waitFor blocks until it
        // exits, and a non-zero exit code is an IOException.
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) {
            throw new IOException("failed: " + String.join(" ", cmd));
        }
    }
}
