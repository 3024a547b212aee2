/*
 * Forwards package-management requests to a remote IPackageManagerModule binder, which
 * ClientModule keeps in mModule; these cover runtime permissions, install, delete, clearing user
 * data, preferred activities, uninstall blocking and enabled states. Each forwarding method reads
 * mModule once, logs and returns a failure value (false, or -1 for the state getters) when it is
 * null or the remote call throws RemoteException. Asynchronous operations take an observer whose
 * inner Stub is the binder passed to the service. The Stub hands each callback to the observer
 * either directly on the binder thread or as a task posted to a MessageLoop captured when the
 * observer was built. Before each use the method calls setupAgain to reattach the observer, and it
 * calls destroy to detach it when the remote call fails.
 */
package ashy.earl.magicshell.clientapi;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.annotation.RequiresPermission;

import ashy.earl.common.closure.Earl;
import ashy.earl.common.closure.Method1_0;
import ashy.earl.common.closure.Method2_0;
import ashy.earl.common.closure.Method3_0;
import ashy.earl.common.closure.Method4_0;
import ashy.earl.common.closure.Params1;
import ashy.earl.common.closure.Params2;
import ashy.earl.common.closure.Params3;
import ashy.earl.common.closure.Params4;
import ashy.earl.common.task.MessageLoop;
import ashy.earl.magicshell.module.IPackageDataObserver;
import ashy.earl.magicshell.module.IPackageDeleteObserver;
import ashy.earl.magicshell.module.IPackageInstallObserver;
import ashy.earl.magicshell.module.IPackageManagerModule;

import com.android.internal.annotations.GuardedBy;

import java.util.List;

/**
 * 包管理的实现接口
 */
public class PackageManagerModule extends ClientModule<IPackageManagerModule>
{
    /**
     * Cached singleton filled lazily by get() from MagicShellClient's "package" module.
     */
    private static PackageManagerModule sSelf;

    @AnyThread
    public static PackageManagerModule get()
    {
        // Fast path: once the instance is cached, callers return without taking the class lock.
        if (sSelf != null)
            return sSelf;

        // Re-checking under the class lock lets concurrent first callers share a single lookup; if
        // getModule yields null, the next call simply tries again.
        synchronized (PackageManagerModule.class)
        {
            if (sSelf == null)
                sSelf = (PackageManagerModule) MagicShellClient.get().getModule("package");
        }

        return sSelf;
    }

    /**
     * The name passed here must match the "package" key that get() uses to look the module up in
     * MagicShellClient.
     */
    PackageManagerModule()
    {
        super("package");
    }

    @AnyThread
    @Override
    @GuardedBy("MagicShellClient.this")
    protected IPackageManagerModule asInterfaceLocked(IBinder service)
    {
        // Turns the raw service binder into a typed proxy; per the annotation, ClientModule calls
        // this while holding the MagicShellClient lock.
        return IPackageManagerModule.Stub.asInterface(service);
    }

    /**
     * @return succ or fail
     */
    @AnyThread
    public boolean grantRuntimePermission(String packageName, String permName, int userHandle)
    {
        // mModule is copied into a local once, so the null check and the remote call see the same
        // proxy even if the field changes meanwhile.
        IPackageManagerModule mod = this.mModule;
        if (mod == null)
        {
            logError("grantRuntimePermission", "service not available!", null);
            return false;
        }

        try
        {
            // A false result here is ambiguous: it means either that the service refused or that
            // the call failed and was logged.
            return mod.grantRuntimePermission(packageName, permName, userHandle);

        } catch (RemoteException e)
        {
            logError("grantRuntimePermission", null, e);
        }

        return false;
    }

    /**
     * @return succ or fail
     */
    @AnyThread
    public boolean revokeRuntimePermission(String packageName, String permName, int userHandle)
    {
        IPackageManagerModule mod = this.mModule;
        if (mod == null)
        {
            logError("revokeRuntimePermission", "service not available!", null);
            return false;
        }

        try
        {
            return mod.revokeRuntimePermission(packageName, permName, userHandle);

        } catch (RemoteException e)
        {
            logError("revokeRuntimePermission", null, e);
        }

        return false;
    }

