/*
 * Turns connectivity broadcasts into two callbacks on a static listener. Both showIp and
 * showNetType receive true when ConnectivityManager reports an active network, and false when it
 * reports none.
 */
package com.dorsazo.factorydetection.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorsazo.factorydetection.util.NetMethod;

/**
 * Forwards connectivity broadcasts to one static listener. It does nothing until setNetStateChangeImpl
 * registers one.
 */
public class NetBroadcast extends BroadcastReceiver {

    //需要实现的接口
    private static netStateChangeImpl mNetStateChange = null;
    //获取接口并且实现
    private static NetMethod mNetMethod;
    public static void setNetMethod(NetMethod netMethod) {
        mNetMethod = netMethod;
    }
    /**
     * The field is static, so a new registration replaces the previous listener. Passing null
     * stops all callbacks.
     */
    public static void setNetStateChangeImpl(netStateChangeImpl netStateChangeImpl) {
        mNetStateChange = netStateChangeImpl;
    }
    public interface netStateChangeImpl{
        void showNetType(boolean isConnected);
        void showIp(boolean isConnected);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mNetStateChange == null) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the connectivity service, neither callback fires for this broadcast.
        if (cm == null) {
            return;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // The flag reflects only whether an active NetworkInfo exists; its connected state is not
        // checked. For each broadcast, showIp is called before showNetType.
        if (info == null){
            mNetStateChange.showIp(false);
            mNetStateChange.showNetType(false);
        }else {
            mNetStateChange.showIp(true);
            mNetStateChange.showNetType(true);
        }

    }
}
