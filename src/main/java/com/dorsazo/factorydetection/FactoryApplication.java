/*
 * Application startup installs the MagicShell client and records whether it reports connected at
 * that moment. On API 23 and up it then passes a task to MagicShellClient.runWhenReady that grants
 * this app's own runtime permissions through the shell's package manager module. Because the grant
 * is handed to runWhenReady rather than run inline, onCreate does not perform it directly.
 */
package com.dorsazo.factorydetection;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;

import ashy.earl.magicshell.clientapi.MagicShellClient;
import ashy.earl.magicshell.clientapi.PackageManagerModule;

public class FactoryApplication extends Application {

    /**
     * Set only if getState returns STATE_CONNECTED right after install. It is never updated afterwards.
     */
    public static boolean isConnectShell = false;
    @Override
    public void onCreate() {
        super.onCreate();
        // Installation has to come first, because the state check on the next line reads the
        // client that this call sets up.
        MagicShellClient.get().installMagicShell(this);
        if (MagicShellClient.get().getState() == MagicShellClient.STATE_CONNECTED) {
            isConnectShell = true;
        }
        grantPermission();

    }

    private void grantPermission() {
        // Runtime permissions only exist from Marshmallow (API 23). On older releases manifest
        // permissions are granted at install, so there is nothing to grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        MagicShellClient.runWhenReady(new Runnable() {
            @Override
            public void run() {
                String[] permissions = {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.INTERNET,
                };

                PackageManager pm = FactoryApplication.this.getPackageManager();
                String pkg = FactoryApplication.this.getPackageName();
                for (String perm: permissions) {
                    // Only permissions that checkPermission reports as not granted are passed on,
                    // so already granted entries cost no shell call.
                    if (pm.checkPermission(perm, pkg) != PackageManager.PERMISSION_GRANTED) {
                        // The grant goes through the shell module for this app's own package, with
                        // no user dialog and no Activity involved.
                        PackageManagerModule.get().grantRuntimePermission(pkg,
                                perm, 0);
                    }
                }
            }
        });
    }
}