    @AnyThread
    public boolean installPackage(Uri pkgUri, PackageInstallObserver observer, int installFlags, String installerPackageName, int userHandle)
    {
        // Only file URIs are accepted; any other scheme throws UnsupportedOperationException
        // rather than returning false.
        return installCommon(pkgUri, observer, installFlags, installerPackageName, userHandle);
    }

    /**
     * 只支持 file:// URI
     */
    @AnyThread
    private boolean installCommon(Uri pkgUri, @NonNull PackageInstallObserver observer, int installFlags, String installerPackageName, int userHandle)
    {
        if (!"file".equals(pkgUri.getScheme()))
        {
            throw new UnsupportedOperationException("Only file:// URIs are supported");
        }

        final String originPath = pkgUri.getPath();
        IPackageManagerModule mod = this.mModule;
        if (mod == null)
        {
            logError("installCommon", "service not available!", null);
            return false;
        }

        try
        {
            // Reattaches the observer in case an earlier install finished or failed and detached
            // it, which makes one observer reusable across installs.
            observer.setupAgain();

            // The boolean only says whether the request was accepted; the install outcome arrives
            // later through the observer's onPackageInstalled.
            return mod.installPackage(originPath, observer.getBinder(),
                    installFlags, installerPackageName, null, userHandle);

        } catch (RemoteException e)
        {
            logError("installCommon", null, e);
            // Detaching on failure means a late callback for this aborted request is dropped
            // instead of reaching the observer.
            observer.destroy();

            return false;
        }
    }

    @AnyThread
    public boolean deletePackage(String packageName, @NonNull PackageDeleteObserver observer, int flags, int userHandle)
    {
        IPackageManagerModule mod = this.mModule;
        if (mod == null)
        {
            logError("deletePackage", "service not available!", null);
            return false;
        }

        try
        {
            // Same reattach step as for installs, since a previous onPackageDeleted or failure
            // leaves the Stub detached.
            observer.setupAgain();

            // The result of the deletion itself is reported asynchronously through
            // onPackageDeleted.
            return mod.deletePackage(packageName, observer.getBinder(), flags, userHandle);

        } catch (RemoteException e)
        {
            logError("deletePackage", null, e);
            observer.destroy();

            return false;
        }
    }

    @AnyThread
    public boolean clearApplicationUserData(String packageName, @NonNull PackageDataObserver observer, int userId)
    {
        IPackageManagerModule mod = this.mModule;
        if (mod == null)
        {
            logError("clearApplicationUserData", "service not available!", null);
            return false;
        }

        try
        {
            // Reattaches the data observer before its binder is handed to the service; completion
            // is reported through onRemoveCompleted.
            observer.setupAgain();

            return mod.clearApplicationUserData(packageName, observer.getBinder(), userId);

        } catch (RemoteException e)
        {
            logError("clearApplicationUserData", null, e);
            observer.destroy();

            return false;
        }
    }

    /**
     *
     * @param filter 首选的 filter
     * @param match 要匹配的某种条件，参考 IntentFilter.MATCH_CATEGORY_* 之类
     */
    @AnyThread
    public boolean addPreferredActivity(IntentFilter filter, int match, ComponentName[] set, ComponentName activity, int userHandle)
    {
        // Forwarded without checks; set lists the candidate components and activity is the one to
        // prefer among them.
        IPackageManagerModule mod = this.mModule;
        if (mod == null)
        {
            logError("addPreferredActivity", "service not available!", null);
            return false;
        }

        try
        {
            return mod.addPreferredActivity(filter, match, set, activity, userHandle);

        } catch (RemoteException e)
        {
            logError("addPreferredActivity", null, e);
        }

        return false;
    }

