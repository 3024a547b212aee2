/*
 * Shared constants for the factory detection package: test-type names, index codes, network-state
 * labels, serial and USB device paths, remote video addresses and the DETECTION_STATE enum. There
 * are no methods, so other classes read these static fields directly, and the non-final paths act
 * as shared mutable state.
 */
package com.dorsazo.factorydetection.custom;

public class Constant {
    public static final String TYPE_VOLUME = "volume";
    public static final String TYPE_CAMERA = "camera";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_WIFI = "wifi";
    public static final String TYPE_BRIGHTNESS = "brightness";
    public static final String TYPE_REBOOT ="reboot";
    public static final String LIMIT ="limit";
    public static final String INFINITE ="infinite";


    public static final int NINE=9;
    public static final String TAG = "stcLog";
    /**
     * These serial paths and the USB paths below are not final, so any class may reassign them at
     * runtime and every later reader sees the new value.
     */
    public static String str_com1 = "/dev/tty1";
    public static String str_com2 = "/dev/tty2";
    public static String str_com3 = "/dev/tty3";
    public static String str_com4 = "/dev/tty4";

    public static final int WIFI_MSG_SCAN=0;

    /**
     * RAM and STROAGE continue the codes from IPADDR below, so together the eight codes cover 0
     * through 7 with no gaps or duplicates.
     */
    public static final int RAM=6;
    public static final int STROAGE = 7;
    public static final int IPADDR = 0;
    public static final int NETTYPE=1;
    public static final int ETHMAC=2;
    public static final int WIFIMAC=3;
    public static final int BTADDR=4;
    public static final int SERIALNUMBER=5;

    //网络状态
    public static final String WIFI="WIFI";
    public static final String MOBILE="移动网络";
    public static final String NOTCONNECT="无网络连接";
    public static final String ETHERNET = "以太网";
    public static final String ISHASBLUETOOTH = "不支持蓝牙";
    public static String usb_task = "/mnt/usb_storage";
    /**
     * Each disk path repeats usb_task as a literal prefix, so reassigning usb_task does not move
     * these paths.
     */
    public static String usb0_path = "/mnt/usb_storage/USB_DISK0";
    public static String usb1_path = "/mnt/usb_storage/USB_DISK1";
    public static String usb2_path = "/mnt/usb_storage/USB_DISK2";
    public static String usb3_path = "/mnt/usb_storage/USB_DISK3";
    public static String usb4_path = "/mnt/usb_storage/USB_DISK4";
    public static String usb5_path = "/mnt/usb_storage/USB_DISK5";

    /**
     * Declaration order fixes ordinal(): WAITING is 0 and SUCCEED is 3, so reordering the values
     * changes their ordinals.
     */
    public enum DETECTION_STATE{
        WAITING,
        TESTING,
        FAILED,
        SUCCEED
    }

    /**
     * 2G为G网
     */
    public static final String G2 = "2G";
    /**
     * 3G为联通的3G为W网 电信的3G为C网
     */
    public static final String G3 = "3G";
    public static final String G4 = "4G";

    /**
     * These are radio technology names, kept separate from the generation labels G2 to G4 above.
     */
    public static final String WCDMA = "WCDMA";
    public static final String CDMA2000 = "CDMA2000";
    public static final String TDSCDMA = "TD-SCDMA";

    /**
     * Two remote video addresses; the second one uses plain http rather than https.
     */
    public static final String NET_ADDR = "https://media-cdn.example/sandbox/ds/2019/6/15/15330/srchd_doc15330_7b11a53d1b0a4521eae904680510922c.mp4";
    public static final String NET_OTHER_ADDR = "http://media-cdn.example/ds/2019/5/15/1278880/1278880_a0ec5ba6c617deb2d116df9ae839179b.mp4";
}
