/*
 * Reads the current Wi-Fi connection and connectivity state from Android system services.
 * getWifiDetails combines the connected SSID, the signal level and security flags of matching scan
 * results, and the DHCP addresses into a JSON object of string values. isNetworkAvailable and
 * isOnWifi only inspect the type of the active network.
 */
package com.torteria.wificonfigurationapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import util.sms_Mgr;

@SuppressWarnings("WeakerAccess")
public class NetworkHelper {
    private final Context context;

    NetworkHelper(Context context) {
        this.context = context;
    }

    /**
     * When no scan result matches the SSID, the defaults remain: OPEN, position 0 and
     * NOT_AVAILABLE. Every value is put as a string.
     */
    public JSONObject getWifiDetails() {
        JSONObject wifiJson = new JSONObject();
        ConnectivityManager connectionManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        @SuppressWarnings("ConstantConditions") WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        @SuppressWarnings("ConstantConditions") WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        @SuppressWarnings("ConstantConditions") List<ScanResult> wifiScanList = wifiManager.getScanResults();
        String ssid = wifiInfo.getSSID();

        String wifi_rssi = "NOT_AVAILABLE";
        String encryptionType = "OPEN";
        int encryptionPos = 0;
        // Android reports a UTF-8 SSID wrapped in double quotes. Stripping them lets it compare
        // equal to ScanResult.SSID, which has none.
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        if (wifiScanList != null) {
            // Every result with the same SSID is processed, so when several access points share
            // the name, the last one in the list sets the signal and the encryption.
            for (ScanResult scanResult : wifiScanList) {
                if (!ssid.equals(scanResult.SSID)) {
                    continue;
                }
                // For example, level -55 gives -55  dBm, with two spaces before the unit.
                wifi_rssi = String.valueOf(scanResult.level) + "  " + "dBm";
                String capabilities = scanResult.capabilities;
                // The order matters: EAP is tested before plain WPA because a string containing
                // WPA2-EAP also contains WPA. The codes are WEP 1, WPA 2, WPAE 3 and OPEN 4.
                if (capabilities.contains("WEP")) {
                    encryptionType = "WEP";
                    encryptionPos = 1;
                } else if (capabilities.contains("WPA-EAP") || capabilities.contains("WPA2-EAP")) {
                    encryptionType = "WPAE";
                    encryptionPos = 3;
                } else if (capabilities.contains("WPA") || capabilities.contains("WPA2")) {
                    encryptionType = "WPA";
                    encryptionPos = 2;
                } else if (capabilities.length() == 5) {
                    encryptionType = "OPEN";
                    encryptionPos = 4;
                }
            }
        }
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        // Each packed DHCP int goes through sms_Mgr.intToInetAddress, and getHostAddress then
        // gives its textual address form.
        String ip = sms_Mgr.intToInetAddress(dhcpInfo.ipAddress).getHostAddress();
        String netmask = sms_Mgr.intToInetAddress(dhcpInfo.netmask).getHostAddress();
        String gateway = sms_Mgr.intToInetAddress(dhcpInfo.gateway).getHostAddress();

        try {
            wifiJson.put("SSID", ssid);
            wifiJson.put("Encryption_Type", encryptionType);
            wifiJson.put("Encryption_Pos", Integer.toString(encryptionPos));
            wifiJson.put("IP_Address", ip);
            wifiJson.put("Net_Mask", netmask);
            wifiJson.put("Gateway", gateway);
            wifiJson.put("WIFI_RSSI", wifi_rssi);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return wifiJson;
    }

    /**
     * Returns true only for an active Wi-Fi or mobile network. Any other network type, or no
     * active network, gives false.
     */
    public Boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        @SuppressWarnings("ConstantConditions") NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same lookup but returns true only for Wi-Fi. The mobile branch returns the same
     * false as the fall-through.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    Boolean isOnWifi() {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        @SuppressWarnings("ConstantConditions") NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return false;
            }
        }
        return false;
    }
}