    @AnyThread
    public boolean replacePreferredActivity(IntentFilter filter, int match, ComponentName[] set, ComponentName activity, int userHandle)
    {
        IPackageManagerModule mod = this.mModule;
        if (mod == null)
        {
            logError("replacePreferredActivity", "service not available!", null);
            return false;
        }

        try
        {
            // helperSetDefaultHome uses this to make one launcher the preferred home.
            return mod.replacePreferredActivity(filter, match, set, activity, userHandle);

        } catch (RemoteException e)
        {
            logError("replacePreferredActivity", null, e);
        }

        return false;
    }

    @AnyThread
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean setBlockUninstallForUser(String packageName, boolean blockUninstall, int userId)
    {
        IPackageManagerModule mod = this.mModule;
        if (mod == null)
        {
            logError("setBlockUninstallForUser", "service not available!", null);
            return false;
        }

        try
        {
            return mod.setBlockUninstallForUser(packageName, blockUninstall, userId);

        } catch (RemoteException e)
        {
            logError("setBlockUninstallForUser", null, e);
        }

        return false;
    }

    @AnyThread
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean getBlockUninstallForUser(String packageName, int userId)
    {
        // false is returned both when uninstall is not blocked and when the call fails, so callers
        // cannot tell the two apart.
        IPackageManagerModule mod = this.mModule;
        if (mod == null)
        {
            logError("getBlockUninstallForUser", "service not available!", null);
            return false;
        }

        try
        {
            return mod.getBlockUninstallForUser(packageName, userId);

        } catch (RemoteException e)
        {
            logError("getBlockUninstallForUser", null, e);
        }

        return false;
    }

    /**
     * @return true when success.
     */
    @AnyThread
    public boolean setApplicationEnabledSetting(final String packageId,
                                                final int newState, final int flags,
                                                final int userId, final String callingPackage)
    {
        IPackageManagerModule mod = this.mModule;
        if (mod == null)
        {
            logError("setApplicationEnabledSetting", "service not available!", null);
            return false;
        }

        try
        {
            return mod.setApplicationEnabledSetting(
                    packageId, newState, flags, userId, callingPackage);

        } catch (RemoteException e)
        {
            logError("setApplicationEnabledSetting", null, e);
        }

        return false;
    }

    /**
     * @return -1 when failed.
     */
    @AnyThread
    public int getApplicationEnabledSetting(final String packageName, final int userId)
    {
        // -1 works as a failure marker because PackageManager's COMPONENT_ENABLED_STATE_*
        // constants are all non-negative.
        IPackageManagerModule mod = this.mModule;
        if (mod == null)
        {
            logError("getApplicationEnabledSetting", "service not available!", null);
            return -1;
        }

        try
        {
            return mod.getApplicationEnabledSetting(packageName, userId);

        } catch (RemoteException e)
        {
            logError("getApplicationEnabledSetting", null, e);
        }

        return -1;
    }

    /**
     * @return true when success.
     */
    @AnyThread
    public boolean setComponentEnabledSetting(final ComponentName componentName,
                                              final int newState, final int flags,
                                              final int userId)
    {
        IPackageManagerModule mod = this.mModule;
        if (mod == null)
        {
            logError("setComponentEnabledSetting", "service not available!", null);
            return false;
        }

        try
        {
            return mod.setComponentEnabledSetting(componentName, newState, flags, userId);

        } catch (RemoteException e)
        {
            logError("setComponentEnabledSetting", null, e);
        }

        return false;
    }

    /**
     * setComponentEnabledSetting 的查询接口
     * @return -1 when failed.
     */
    @AnyThread
    public int getComponentEnabledSetting(final ComponentName componentName, final int userId)
    {
        // Returns -1 on failure, which lies outside the non-negative COMPONENT_ENABLED_STATE_*
        // range.
        IPackageManagerModule mod = this.mModule;
        if (mod == null)
        {
            logError("getComponentEnabledSetting", "service not available!", null);
            return -1;
        }

        try
        {
            return mod.getComponentEnabledSetting(componentName, userId);

        } catch (RemoteException e)
        {
            logError("getComponentEnabledSetting", null, e);
        }

        return -1;
    }

