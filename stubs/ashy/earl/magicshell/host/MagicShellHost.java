// Stand-in for the MagicShell host program, the privileged service that MagicShellClient binds to
// (a separate program on the device, not rebuilt here). Each module does its work on the device
// the app runs on through the Android API; acts the device alone can carry out (reboot, shutdown,
// crash, wipe, OTA) and permission grants and revokes are also recorded, and requests() reads
// them back.
package ashy.earl.magicshell.host;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.WindowManager;

import ashy.earl.magicshell.IMagicShellService;
import ashy.earl.magicshell.module.IActivityManagerModule;
import ashy.earl.magicshell.module.IAlarmManagerModule;
import ashy.earl.magicshell.module.IAppWidgetManagerModule;
import ashy.earl.magicshell.module.IAudioManagerModule;
import ashy.earl.magicshell.module.IPackageDataObserver;
import ashy.earl.magicshell.module.IPowerManagerModule;
import ashy.earl.magicshell.module.IProcessObserver;
import ashy.earl.magicshell.module.IRecoverySystemModule;
import ashy.earl.magicshell.module.IRecoverySystemProgressListener;
import ashy.earl.magicshell.module.ISerialManagerModule;
import ashy.earl.magicshell.module.ISettingsModule;
import ashy.earl.magicshell.module.IWindowManagerModule;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Hands out one binder per module name: getModule finds the name's index in NAMES and returns the
 * binder at that same index in mModules, so both lists must keep the same order, and an unknown
 * name gives null. The package module is one shared instance, so clearApplicationUserData on the
 * activity module reaches the same object that getModule("package") returns. Modules that record a
 * request add it to the single synchronized mRequests list, and requests() copies that list while
 * holding its lock. getVersion reports the constructor's version, which is VERSION unless a lower
 * one is passed.
 */
public class MagicShellHost extends IMagicShellService.Stub {
    /** The highest @ModuleVersion the client uses (ActivityManagerModule.updateConfiguration). */
    public static final int VERSION = 33;
    private final Context mContext;
    private final int mVersion;
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
    private final PackageHost mPackage;
    private final RuntimeHost mRuntime = new RuntimeHost();
    private final IBinder[] mModules;
    private static final List<String> NAMES = Arrays.asList("activity", "alarm", "app-widget",
            "audio", "package", "power", "recovery", "runtime", "serial", "window", "settings");

    public MagicShellHost(Context context) {
        this(context, VERSION);
    }

    /** @param version the version to report, lower to play an older host. */
    public MagicShellHost(Context context, int version) {
        mContext = context.getApplicationContext();
        mVersion = version;
        mPackage = new PackageHost(mContext, mRequests);
        // In the order of NAMES.
        mModules = new IBinder[]{new ActivityModule(), new AlarmModule(), new AppWidgetModule(),
                new AudioModule(), mPackage, new PowerModule(), new RecoveryModule(), mRuntime,
                new SerialModule(), new WindowModule(), new SettingsModule()};
    }

    /** Requests recorded so far, e.g. "reboot:null", "wipe:reason", "grant:android.permission.CAMERA". */
    public List<String> requests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    @Override
    public IBinder getModule(String name) {
        int i = NAMES.indexOf(name);
        return i < 0 ? null : mModules[i];
    }

    @Override
    public int getVersion() {
        return mVersion;
    }

