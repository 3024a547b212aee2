/*
 * Runs a reboot loop driven by a stored counter. On each boot-completed broadcast it reads the
 * "reboot" int from the "pressuretest" preferences of com.dorsazo.factorydetection and logs it to
 * file and KLog. If the count is non-zero, it stores the count minus one and queues a task that
 * waits 30 seconds and then reboots through the shell's power module. Setting the preference to N
 * therefore gives N further reboots, and a count of 0 ends the loop. The shell client is installed
 * on every broadcast, before the action is checked.
 */
package com.dorsazo.factorydetection.broadcast;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;

import ashy.earl.magicshell.clientapi.MagicShellClient;
import ashy.earl.magicshell.clientapi.PowerManagerModule;

import com.dorsazo.factorydetection.util.MothedUtils;
import com.socks.library.KLog;

import java.util.Objects;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BootBroadcast extends BroadcastReceiver {

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler();
    /**
     * The pool keeps one core thread and allows up to five, with a 1 s keep-alive and a queue of
     * 128. Each broadcast submits a single task to it.
     */
    ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(1,5,1, TimeUnit.SECONDS,new LinkedBlockingDeque<Runnable>(128));

    @Override
    public void onReceive(Context context, Intent intent) {
        MagicShellClient.get().installMagicShell(context);
        if (Objects.equals(intent.getAction(), Intent.ACTION_BOOT_COMPLETED)) {
            MothedUtils.writeFile(context, "监听到开机广播");
            KLog.d("stcLog", "监听到开机广播");
            try {
                // Reads the preferences of the com.dorsazo.factorydetection package through its
                // package context. If that package is missing, the error is logged and no reboot
                // happens.
                Context c = context.createPackageContext("com.dorsazo.factorydetection",
                        Context.CONTEXT_IGNORE_SECURITY);
                SharedPreferences sp = c.getSharedPreferences(
                        "pressuretest", Context.MODE_PRIVATE);
                // A missing key reads as 0, which ends the loop just like a finished count.
                int rebootNumber = sp.getInt("reboot",0);
                MothedUtils.writeFile(context, "reboot remaining number is " + rebootNumber);
                KLog.d("stcLog", rebootNumber);
                // Only exactly 0 stops the loop. A negative count is still decremented, and that
                // boot reboots again.
                if (rebootNumber == 0){
                    MothedUtils.writeFile(context, "reboot finish");
                    return;
                }
                // The lowered count is saved before the reboot is queued, so each boot uses up one
                // step of the count.
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("reboot",rebootNumber - 1);
                editor.apply();
                KLog.d("stcLog");
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The delay is 30 × 1000 ms = 30 s. If the sleep is interrupted, only
                            // a stack trace is printed and the reboot still follows at once.
                            Thread.sleep(30 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        PowerManagerModule.get().reboot(false, null, false);
                    }
                });
                // This receiver lives for one broadcast: the pool's thread ends after the reboot call.
                mExecutor.shutdown();
            } catch (PackageManager.NameNotFoundException e) {
                MothedUtils.writeFile(context, "reboot error :" + e);
                e.printStackTrace();
                KLog.d("stcLog", e);
            }
        }
    }
}