    /**
     * 把 homeActivity 设置为默认桌面
     */
    @AnyThread
    public boolean helperSetDefaultHome(Context context, Class<? extends Activity> homeActivity)
    {
        // A null context or class is rejected up front with false.
        if (context == null || homeActivity == null)
            return false;

        PackageManager pm = context.getPackageManager();

        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        // Lists every activity installed for MAIN+HOME; flag 0 applies no extra filtering.
        List<ResolveInfo> homeRes = pm.queryIntentActivities(homeIntent, 0);
        ComponentName[] homeComps = null;
        ComponentName thisComp = null;
        if (homeRes != null)
        {
            final String packageName = context.getPackageName();
            // Every home candidate goes into homeComps, which becomes the set of alternatives that
            // the new preference replaces.
            homeComps = new ComponentName[homeRes.size()];
            int i = 0;
            for (ResolveInfo ri : homeRes)
            {
                homeComps[i++] = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
                // The match needs both this app's package and the exact class name; for example,
                // package com.x with class com.x.Home matches only ResolveInfo com.x/com.x.Home.
                if (packageName.equals(ri.activityInfo.packageName)
                        && ri.activityInfo.name.equals(homeActivity.getName()))
                    thisComp = homeComps[i - 1];
            }

        } else return false;

        // If homeActivity is not among this app's declared home activities, thisComp stays null
        // and nothing is changed.
        if (homeComps != null && thisComp != null)
        {
            IntentFilter dhFilter = new IntentFilter(Intent.ACTION_MAIN);
            dhFilter.addCategory(Intent.CATEGORY_HOME);
            dhFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // The filter adds CATEGORY_DEFAULT because implicit intent resolution requires it; the
            // preference is set for user 0 only.
            return replacePreferredActivity(dhFilter,
                    IntentFilter.MATCH_CATEGORY_EMPTY,
                    homeComps, thisComp, 0);
        }

        return false;
    }

    /**
     * 返回包名的所有状态信息
     *
     * @param packageName 包名
     * @param callback 回调
     */
    @RequiresPermission(Manifest.permission.GET_PACKAGE_SIZE)
    public void getPackageSizeInfo(String packageName, int bakuserId, PackageStatsObserver callback)
    {
        // bakuserId is ignored, so this behaves exactly like the two-argument overload for the
        // calling user.
        getPackageSizeInfo(packageName, callback);
    }

    @RequiresPermission(Manifest.permission.GET_PACKAGE_SIZE)
    public void getPackageSizeInfo(String packageName, PackageStatsObserver callback)
    {
        // A null callback throws instead of failing quietly, because results can only arrive
        // through it.
        if (callback == null)
            throw new IllegalArgumentException("observer must not be null!");

        // This path uses the app's own PackageManager rather than mModule, so it does not depend
        // on the service, but the caller needs GET_PACKAGE_SIZE.
        Context appContext = MagicShellClient.appContext();
        PackageManager pm = appContext.getPackageManager();

        // Reattaches the observer before its binder goes out, as the other asynchronous calls do.
        callback.setupAgain();
        pm.getPackageSizeInfo(packageName, callback.getBinder());
    }

    /**
     * Subclass this and override onGetStatsCompleted; the Stub delivers results only while the
     * observer is attached.
     */
    public static class PackageStatsObserver implements RemoteCallback
    {
        /**
         * A static method handle that Earl.bind uses to package a posted callback; run unpacks p1
         * and p2 and invokes the observer.
         */
        public static final Method2_0<PackageStatsObserver, Void,
                PackageStats,
                Boolean>
                onGetStatsCompleted = new Method2_0<PackageStatsObserver, Void,
                PackageStats,
                Boolean>
                (PackageStatsObserver.class, "onGetStatsCompleted")
        {
            @SuppressWarnings("unchecked")
            @Override
            public Void run(PackageStatsObserver self, @NonNull Params2<PackageStats,
                    Boolean> params)
            {
                self.onGetStatsCompleted(params.p1, params.p2);
                return null;
            }
        };

