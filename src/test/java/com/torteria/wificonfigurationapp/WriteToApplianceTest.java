package com.torteria.wificonfigurationapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.ProvisioningServer;

@RunWith(RobolectricTestRunner.class)
public class WriteToApplianceTest {
    private static final String CREDENTIALS = "HomeNet,secret,wpa,dhcp";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("AppsSharedObject", 0);
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ProvisioningServer server;

    @Before
    public void phoneWithNfcOnlineAndServer() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        online(true);
        server = new ProvisioningServer(0);
        prefs.edit().putString("selectedUrl", server.url()).apply();
        // the phone's speaker: Robolectric's media player plays the sources that it is told about
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void online(boolean online) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(!online ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    // runs the app's AsyncTasks (and what their results start) to the end, and the loopers' work
    private static void settle() throws InterruptedException {
        for (int round = 0; round < 4; round++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            assertTrue(done.await(10, TimeUnit.SECONDS));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    private static NdefMessage texts(String... texts) throws Exception {
        NdefRecord[] records = new NdefRecord[texts.length];
        for (int i = 0; i < texts.length; i++) {
            records[i] = new NdefTextRecordBuilder().createTextRecord(texts[i]);
        }
        return new NdefMessage(records);
    }

    private static Tag tag(int id, NdefMessage message, int maxSize, boolean writable) {
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maxSize);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, writable ? 2 : 1);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, 2);
        return Tag.createMockTag(new byte[]{4, (byte) 0xA1, (byte) id}, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 0L);
    }

    private static Tag appliance(int id, String mac) throws Exception {
        return tag(id, texts("torteria-appliance", "[wlan," + mac + "]"), 512, true);
    }

    // the write screen as ConfigureAppliance opens it
    private static Intent writeIntent(String recordZeroOnly) {
        return new Intent().putExtra("com.cloudmpower.headlessnfc.WIFI_CREDENTIALS", CREDENTIALS)
                .putExtra("com.cloudmpower.headlessnfc.DEVICE_PASSWORD", "secret")
                .putExtra("com.cloudmpower.headlessnfc.USER_LOCATION", "12.5,77.25")
                .putExtra("com.cloudmpower.headlessnfc.WRITE_RECORD0_ONLY", recordZeroOnly)
                .putExtra("ssid", "HomeNet").putExtra("encryptionType", "wpa").putExtra("user", "")
                .putExtra("selectedMode", "dhcp_mode").putExtra("ip", "192.168.1.20")
                .putExtra("netmask", "255.255.255.0").putExtra("gateway", "192.168.1.1").putExtra("WIFI_RSSI", "-55  dBm");
    }

    private static <T extends Activity> T tap(Class<T> screen, Intent intent, Tag tag) throws Exception {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(tag);
        settle();
        return activity;
    }

    private static String[] records(Tag tag) throws Exception {
        NdefRecord[] records = Ndef.get(tag).getNdefMessage().getRecords();
        String[] texts = new String[records.length];
        for (int i = 0; i < records.length; i++) {
            texts[i] = new String(records[i].getPayload(), 3, records[i].getPayload().length - 3);
        }
        return texts;
    }

