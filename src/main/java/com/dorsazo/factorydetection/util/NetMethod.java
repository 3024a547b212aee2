/*
 * Gathers network and hardware identity facts for a test screen: connection state and type, IP
 * addresses, MAC addresses for wired, Wi-Fi and Bluetooth, and the serial number. An instance
 * holds the context and a ConnectivityManager together with the last active NetworkInfo. The
 * constructor takes the first snapshot, getNetType replaces it, and isNetConnect only reads it.
 * The MAC getters choose a strategy by API level, reading NetworkInterface hardware bytes, sysfs
 * address files, WifiInfo or a hidden Bluetooth member, and return a fallback string rather than
 * throwing.
 */
package com.dorsazo.factorydetection.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.socks.library.KLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * 网络公用方法
 */
public class NetMethod {
    /**
     * Used later to look up the connectivity and Wi-Fi services, so it must stay valid for as long
     * as this instance is used.
     */
    private Context mContext;

    /**
     * The active network is captured here. isNetConnect reports the latest snapshot, and
     * getNetType takes a new one on each call.
     */
    public NetMethod(Context context) {
        mContext = context;
        connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            mNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
    }

    /**
     * Stays null if the service lookup returned null; getNetType retries the lookup.
     */
    private ConnectivityManager connectivityManager;
    /**
     * null when there was no active network at the last snapshot.
     */
    private NetworkInfo mNetworkInfo;