        /**
         * The Stub reaches the observer only through its own mObserver field, so destroy cuts the
         * binder's link to this object.
         */
        private final Stub mStub;

        public PackageStatsObserver(MessageLoop caller)
        {
            mStub = new Stub(this, caller);
        }

        public PackageStatsObserver()
        {
            // Captures the constructing thread's MessageLoop; a null loop makes the Stub deliver
            // callbacks directly on the binder thread.
            mStub = new Stub(this, MessageLoop.current());
        }

        public IPackageStatsObserver getBinder()
        {
            return mStub;
        }

        @Override
        public void destroy()
        {
            mStub.destroy();
        }

        @Override
        public void setupAgain()
        {
            mStub.setupAgain(this);
        }

        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
        {}

        private static final class Stub extends IPackageStatsObserver.Stub
        {
            private final MessageLoop mCallerLoop;
            /**
             * This field is guarded by the Stub's monitor; destroy clears it and setupAgain
             * restores it.
             */
            private PackageStatsObserver mObserver;

            public Stub(PackageStatsObserver observer, MessageLoop callerLoop)
            {
                mObserver = observer;
                mCallerLoop = callerLoop;
            }

            private synchronized void destroy()
            {
                mObserver = null;
            }

            private synchronized void setupAgain(PackageStatsObserver observer)
            {
                mObserver = observer;
            }

            /**
             * Reads the observer under the lock and then calls outside it, so observer code never
             * runs while the Stub's monitor is held; stats delivery does not detach.
             */
            @Override
            public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException
            {
                PackageStatsObserver observer;
                synchronized (this)
                {
                    observer = mObserver;
                }
                if (observer == null) return;

                final MessageLoop callerLoop = mCallerLoop;
                // Without a loop, the observer runs synchronously on the binder thread; otherwise
                // the call is queued to the caller's loop.
                if (callerLoop == null)
                    observer.onGetStatsCompleted(pStats, succeeded);
                else callerLoop.postTask(
                        Earl.bind(onGetStatsCompleted, observer, pStats, succeeded).task());
            }
        }
    }

    public static class PackageInstallObserver implements RemoteCallback
    {
        /**
         * Static handle used to post onUserActionRequired to the caller's loop.
         */
        public static final Method1_0<PackageInstallObserver, Void, Intent>
                onUserActionRequired
                = new Method1_0<PackageInstallObserver, Void, Intent>
                (PackageInstallObserver.class, "onUserActionRequired")
        {
            @SuppressWarnings("unchecked")
            @Override
            public Void run(PackageInstallObserver self, @NonNull Params1<Intent> params)
            {
                self.onUserActionRequired(params.p1);
                return null;
            }
        };
        /**
         * returnCode is boxed as Integer here, because the bound parameters are generic, and
         * unboxed when run calls the observer.
         */
        public static final Method4_0<PackageInstallObserver, Void, String, Integer,
                String, Bundle>
                onPackageInstalled = new Method4_0<PackageInstallObserver, Void, String,
                Integer, String, Bundle>
                (PackageInstallObserver.class, "onPackageInstalled")
        {
            @SuppressWarnings("unchecked")
            @Override
            public Void run(PackageInstallObserver self, @NonNull Params4<String, Integer, String, Bundle> params)
            {
                self.onPackageInstalled(params.p1, params.p2, params.p3, params.p4);
                return null;
            }
        };

        private final Stub mStub;

        public PackageInstallObserver(MessageLoop caller)
        {
            mStub = new Stub(this, caller);
        }

        public PackageInstallObserver()
        {
            mStub = new Stub(this, MessageLoop.current());
        }

        public IPackageInstallObserver getBinder()
        {
            return mStub;
        }

        @Override
        public void destroy()
        {
            mStub.destroy();
        }

        @Override
        public void setupAgain()
        {
            mStub.setupAgain(this);
        }

        /**
         * Both callbacks are no-ops by default, so subclasses override only what they need.
         */
        public void onPackageInstalled(String packageName, int returnCode, String msg,
                                       Bundle extras)
        {}

