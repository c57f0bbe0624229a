/*
 * Reacts to connectivity broadcasts by uploading saved provisioning records. When WiFi or mobile
 * data is active, it reads every row of the WiFiConfigLogs table, turns each row into a JSON
 * payload and posts it with HttpPostTask. Each row's tag id goes into a queue. Each success
 * removes the head id and deletes its rows, and when the number of successes equals the number of
 * rows read, the SyncWiFiConfig service is stopped. An empty table or any error while reading also
 * stops that service.
 */
package com.torteria.wificonfigurationapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class InternetCheckToSyncWiFiConfig extends BroadcastReceiver implements HttpResultCallback {
    /**
     * The receiver's own codes, distinct from ConnectivityManager's constants.
     */
    private static int TYPE_WIFI = 1;
    private static int TYPE_MOBILE = 2;
    private static int TYPE_NONE = 0;
    private SQLiteDatabase database;
    private Context context;
    /**
     * The number of rows read in the last sync. onSuccess compares it with sentCount to decide
     * when to stop the service.
     */
    private int pendingCount = 0;
    private int sentCount = 0;
    /**
     * Tag ids in send order. Each callback removes one from the head, so a success deletes the
     * oldest outstanding id.
     */
    private Queue<String> sentTagIds = new LinkedList<>();

    /**
     * The context is kept for onSuccess, which uses it to stop the service after the callbacks
     * arrive.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        int networkStatus = getNetworkType(context);

        if (networkStatus == TYPE_MOBILE || networkStatus == TYPE_WIFI) {
            this.context = context;
            syncPendingLogs(context);
        }
    }

    /**
     * A missing active network, or any type other than WiFi or mobile, gives TYPE_NONE.
     */
    public static int getNetworkType(final Context context) {
        int networkType;
        final ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (null != networkInfo) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                networkType = TYPE_WIFI;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                networkType = TYPE_MOBILE;
            } else {
                networkType = TYPE_NONE;
            }
        } else {
            networkType = TYPE_NONE;
        }
        return networkType;
    }

    /**
     * Builds {nfcId, macAddress, deviceProvisionedAt, deviceLocation, wifiSettings:{ssid, user,
     * rssi, encryptionType, selectedMode, static_mode:{ip, netmask, gateway}}}. Returns null if
     * building throws a JSONException.
     */
    private JSONObject buildPayload(
            String nfcTagId,
            String macAddr,
            String deviceLocation,
            String ssid,
            String user,
            String encryptionType,
            String selectedMode,
            String ip,
            String netmask,
            String gateway,
            String currentTime,
            String wifiRssi
    ) {
        JSONObject payloadJson = null;
        try {
            payloadJson = new JSONObject();
            payloadJson.accumulate("nfcId", nfcTagId);
            payloadJson.accumulate("macAddress", macAddr);
            payloadJson.accumulate("deviceProvisionedAt", currentTime);
            payloadJson.accumulate("deviceLocation", deviceLocation);


            JSONObject wifiSettings = new JSONObject();
            wifiSettings.accumulate("ssid", ssid);
            wifiSettings.accumulate("user", user);
            wifiSettings.accumulate("rssi", wifiRssi);

            wifiSettings.accumulate("encryptionType", encryptionType);
            wifiSettings.accumulate("selectedMode", selectedMode);
            JSONObject staticIp = new JSONObject();
            staticIp.accumulate("ip", ip);
            staticIp.accumulate("netmask", netmask);
            staticIp.accumulate("gateway", gateway);
            wifiSettings.accumulate("static_mode", staticIp);


            payloadJson.accumulate("wifiSettings", wifiSettings);


        } catch (JSONException jsone) {
            Log.e("jsonException", jsone.toString());
            payloadJson = null;
        }
        return payloadJson;
    }

    /**
     * Posts only when NetworkHelper reports a network. The stored base URL must end with "/"
     * because the path is appended directly. Errors are logged and not retried.
     */
    private void sendDeviceInfo(Context context, JSONObject payloadJson) {
        try {

            NetworkHelper networkHelper = new NetworkHelper(context);
            if (networkHelper.isNetworkAvailable()) {

                SharedPreferences pref = context.getSharedPreferences("AppsSharedObject", Context.MODE_PRIVATE);
                String urlToPostTo = pref.getString("selectedUrl", "https://www.provisioning-service.example/");
                urlToPostTo += "client/appliance/provision";

                // HttpPostTask reports back through this receiver's onSuccess or onFailure.
                HttpPostTask task = new HttpPostTask(this, urlToPostTo, payloadJson);
                task.execute();

            }
        } catch (Exception e) {
            Log.e("sendDeviceInfoSyncW :", e.toString());
            Log.e("Internet :", "unable to send wifi info");
        }
    }

    /**
     * The database is kept in a field so the callbacks can delete rows later. The empty column
     * array selects every column.
     */
    private void syncPendingLogs(Context context) {

        WiFiConfigDatabase.DatabaseHelper myWifiConfigDatabase = new WiFiConfigDatabase.DatabaseHelper(context);
        database = myWifiConfigDatabase.getWritableDatabase();

        Cursor cursor = database.query(true, "WiFiConfigLogs", new String[0], null, null, null, null, null, null);
        // Having nothing to sync stops the sync service right away.
        if (cursor == null) {
            Intent iSyncWiFiLogs = new Intent(context, SyncWiFiConfig.class);
            context.stopService(iSyncWiFiLogs);

        } else if (cursor.getCount() < 1) {
            Intent iSyncWiFiLogs = new Intent(context, SyncWiFiConfig.class);
            context.stopService(iSyncWiFiLogs);
        } else {
            try {
                JSONObject payloadJson = null;
                String nfcTagId;
                String macAddr;
                String wifiRssi;
                String deviceLocation;
                String ssid;
                String user;
                String encryptionType;
                String selectedMode;
                String ip;
                String netmask;
                String gateway;
                String currentTime;
                // Set before any post is made, so the success count has a fixed target.
                pendingCount = cursor.getCount();
                Log.d("cursorCount", pendingCount + "");

                if (cursor.moveToFirst()) {
                    do {

                        nfcTagId = cursor.getString(cursor.getColumnIndex("nfc_tag_id"));
                        macAddr = cursor.getString(cursor.getColumnIndex("mac_addr"));
                        wifiRssi = cursor.getString(cursor.getColumnIndex("wifi_rssi"));
                        deviceLocation = cursor.getString(cursor.getColumnIndex("device_location"));
                        ssid = cursor.getString(cursor.getColumnIndex("ssid"));
                        user = cursor.getString(cursor.getColumnIndex("user"));
                        encryptionType = cursor.getString(cursor.getColumnIndex("encryption_type"));
                        selectedMode = cursor.getString(cursor.getColumnIndex("selected_mode"));
                        ip = cursor.getString(cursor.getColumnIndex("ip"));
                        netmask = cursor.getString(cursor.getColumnIndex("netmask"));
                        gateway = cursor.getString(cursor.getColumnIndex("gateway"));
                        currentTime = cursor.getString(cursor.getColumnIndex("current_time"));


                        payloadJson = buildPayload(nfcTagId, macAddr, deviceLocation, ssid, user, encryptionType, selectedMode, ip, netmask, gateway, currentTime, wifiRssi);

                        Log.d("dataForServer", nfcTagId + "," + macAddr + "," + deviceLocation + "," + ssid + "," + user + "," + encryptionType + "," + selectedMode + "," + ip + "," + netmask + "," + gateway + "," + currentTime);
                        sendDeviceInfo(context, payloadJson);

                        // Queued after each send, in the same order the posts were issued.
                        sentTagIds.add(nfcTagId);
                    } while (cursor.moveToNext());
                }
            } catch (Exception ex) {
                Intent iSyncWiFiLogs = new Intent(context, SyncWiFiConfig.class);
                context.stopService(iSyncWiFiLogs);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Deletes every row with the head tag id. Once successes reach pendingCount, it logs how many
     * rows remain and stops the sync service.
     */
    @Override
    public void onSuccess(String results) {
        Log.d("serversuccres", results);

        this.sentCount = this.sentCount + 1;
        Log.d("sentLogs", sentCount + "");
        database.delete("WiFiConfigLogs", "nfc_tag_id=?", new String[]{sentTagIds.poll()});
        if (this.sentCount == this.pendingCount) {
            Cursor cursor = database.query(true, "WiFiConfigLogs", new String[0], null, null, null, null, null, null);
            if (cursor != null) {

                Log.d("logAfterSending", cursor.getCount() + "");
            }
            Intent iSyncWiFiLogs = new Intent(context, SyncWiFiConfig.class);
            context.stopService(iSyncWiFiLogs);

        }

    }



    /**
     * Drops the head id so the queue stays aligned with later callbacks. The row is kept for a
     * later broadcast, and because sentCount does not advance, the service is not stopped in this
     * run.
     */
    @Override
    public void onFailure(String results) {

        Log.d("servererrorres", results);
        sentTagIds.poll();
        Log.d("onPostCallCompleteError", " exec");

    }

}