    /**
     * 网络是否连接
     */
    public boolean isNetConnect() {
        // Only a stored, connected snapshot gives true. A state captured before the network came
        // up stays false until getNetType refreshes it.
        if (connectivityManager == null && mNetworkInfo == null) {
            return false;
        }
        if (mNetworkInfo != null && mNetworkInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 是否是wifi连接
     */
    public boolean isWifi(Context context) {
        // Unlike isNetConnect, this asks the system again on every call instead of using the
        // stored snapshot.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns true only for TYPE_WIFI, so Ethernet or mobile connections give false.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            return false;
        }
        return activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 获取ip地址
     */
    public String getIpAddress() {
        try {
            // Walks every interface and address in enumeration order and returns the first IPv4
            // address that is not loopback, so when both Wi-Fi and Ethernet are up, the result
            // depends on that order.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
                        KLog.d("stcLog", "ip address:" + inetAddress.getHostAddress());
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        KLog.d("stcLog", "ip address is null");
        // The returned text is a fixed message rather than an address, so callers that parse the
        // result must check for it.
        return "无网络连接";
    }
    /**
     * Works like getIpAddress but drops the IPv4 filter and skips loopback and link-local
     * addresses instead, so it can return an IPv6 address when one comes first.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                   if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        KLog.d("stcLog", "ip address is null");
        return "无网络连接";
    }

    /**
     * 获取当前网络类型
     *
     * @return 网络类型与子类型名称，没有网络时返回空字符串
     */
    public String getNetType() {
        // Each call re-reads the active network and overwrites mNetworkInfo, which also changes
        // what isNetConnect reports afterwards.
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        if (connectivityManager != null) {
            mNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        if (mNetworkInfo == null) {
            return "";
        }
        String netType = "";
        String netSub = "";
        // The result joins the type label and the subtype name with a space. LTE gives "4G LTE",
        // Wi-Fi gives "WIFI " with an empty subtype, and an unhandled type such as Bluetooth gives
        // " ".
        int nType = mNetworkInfo.getType();
        if (nType == ConnectivityManager.TYPE_MOBILE) {
            netSub = mNetworkInfo.getSubtypeName();
            KLog.d("stcLog", "netSub:" + netSub);

            switch (mNetworkInfo.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_CDMA://2g
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    netType = "2G";
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD://3g
                    netType = "3G";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE: // 13 LTE
                    netType = "4G";

                    break;
                default:
                    // For an unlisted mobile subtype the subtype name decides: TD-SCDMA, WCDMA or
                    // CDMA2000 count as 3G. Any other name becomes the label itself, so that name
                    // appears twice in the returned string.
                    if ((netSub.equalsIgnoreCase("TD-SCDMA"))
                            || (netSub.equalsIgnoreCase("WCDMA"))
                            || (netSub.equalsIgnoreCase("CDMA2000"))) {
                        netType = "3G";
                    } else {
                        netType = netSub;
                    }
                    break;
            }

        } else if (nType == ConnectivityManager.TYPE_WIFI) {
            netType = "WIFI";
        } else if (nType == ConnectivityManager.TYPE_ETHERNET) {
            netType = "以太网";
        }
        KLog.d("stcLog", netType + " " + netSub);
        return netType + " " + netSub;
    }

    //获取有线网卡的Mac地址
    public String getEthMac() {
        // Below API 23 the eth0 address is read from a sysfs file. From API 23 it is built from
        // the interface's hardware bytes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return getAndroidLowerSixEthMax();
        }else
            return getAndroidHightSevenEthMac("eth0");  
    }

    public String getRealWifiMac() {
        // Below API 24 the address comes from the eth1 interface, or from wlan0 when eth1 is
        // absent, in lower case. From API 24 it is read from the wlan0 sysfs file in upper case,
        // so callers comparing results must ignore case.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return getAndroidLowerSixWifiMac1();
        }else{
            return  getAndroidHeightSixWifiMac();
        }
    }

    private String getAndroidLowerSixWifiMac1() {
        StringBuffer stringBuffer = new StringBuffer();
        try {
            // eth1 is tried first, so a device that has that interface reports its address here
            // instead of wlan0's.
            NetworkInterface ni = NetworkInterface.getByName("eth1");
            if (ni == null) {
                ni = NetworkInterface.getByName("wlan0");
            }
            if (ni == null) {
                return "02:00:00:00:00:02";
            }
            byte[] macs = ni.getHardwareAddress();
            if (macs == null || macs.length <= 0) {
                return "02:00:00:00:00:02";
            }
            for (byte mac : macs) {
                // %02X prints a Byte as an unsigned two-digit hex number, so byte -1 becomes "FF".
                // Each byte adds a trailing colon, and the deleteCharAt below removes the last
                // one.
                stringBuffer.append(String.format("%02X:", mac));
            }
            if (stringBuffer.length() <= 0) {
                return "02:00:00:00:00:02";
            }
            stringBuffer.deleteCharAt(stringBuffer.length() - 1);
            return stringBuffer.toString().toLowerCase();
        } catch (SocketException e) {
            e.printStackTrace();
            return "02:00:00:00:00:02";
        }
    }



    private String getAndroidHeightSixWifiMac() {
        try {
            // The sysfs file ends with a newline, so taking the first 17 characters keeps exactly
            // six colon-separated pairs such as "AA:BB:CC:DD:EE:FF". An IOException gives "".
            return loadFileAsString("/sys/class/net/wlan0/address")
                    .toUpperCase().substring(0, 17);//统一转为大写格式
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return "";
    }

    private String loadFileAsString(String fileName) throws IOException {
        // Reads the whole file in 1024-character chunks; 1000 is only the buffer's starting
        // capacity, not a limit.
        StringBuffer fileData = new StringBuffer(1000);
        BufferedReader reader = new BufferedReader(new FileReader(fileName));
        char[] buf = new char[1024];
        int numRead = 0;
        while ((numRead = reader.read(buf)) != -1) {
            String readData = String.valueOf(buf, 0, numRead);
            fileData.append(readData);
        }
        reader.close();
        return fileData.toString();
    }

    /**
     * Reads only the first line of the file. Returns null if the file cannot be opened or read,
     * and also for an empty file, since readLine returns null then.
     */
    public String getAndroidLowerSixEthMax() {
        String str = "";
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("sys/class/net/eth0/address"));
            str = reader.readLine();
        } catch (Exception e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return str;
    }

    /**
     * Finds the interface whose name matches interfaceName ignoring case and formats its hardware
     * bytes as upper-case hex pairs. Returns "" when that interface has no hardware address, and a
     * fixed fallback string when no interface matches or enumeration fails.
     */
    public String getAndroidHightSevenEthMac(String interfaceName) {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase(interfaceName)) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder mac = new StringBuilder();
                for (byte b : macBytes) {
                    mac.append(String.format("%02X:", b));
                }

                if (mac.length() > 0) {
                    mac.deleteCharAt(mac.length() - 1);
                }
                return mac.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "02:00:00:00:00:00";
    }

    /**
     * 获取WIFI地址
     */
    public String getWifiMac() {
        // Below API 23 this may switch Wi-Fi on and block for up to about ten seconds, so call it
        // off the main thread. From API 23 WifiInfo gives only a placeholder address.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23 this polls WifiInfo after trying to enable Wi-Fi. From API 23 it reads
            // the wlan0 interface through the same helper used for Ethernet.
            return getAndroidLowerSixWifiMac();
        } else {
            return getAndroidHightSevenEthMac("wlan0");
        }

    }