        public void onUserActionRequired(Intent intent)
        {}

        private static final class Stub extends IPackageInstallObserver.Stub
        {
            private final MessageLoop mCallerLoop;
            private PackageInstallObserver mObserver;

            public Stub(PackageInstallObserver observer, MessageLoop callerLoop)
            {
                mObserver = observer;
                mCallerLoop = callerLoop;
            }

            private synchronized void destroy()
            {
                mObserver = null;
            }

            private synchronized void setupAgain(PackageInstallObserver observer)
            {
                mObserver = observer;
            }

            /**
             * Asking for user action does not detach the observer, because the final
             * onPackageInstalled is still expected.
             */
            @Override
            public void onUserActionRequired(Intent intent)
            {
                PackageInstallObserver observer;
                synchronized (this)
                {
                    observer = mObserver;
                }
                if (observer == null) return;

                final MessageLoop callerLoop = mCallerLoop;
                if (callerLoop == null)
                    observer.onUserActionRequired(intent);
                else callerLoop.postTask(
                        Earl.bind(onUserActionRequired, observer, intent).task());
            }

            @Override
            public void onPackageInstalled(String packageName, int returnCode, String msg,
                                           Bundle extras)
            {
                PackageInstallObserver observer;
                synchronized (this)
                {
                    observer = mObserver;
                }
                if (observer == null) return;

                // 安装完成后不再接收回调
                destroy();
                // The observer was captured before detaching, so this final callback is still
                // delivered; setupAgain is needed before the same observer can be reused.
                final MessageLoop callerLoop = mCallerLoop;
                if (callerLoop == null)
                    observer.onPackageInstalled(packageName, returnCode, msg, extras);
                else callerLoop.postTask(Earl.bind(onPackageInstalled, observer, packageName,
                        returnCode, msg, extras).task());
            }
        }
    }

    /**
     * Receives the result of clearApplicationUserData; the observer stays attached after
     * onRemoveCompleted.
     */
    public static class PackageDataObserver implements RemoteCallback
    {
        /**
         * Static handle that unpacks the package name and success flag when a posted callback
         * runs.
         */
        public static final Method2_0<PackageDataObserver, Void,
                String,
                Boolean>
                onRemoveCompleted = new Method2_0<PackageDataObserver, Void,
                String,
                Boolean>(PackageDataObserver.class, "onRemoveCompleted")
        {
            @SuppressWarnings("unchecked")
            @Override
            public Void run(PackageDataObserver self,
                            @NonNull Params2<String, Boolean> params)
            {
                self.onRemoveCompleted(params.p1, params.p2);
                return null;
            }
        };

        private final Stub mStub;

        public PackageDataObserver(MessageLoop caller)
        {
            mStub = new Stub(this, caller);
        }

        public PackageDataObserver()
        {
            // Defaults to the constructing thread's MessageLoop for callback delivery.
            mStub = new Stub(this, MessageLoop.current());
        }

        public IPackageDataObserver getBinder()
        {
            return mStub;
        }

        @Override
        public void destroy()
        {
            mStub.destroy();
        }

        @Override
        public void setupAgain()
        {
            mStub.setupAgain(this);
        }

        public void onRemoveCompleted(final String packageName, final boolean succeeded)
        {}

        private static final class Stub extends IPackageDataObserver.Stub
        {
            private final MessageLoop mCallerLoop;
            private PackageDataObserver mObserver;

            public Stub(PackageDataObserver observer, MessageLoop callerLoop)
            {
                mObserver = observer;
                mCallerLoop = callerLoop;
            }

            private synchronized void destroy()
            {
                mObserver = null;
            }

            private synchronized void setupAgain(PackageDataObserver observer)
            {
                mObserver = observer;
            }

