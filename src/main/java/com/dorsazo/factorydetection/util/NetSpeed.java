/*
 * Turns the per-uid received-byte counter into a speed by differencing against the previous sample
 * kept in static fields. The sample is not keyed by uid, so it always holds whatever uid was
 * sampled last.
 */
package com.dorsazo.factorydetection.util;

import android.net.TrafficStats;

/**
 * Download speed of one uid from TrafficStats, in KB/s since the last sample.
 */
public class NetSpeed {
    public static long lastTotalRxBytes = 0;
    public static long lastTimeStamp = 0;

    /**
     * KB received by the uid, 0 where the device does not count it.
     */
    public static long getTotalRxBytes(int uid) {
        long rx = TrafficStats.getUidRxBytes(uid);
        // Integer division truncates: 1535 bytes count as 1 KB.
        return rx == TrafficStats.UNSUPPORTED ? 0 : rx / 1024;
    }

    /**
     * KB/s since the last sample; the sample is then moved on.
     */
    public static int getNetSpeed(int uid) {
        long nowTotalRxBytes = getTotalRxBytes(uid);
        long nowTimeStamp = System.currentTimeMillis();
        long elapsed = nowTimeStamp - lastTimeStamp;
        // Example: 3072 KB now, 1024 KB before and 500 ms elapsed give 2048 * 1000 / 500 = 4096
        // KB/s. On the first call lastTimeStamp is 0, so the elapsed time is the whole epoch time
        // and the result is usually 0.
        int speed = elapsed > 0 ? (int) ((nowTotalRxBytes - lastTotalRxBytes) * 1000 / elapsed) : 0;
        // The sample moves on even when elapsed is not positive.
        lastTimeStamp = nowTimeStamp;
        lastTotalRxBytes = nowTotalRxBytes;
        return speed;
    }
}
