// Stand-in for the MagicShell host's "package" module (the host program is not rebuilt): it acts
// on the device's PackageManager and PackageInstaller with the host's privileges, records each
// grant and revoke request, and keeps the block-uninstall list itself, refusing deletes of
// blocked packages.
package ashy.earl.magicshell.host;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.os.UserHandle;

import ashy.earl.magicshell.module.IPackageDataObserver;
import ashy.earl.magicshell.module.IPackageDeleteObserver;
import ashy.earl.magicshell.module.IPackageInstallObserver;
import ashy.earl.magicshell.module.IPackageManagerModule;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Nearly every call forwards to this app's own PackageManager and turns an
 * IllegalArgumentException (and, for grant and revoke, a SecurityException) into false or -1
 * rather than throwing. The userId argument reaches the PackageManager only in grant, revoke and
 * delete. Block-uninstall entries are kept in memory under "userId:packageName" keys and are
 * checked before each delete.
 */
class PackageHost extends IPackageManagerModule.Stub {
    private static final String ACTION_INSTALLED = "ashy.earl.magicshell.host.INSTALLED";
    private final Context mContext;
    private final PackageManager mPm;
    private final Set<String> mBlocked = new HashSet<>();
    private final List<String> mRequests;

    PackageHost(Context context, List<String> requests) {
        mContext = context;
        mPm = context.getPackageManager();
        mRequests = requests;
    }

    @Override
    public boolean grantRuntimePermission(String packageName, String permName, int userId) {
        mRequests.add("grant:" + permName);
        try {
            mPm.grantRuntimePermission(packageName, permName, UserHandle.of(userId));
            return true;
        } catch (SecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean revokeRuntimePermission(String packageName, String permName, int userId) {
        mRequests.add("revoke:" + permName);
        try {
            mPm.revokeRuntimePermission(packageName, permName, UserHandle.of(userId));
            return true;
        } catch (SecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /** Commits an install session; the observer hears the session's result. */
    @Override
    public boolean installPackage(String path, final IPackageInstallObserver observer, int flags,
                                  String installerPackageName, String abiOverride, int userId)
            throws RemoteException {
        final PackageInfo info = mPm.getPackageArchiveInfo(path, 0);
        if (info == null) {
            observer.onPackageInstalled(null, PackageManager.INSTALL_FAILED_INVALID_APK,
                    "not a package: " + path, null);
            return true;
        }
        PackageInstaller installer = mPm.getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(info.packageName);
        params.installFlags |= flags;
        params.installerPackageName = installerPackageName;
        params.abiOverride = abiOverride;
        try {
            final int id = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(id);
                 InputStream in = new FileInputStream(path);
                 OutputStream out = session.openWrite("base.apk", 0, -1)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                session.fsync(out);
                String action = ACTION_INSTALLED + id;
                mContext.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        context.unregisterReceiver(this);
                        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                                PackageInstaller.STATUS_FAILURE);
                        try {
                            observer.onPackageInstalled(info.packageName,
                                    status == PackageInstaller.STATUS_SUCCESS
                                            ? PackageManager.INSTALL_SUCCEEDED
                                            : PackageManager.INSTALL_FAILED_INTERNAL_ERROR,
                                    intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE),
                                    intent.getExtras());
                        } catch (RemoteException ignored) {
                        }
                    }
                }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
                session.commit(PendingIntent.getBroadcast(mContext, id,
                        new Intent(action).setPackage(mContext.getPackageName()),
                        PendingIntent.FLAG_MUTABLE).getIntentSender());
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean deletePackage(final String packageName, final IPackageDeleteObserver observer,
                                 int flags, int userId) throws RemoteException {
        if (getBlockUninstallForUser(packageName, userId)) {
            observer.onPackageDeleted(packageName, PackageManager.DELETE_FAILED_OWNER_BLOCKED,
                    "uninstall blocked");
            return true;
        }
        mPm.deletePackageAsUser(packageName, new android.content.pm.IPackageDeleteObserver.Stub() {
            @Override
            public void packageDeleted(String name, int returnCode) throws RemoteException {
                observer.onPackageDeleted(name, returnCode, null);
            }
        }, flags, userId);
        return true;
    }

    @Override
    public boolean clearApplicationUserData(String packageName, final IPackageDataObserver observer,
                                            int userId) {
        mPm.clearApplicationUserData(packageName, new android.content.pm.IPackageDataObserver.Stub() {
            @Override
            public void onRemoveCompleted(String name, boolean succeeded) throws RemoteException {
                observer.onRemoveCompleted(name, succeeded);
            }
        });
        return true;
    }

    @Override
    public boolean addPreferredActivity(IntentFilter filter, int match, ComponentName[] set,
                                        ComponentName activity, int userId) {
        mPm.addPreferredActivity(filter, match, set, activity);
        return true;
    }

    @Override
    public boolean replacePreferredActivity(IntentFilter filter, int match, ComponentName[] set,
                                            ComponentName activity, int userId) {
        mPm.replacePreferredActivity(filter, match, set, activity);
        return true;
    }

    @Override
    public synchronized boolean setBlockUninstallForUser(String packageName, boolean blockUninstall,
                                                         int userId) {
        if (blockUninstall) {
            mBlocked.add(userId + ":" + packageName);
        } else {
            mBlocked.remove(userId + ":" + packageName);
        }
        return true;
    }

    @Override
    public synchronized boolean getBlockUninstallForUser(String packageName, int userId) {
        return mBlocked.contains(userId + ":" + packageName);
    }

    @Override
    public boolean setApplicationEnabledSetting(String packageName, int newState, int flags,
                                                int userId, String callingPackage) {
        try {
            mPm.setApplicationEnabledSetting(packageName, newState, flags);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public int getApplicationEnabledSetting(String packageName, int userId) {
        try {
            return mPm.getApplicationEnabledSetting(packageName);
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }

    @Override
    public boolean setComponentEnabledSetting(ComponentName componentName, int newState, int flags,
                                              int userId) {
        try {
            mPm.setComponentEnabledSetting(componentName, newState, flags);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public int getComponentEnabledSetting(ComponentName componentName, int userId) {
        try {
            return mPm.getComponentEnabledSetting(componentName);
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }
}