            /**
             * Takes a lock-free snapshot path like the other Stubs, and it does not detach after
             * completion.
             */
            @Override
            public void onRemoveCompleted(final String packageName, final boolean succeeded)
                    throws RemoteException
            {
                PackageDataObserver observer;
                synchronized (this)
                {
                    observer = mObserver;
                }
                if (observer == null) return;

                final MessageLoop callerLoop = mCallerLoop;
                if (callerLoop == null)
                    observer.onRemoveCompleted(packageName, succeeded);
                else callerLoop.postTask(Earl.bind(onRemoveCompleted, observer, packageName,
                        succeeded).task());
            }
        }
    }

    /**
     * Receives delete results; after onPackageDeleted the Stub detaches until setupAgain is called
     * again.
     */
    public static class PackageDeleteObserver implements RemoteCallback
    {
        public static final Method1_0<PackageDeleteObserver, Void, Intent>
                onUserActionRequired = new Method1_0<PackageDeleteObserver, Void, Intent>
                (PackageDeleteObserver.class, "onUserActionRequired")
        {
            @SuppressWarnings("unchecked")
            @Override
            public Void run(PackageDeleteObserver self, @NonNull Params1<Intent> params)
            {
                self.onUserActionRequired(params.p1);
                return null;
            }
        };
        /**
         * returnCode travels boxed as Integer in the bound parameters and is unboxed when run
         * calls the observer.
         */
        public static final Method3_0<PackageDeleteObserver, Void, String, Integer, String>
                onPackageDeleted = new Method3_0<PackageDeleteObserver, Void, String, Integer,
                String>
                (PackageDeleteObserver.class, "onPackageDeleted")
        {
            @SuppressWarnings("unchecked")
            @Override
            public Void run(PackageDeleteObserver self, @NonNull Params3<String, Integer, String>
                    params)
            {
                self.onPackageDeleted(params.p1, params.p2, params.p3);
                return null;
            }
        };

        private final Stub mStub;

        @Override
        public void destroy()
        {
            mStub.destroy();
        }

        @Override
        public void setupAgain()
        {
            mStub.setupAgain(this);
        }

        public PackageDeleteObserver(MessageLoop caller)
        {
            mStub = new Stub(this, caller);
        }

        public PackageDeleteObserver()
        {
            mStub = new Stub(this, MessageLoop.current());
        }


        public IPackageDeleteObserver getBinder()
        {
            return mStub;
        }

        public void onPackageDeleted(String packageName, int returnCode, String msg)
        {}

        public void onUserActionRequired(Intent intent)
        {}

        private static final class Stub extends IPackageDeleteObserver.Stub
        {
            private final MessageLoop mCallerLoop;
            private PackageDeleteObserver mObserver;

            public Stub(PackageDeleteObserver observer, MessageLoop callerLoop)
            {
                mObserver = observer;
                mCallerLoop = callerLoop;
            }

            public synchronized void destroy()
            {
                mObserver = null;
            }

            private synchronized void setupAgain(PackageDeleteObserver observer)
            {
                mObserver = observer;
            }

            /**
             * Like the install case, this intermediate callback leaves the observer attached for
             * the final result.
             */
            @Override
            public void onUserActionRequired(Intent intent) throws RemoteException
            {
                PackageDeleteObserver observer;
                synchronized (this)
                {
                    observer = mObserver;
                }
                if (observer == null) return;

                final MessageLoop callerLoop = mCallerLoop;
                if (callerLoop == null)
                    observer.onUserActionRequired(intent);
                else callerLoop.postTask(
                        Earl.bind(onUserActionRequired, observer, intent).task());
            }

            @Override
            public void onPackageDeleted(String packageName, int returnCode, String msg) throws RemoteException
            {
                PackageDeleteObserver observer;
                synchronized (this)
                {
                    observer = mObserver;
                }
                if (observer == null) return;
                
                // 删除完成后不再接收回调
                destroy();
                // The observer was captured before detaching, so the final deletion result is
                // still delivered either directly or through the loop.
                final MessageLoop callerLoop = mCallerLoop;
                if (callerLoop == null)
                    observer.onPackageDeleted(packageName, returnCode, msg);
                else callerLoop.postTask(
                        Earl.bind(onPackageDeleted, observer, packageName, returnCode, msg).task());
            }
        }
    }
}