    private int storedLogs() {
        try (Cursor cursor = app.getContentResolver().query(WiFiConfigDatabase.contentUri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void writesTheTappedTagThenLogsTheProvisioning() throws Exception {
        prefs.edit().putBoolean("enable_vibrate", true).putBoolean("enable_sound", true).apply();
        Tag tag = appliance(1, "AA:BB:CC:DD:EE:FF");
        WriteToAppliance write = tap(WriteToAppliance.class, writeIntent("false"), tag);

        assertEquals(CREDENTIALS + "|12.5,77.25", String.join("|", records(tag)));
        Dialog success = ShadowDialog.getLatestDialog();
        assertEquals("Device configured successfully", ((TextView) success.findViewById(R.id.custom_alert_text_dialog)).getText().toString());
        assertEquals("secret", prefs.getString("wifi_pass", null));
        assertEquals(CREDENTIALS, prefs.getString("WiFi_data", null));
        assertEquals("12.5,77.25", prefs.getString("Location_data", null));
        assertEquals(1000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(write.mediaPlayer).getState());

        assertEquals(1, server.logs.size());
        JSONObject log = new JSONObject(server.logs.get(0));
        assertEquals("04A101", log.getString("nfcId"));
        assertEquals("AA:BB:CC:DD:EE:FF", log.getString("macAddress"));
        assertEquals("12.5,77.25", log.getString("deviceLocation"));
        assertTrue(log.getString("deviceProvisionedAt").endsWith("Z"));
        assertEquals("HomeNet", log.getJSONObject("wifiSettings").getString("ssid"));
        assertEquals("192.168.1.20", log.getJSONObject("wifiSettings").getJSONObject("static_mode").getString("ip"));
        assertEquals("WiFi config was logged successfully !!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, storedLogs());

        // the dialog's status button opens the status screen, which reads the tag back
        success.findViewById(R.id.custom_alert_btn_device_status).performClick();
        Intent status = shadowOf(write).getNextStartedActivity();
        assertEquals(ApplianceStatus.class.getName(), status.getComponent().getClassName());
        ApplianceStatus screen = tap(ApplianceStatus.class, status, tag);
        assertEquals(CREDENTIALS + "\n12.5,77.25", ((TextView) screen.findViewById(R.id.applianceStatusText)).getText().toString());
    }

    @Test
    public void debugModeWritesTheCredentialsOnly() throws Exception {
        Tag tag = appliance(2, "AA:BB:CC:DD:EE:02");
        tap(WriteToAppliance.class, writeIntent("true"), tag);
        assertEquals(CREDENTIALS, String.join("|", records(tag)));
        assertNull(prefs.getString("Location_data", null));
    }

    @Test
    public void readOnlyAndTooSmallTagsAreNotWritten() throws Exception {
        Tag readOnly = tag(3, texts("torteria-appliance", "[wlan,AA:BB:CC:DD:EE:03]"), 512, false);
        tap(WriteToAppliance.class, writeIntent("false"), readOnly);
        assertEquals("NFC is not writable", ShadowToast.getTextOfLatestToast());
        assertEquals("torteria-appliance", records(readOnly)[0]);

        prefs.edit().putBoolean("enable_sound", true).apply();
        Tag small = tag(4, null, 16, true);
        WriteToAppliance write = tap(WriteToAppliance.class, writeIntent("false"), small);
        assertNull(Ndef.get(small).getNdefMessage());
        assertEquals("Device configuration failed",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_alert_text_dialog)).getText().toString());
        assertEquals(app.getString(R.string.NFC_INSUFFICIENT_SPACE),
                ((TextView) write.findViewById(R.id.writeInstructionAndErrorDisplay)).getText().toString());
        assertTrue(server.logs.isEmpty());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
    }

    @Test
    public void statusScreenDecodesEachRecordAndReportsEmptyOrUnreadableTags() throws Exception {
        byte[] text = "Office,bob,pw,wpae".getBytes("UTF-8");
        byte[] payload = new byte[6 + text.length];
        payload[0] = 5;
        System.arraycopy("en-US".getBytes("US-ASCII"), 0, payload, 1, 5);
        System.arraycopy(text, 0, payload, 6, text.length);
        NdefMessage message = new NdefMessage(new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload),
                new NdefTextRecordBuilder().createTextRecord("[wlan,AA:BB:CC:DD:EE:05]"));
        ApplianceStatus status = tap(ApplianceStatus.class, new Intent(), tag(5, message, 512, true));
        TextView shown = (TextView) status.findViewById(R.id.applianceStatusText);
        assertEquals("Office,bob,pw,wpae\n[wlan,AA:BB:CC:DD:EE:05]", shown.getText().toString());

        shadowOf(NfcAdapter.getDefaultAdapter(status)).dispatchTagDiscovered(tag(6, null, 512, true));
        settle();
        assertEquals("The appliance's tag is empty.", shown.getText().toString());
        shadowOf(NfcAdapter.getDefaultAdapter(status)).dispatchTagDiscovered(
                Tag.createMockTag(new byte[]{7}, new int[]{TagTechnology.NFC_A}, new Bundle[]{new Bundle()}, 0L));
        settle();
        assertEquals("Unable to read the appliance's tag.", shown.getText().toString());
    }

    @Test
    public void refusedOrFailedUploadsAndOfflineWritesAreStoredAndStartTheSync() throws Exception {
        tap(WriteToAppliance.class, writeIntent("false"), appliance(8, ",eth0"));
        assertTrue(server.logs.isEmpty());
        assertEquals(1, storedLogs());
        assertEquals(SyncWiFiConfig.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        server.stop();
        tap(WriteToAppliance.class, writeIntent("false"), appliance(9, "AA:BB:CC:DD:EE:09"));
        assertEquals(2, storedLogs());
        assertEquals(SyncWiFiConfig.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        online(false);
        tap(WriteToAppliance.class, writeIntent("false"), appliance(10, "AA:BB:CC:DD:EE:10"));
        assertEquals(3, storedLogs());
        assertEquals(SyncWiFiConfig.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // with the sync already running, a failed upload is stored for it and the sync is not started again
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, SyncWiFiConfig.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
        online(true);
        tap(WriteToAppliance.class, writeIntent("false"), appliance(13, "AA:BB:CC:DD:EE:13"));
        assertEquals(4, storedLogs());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void syncSendsEveryStoredLogWhenBackOnline() throws Exception {
        online(false);
        tap(WriteToAppliance.class, writeIntent("false"), appliance(11, "AA:BB:CC:DD:EE:11"));
        tap(WriteToAppliance.class, writeIntent("false"), appliance(12, "AA:BB:CC:DD:EE:12"));
        assertEquals(2, storedLogs());

        ServiceController<SyncWiFiConfig> sync = Robolectric.buildService(SyncWiFiConfig.class).create().startCommand(0, 1);
        settle();
        online(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();

        assertEquals(2, server.logs.size());
        assertTrue(server.logs.get(0).contains("AA:BB:CC:DD:EE:11") && server.logs.get(1).contains("AA:BB:CC:DD:EE:12"));
        assertEquals(0, storedLogs());
        assertEquals(SyncWiFiConfig.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        sync.destroy();
    }

    @Test
    public void syncKeepsALogThatTheServerRefuses() throws Exception {
        online(false);
        tap(WriteToAppliance.class, writeIntent("false"), appliance(14, ",eth0"));
        ServiceController<SyncWiFiConfig> sync = Robolectric.buildService(SyncWiFiConfig.class).create().startCommand(0, 1);
        settle();
        online(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();

        assertTrue(server.logs.isEmpty());
        assertEquals(1, storedLogs());
        sync.destroy();
    }

    @Test(expected = IllegalArgumentException.class)
    public void providerRefusesAnUnknownUri() {
        app.getContentResolver().query(Uri.parse("content://" + WiFiConfigDatabase.PROVIDER_NAME + "/logs"), null, null, null, null);
    }
}
