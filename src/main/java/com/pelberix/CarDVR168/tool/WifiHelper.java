/*
 * Wraps the system WifiManager for one application context: it reads the last scan results
 * filtered by comma-separated SSID prefixes, saves and joins a network, forgets one, or joins the
 * first saved network outside the prefixes. Saved SSIDs are quoted by the platform, so they are
 * unquoted before any comparison. startScan only requests a scan; getSpecifiedSSIDList returns
 * whatever results the system holds at that moment.
 */
package com.pelberix.CarDVR168.tool;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi operations over WifiManager: scan, filter by SSID prefixes, join and forget networks.
 */
public class WifiHelper {

    public enum WifiCipherType { NONE, WPA }

    private static WifiHelper sInstance;
    private final Context mContext;
    private final WifiManager mWifiManager;

    private WifiHelper(Context context) {
        mContext = context;
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /** One helper per application object. */
    public static synchronized WifiHelper getInstance(Context context) {
        // Keyed to the application context, and rebuilt when a different one is passed in.
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new WifiHelper(app);
        }
        return sInstance;
    }

    public boolean isWifiOpen() {
        return mWifiManager.isWifiEnabled();
    }

    public void startScan() {
        mWifiManager.startScan();
    }

    /** The scan results whose SSID starts with one of the comma-separated prefixes. */
    public List<ScanResult> getSpecifiedSSIDList(String prefixes) {
        List<ScanResult> list = new ArrayList<>();
        // May be null; the list returned is then empty.
        List<ScanResult> results = mWifiManager.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                if (startsWithAny(result.SSID, prefixes)) {
                    list.add(result);
                }
            }
        }
        return list;
    }

    /** Saves the network (replacing a saved one of the same SSID) and joins it. */
    public void addNetWorkAndConnect(String ssid, String password, WifiCipherType type) {
        // The saved entry with the same SSID is removed first so that the new password takes its
        // place.
        WifiConfiguration old = findConfig(ssid);
        if (old != null) {
            mWifiManager.removeNetwork(old.networkId);
        }
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration needs a plain-text SSID and key wrapped in double quotes.
        config.SSID = "\"" + ssid + "\"";
        if (type == WifiCipherType.WPA) {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        // addNetwork answers -1 on failure; nothing is joined then and the caller is not told.
        int netId = mWifiManager.addNetwork(config);
        if (netId != -1) {
            // Passing true asks the system to disable the other networks and try this one.
            mWifiManager.enableNetwork(netId, true);
        }
    }

    /** Forgets the saved network with this id. */
    public void removeNetWork(int netId) {
        mWifiManager.removeNetwork(netId);
        // Only here is the configuration saved; addNetWorkAndConnect does not call
        // saveConfiguration.
        mWifiManager.saveConfiguration();
    }

    /** Joins the first saved network whose SSID starts with none of the prefixes, if there is one. */
    public void connectOtherWifi(String prefixes) {
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs == null) {
            return;
        }
        for (WifiConfiguration config : configs) {
            // The order of the configured list decides the pick; with prefixes
            // "wifi_camera_,168CarDVR-", "wifi_camera_1" is passed over and "HomeNet" is joined.
            if (config.SSID != null && !startsWithAny(unquote(config.SSID), prefixes)) {
                mWifiManager.enableNetwork(config.networkId, true);
                return;
            }
        }
    }

    private WifiConfiguration findConfig(String ssid) {
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (config.SSID != null && unquote(config.SSID).equals(ssid)) {
                    return config;
                }
            }
        }
        return null;
    }

    private static boolean startsWithAny(String ssid, String prefixes) {
        if (ssid != null) {
            for (String prefix : prefixes.split(",")) {
                // Empty parts are skipped because every string starts with "": for "a,,b", "xyz"
                // would otherwise match.
                if (!prefix.isEmpty() && ssid.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String unquote(String ssid) {
        // Strips quotes only when both ends have one: "\"cam\"" becomes "cam", and a lone "\""
        // stays as it is.
        return ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")
                ? ssid.substring(1, ssid.length() - 1) : ssid;
    }
}