    private class PowerModule extends IPowerManagerModule.Stub {
        @Override
        public boolean reboot(boolean confirm, String reason, boolean wait) {
            mRequests.add("reboot:" + reason);
            ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE)).reboot(reason);
            return true;
        }

        @Override
        public boolean shutdown(boolean confirm, boolean wait) {
            mRequests.add("shutdown");
            return true;
        }

        @Override
        public boolean shutdown2(boolean confirm, String reason, boolean wait) {
            mRequests.add("shutdown:" + reason);
            return true;
        }

        @Override
        public boolean crash(String message) {
            mRequests.add("crash:" + message);
            return true;
        }
    }

    private class RecoveryModule extends IRecoverySystemModule.Stub {
        private String mScheduled;

        @Override
        public void rebootWipeUserData(boolean shutdown, String reason) {
            mRequests.add("wipe:" + reason);
        }

        @Override
        public void installPackage(String path) {
            mRequests.add("ota:" + path);
        }

        @Override
        public void installPackage2(String path, String[] flags) {
            mRequests.add("ota:" + path + Arrays.toString(flags));
        }

        @Override
        public boolean processPackage(String path, IRecoverySystemProgressListener listener)
                throws RemoteException {
            if (!new File(path).canRead()) {
                return false;
            }
            mRequests.add("process:" + path);
            return true;
        }

        @Override
        public synchronized boolean scheduleUpdateOnBoot(String path) {
            if (!new File(path).isFile()) {
                return false;
            }
            mScheduled = path;
            mRequests.add("schedule:" + path);
            return true;
        }

        @Override
        public synchronized boolean cancelScheduledUpdate() {
            if (mScheduled == null) {
                return false;
            }
            mRequests.add("cancel:" + mScheduled);
            mScheduled = null;
            return true;
        }
    }

    private class AlarmModule extends IAlarmManagerModule.Stub {
        @Override
        public boolean setTime(long millis) {
            return SystemClock.setCurrentTimeMillis(millis);
        }

        @Override
        public boolean setTimeZone(String id) {
            try {
                ((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).setTimeZone(id);
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
    }

    private class AudioModule extends IAudioManagerModule.Stub {
        @Override
        public boolean setMode(int mode, String callingPackage) {
            AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            am.setMode(mode);
            return am.getMode() == mode;
        }
    }

    private class AppWidgetModule extends IAppWidgetManagerModule.Stub {
        @Override
        public boolean bindAppWidgetId(String callingPackage, int appWidgetId, int userId,
                                       ComponentName provider, Bundle options) {
            return AppWidgetManager.getInstance(mContext)
                    .bindAppWidgetIdIfAllowed(appWidgetId, provider, options);
        }
    }

    private class WindowModule extends IWindowManagerModule.Stub {
        @Override
        public boolean freezeRotation(int rotation) {
            return Settings.System.putInt(mContext.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, 0)
                    && Settings.System.putInt(mContext.getContentResolver(),
                    Settings.System.USER_ROTATION, rotation);
        }

        @Override
        public boolean thawRotation() {
            return Settings.System.putInt(mContext.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, 1);
        }

        @Override
        public int getRotation() {
            return ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRotation();
        }
    }

    /** Serial ports are the tty devices of this machine; opening one opens the device file. */
    private static class SerialModule extends ISerialManagerModule.Stub {
        @Override
        public String[] getSerialPorts() {
            List<String> ports = new ArrayList<>();
            String[] names = new File("/dev").list();
            if (names != null) {
                for (String name : names) {
                    if (name.startsWith("ttyS") || name.startsWith("ttyUSB")
                            || name.startsWith("ttyACM")) {
                        ports.add("/dev/" + name);
                    }
                }
            }
            return ports.toArray(new String[0]);
        }

        @Override
        public ParcelFileDescriptor openSerialPort(String name) {
            if (!Arrays.asList(getSerialPorts()).contains(name)) {
                return null;
            }
            try {
                return ParcelFileDescriptor.open(new File(name),
                        ParcelFileDescriptor.MODE_READ_WRITE);
            } catch (FileNotFoundException e) {
                return null;
            }
        }
    }

    /** Tables as in SettingsModule: 0 global, 1 system, 2 secure. */
    private class SettingsModule extends ISettingsModule.Stub {
        @Override
        public String get(int table, String key) {
            switch (table) {
                case 0: return Settings.Global.getString(mContext.getContentResolver(), key);
                case 1: return Settings.System.getString(mContext.getContentResolver(), key);
                case 2: return Settings.Secure.getString(mContext.getContentResolver(), key);
                default: return null;
            }
        }

        @Override
        public boolean put(int table, String key, String value) {
            switch (table) {
                case 0: return Settings.Global.putString(mContext.getContentResolver(), key, value);
                case 1: return Settings.System.putString(mContext.getContentResolver(), key, value);
                case 2: return Settings.Secure.putString(mContext.getContentResolver(), key, value);
                default: return false;
            }
        }
    }

    /**
     * Process observers hear this app's own foreground changes (its activities resuming and
     * pausing), the part of the device's process state an app can see.
     */
    private class ActivityModule extends IActivityManagerModule.Stub {
        private final RemoteCallbackList<IProcessObserver> mObservers = new RemoteCallbackList<>();

        ActivityModule() {
            if (mContext instanceof Application) {
                ((Application) mContext).registerActivityLifecycleCallbacks(new Lifecycle() {
                    @Override
                    public void onActivityResumed(Activity activity) {
                        foregroundChanged(true);
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                        foregroundChanged(false);
                    }
                });
            }
        }

        private void foregroundChanged(boolean foreground) {
            int n = mObservers.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    mObservers.getBroadcastItem(i).onForegroundActivitiesChanged(Process.myPid(),
                            Process.myUid(), foreground);
                } catch (RemoteException ignored) {
                }
            }
            mObservers.finishBroadcast();
        }

        private ActivityManager am() {
            return (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        }

        @Override
        public boolean forceStopPackageAsUser(String packageName, int userId) {
            am().forceStopPackageAsUser(packageName, userId);
            return true;
        }

        @Override
        public Bundle getRunningTasks(int maxNum) {
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("running-task-list",
                    new ArrayList<>(am().getRunningTasks(maxNum)));
            return bundle;
        }

        @Override
        public boolean registerProcessObserver(IProcessObserver observer) {
            return mObservers.register(observer);
        }

        @Override
        public boolean registerProcessObserver2(IProcessObserver observer, int flags) {
            return mObservers.register(observer);
        }

        @Override
        public boolean unregisterProcessObserver(IProcessObserver observer) {
            return mObservers.unregister(observer);
        }

        @Override
        public boolean clearApplicationUserData(String packageName, IPackageDataObserver observer,
                                                int userId) {
            return mPackage.clearApplicationUserData(packageName, observer, userId);
        }

        @Override
        public Configuration getConfiguration() {
            return new Configuration(mContext.getResources().getConfiguration());
        }

        @Override
        public boolean updateConfiguration(Configuration values) {
            mContext.getResources().updateConfiguration(values,
                    mContext.getResources().getDisplayMetrics());
            return true;
        }

        @Override
        public boolean updatePersistentConfiguration(Configuration values) {
            return updateConfiguration(values);
        }
    }

    /** Empty lifecycle callbacks to override from. */
    private static class Lifecycle implements Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(Activity a, Bundle b) {}
        public void onActivityStarted(Activity a) {}
        public void onActivityResumed(Activity a) {}
        public void onActivityPaused(Activity a) {}
        public void onActivityStopped(Activity a) {}
        public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        public void onActivityDestroyed(Activity a) {}
    }
}
