package ashy.earl.magicshell.module;

import android.content.ComponentName;
import android.content.IntentFilter;
import ashy.earl.magicshell.module.IPackageDataObserver;
import ashy.earl.magicshell.module.IPackageDeleteObserver;
import ashy.earl.magicshell.module.IPackageInstallObserver;

interface IPackageManagerModule {
    boolean grantRuntimePermission(String packageName, String permName, int userId);
    boolean revokeRuntimePermission(String packageName, String permName, int userId);
    boolean installPackage(String path, IPackageInstallObserver observer, int flags,
            String installerPackageName, String abiOverride, int userId);
    boolean deletePackage(String packageName, IPackageDeleteObserver observer, int flags, int userId);
    boolean clearApplicationUserData(String packageName, IPackageDataObserver observer, int userId);
    boolean addPreferredActivity(in IntentFilter filter, int match, in ComponentName[] set,
            in ComponentName activity, int userId);
    boolean replacePreferredActivity(in IntentFilter filter, int match, in ComponentName[] set,
            in ComponentName activity, int userId);
    boolean setBlockUninstallForUser(String packageName, boolean blockUninstall, int userId);
    boolean getBlockUninstallForUser(String packageName, int userId);
    boolean setApplicationEnabledSetting(String packageName, int newState, int flags, int userId,
            String callingPackage);
    int getApplicationEnabledSetting(String packageName, int userId);
    boolean setComponentEnabledSetting(in ComponentName componentName, int newState, int flags,
            int userId);
    int getComponentEnabledSetting(in ComponentName componentName, int userId);
}
