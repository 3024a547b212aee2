/*
 * Immutable pair of a network's SSID and level number, both fixed at construction.
 */
package com.dorsazo.factorydetection.custom;

/**
 * One scanned network: its signal level (0..4) and SSID.
 */
public class WifiBean {
    private final int level;
    private final String ssid;

    public WifiBean(int level, String ssid) {
        this.level = level;
        this.ssid = ssid;
    }

    public int getLevel() {
        return level;
    }

    public String getSsid() {
        return ssid;
    }
}