    /**
     * 打开WIFI后获取Mac地址
     *
     * @return MacAddress
     */
    @SuppressLint("HardwareIds")
    public String getAndroidLowerSixWifiMac() {
        // Enabling is only requested here; the loop below gives the radio time to come up before
        // reading the address.
        tryOpenWifi();//首先尝试开启wifi
        // The sleep comes before each read, so even a success takes at least one second. An
        // interrupt is only printed and the loop carries on.
        for (int i = 0; i < 10; i++) {//每秒检测一次，延时10秒，读取不到时，说明读取时间过长，直接退出
            WifiManager wifiMan = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // A null WifiManager ends the wait with "" after the first sleep.
            if (wifiMan == null) {
                return "";
            }
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            // The first non-null, non-empty address ends the wait.
            if (wifiInfo.getMacAddress() != null && !"".equals(wifiInfo.getMacAddress())) {//获取成功
                return wifiInfo.getMacAddress();
            }
        }
        return "";
    }

    private void tryOpenWifi() {
        WifiManager wifiMan = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiMan == null) {//1.wifi管理类
            return;
        }
        int state = wifiMan.getWifiState();
        // Only a disabled, disabling or unknown state leads to the enable request below.
        if (state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_ENABLING) {//2.wifi是否开启
            return;//已开启或处于打开进行中时不进行额外操作
        }
        wifiMan.setWifiEnabled(true);//仅此一句即可开启wifi
    }

    @SuppressLint("HardwareIds")
    public String getBtMac() {
        String btMac = "";
        // ro.rk.bt_enable is read with "" as the default. Only the exact value "false" stops here,
        // so an unset property or a failed read goes on to query the adapter.
        String value=CommonMothed.getStringInvokeMethod("android.os.SystemProperties", "get", "ro.rk.bt_enable", "");
        KLog.a("stcLog",value);
        if(value.equals("false"))
        {
            return "不支持蓝牙";
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Field mServiceField = null;

                // From API 23 the adapter's public getAddress is not used: the private mService
                // field is read by reflection and getAddress is called on that object. Any
                // exception, including a null adapter on a device without Bluetooth, is caught and
                // leaves "".
                mServiceField = bluetoothAdapter.getClass().getDeclaredField("mService");


                mServiceField.setAccessible(true);
                Object btManagerService = mServiceField.get(bluetoothAdapter);//取出mService成员变量的值，也就是BluettoothManagerService对象的实例

                if (btManagerService != null) {
                    btMac = (String) btManagerService.getClass().getMethod("getAddress").invoke(btManagerService);
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        } else if (bluetoothAdapter != null) {
            // A device without Bluetooth has no adapter and keeps "".
            btMac = bluetoothAdapter.getAddress();
        }
        return btMac;
    }

    public String getSerialNumber(){
        // Reads ro.serialno with " " as the default, so an unset property gives a single space
        // while a failed reflection call gives "".
        return CommonMothed.getStringInvokeMethod("android.os.SystemProperties", "get", "ro.serialno", " ");
    }
}
