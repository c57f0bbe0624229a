/*
 * Screen that writes Wi-Fi settings, and optionally a location, as NDEF text records to an
 * appliance's NFC tag, then reports the provisioning to a server. onResume enables reader mode,
 * and each tag discovered while readerActive is set is passed to an NdefReaderTask. onNfcEvent
 * sets macAddress and nfcTagId and starts an NdefWriteTask with records built from the intent
 * extras. onWriteResult shows a success or failure dialog. On success, the settings are stored in
 * shared preferences and a provisioning POST is sent through HttpPostTask. When no network is
 * available, the post fails or the server status is not 200, the same data is inserted through the
 * content resolver and the SyncWiFiConfig service is started if it is not running.
 */
package com.torteria.wificonfigurationapp;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

import util.sms_Mgr;

public class WriteToAppliance extends AppCompatActivity implements NfcAdapter.ReaderCallback, NfcReadCallback, NfcWriteCallback, HttpResultCallback {

    /**
     * Replaced by playSuccessSound each time a success sound plays; initViews also creates one up
     * front.
     */
    MediaPlayer mediaPlayer;
    private NfcAdapter nfcAdapter;
    private TextView statusText;
    /**
     * Read from the intent extras and saved to shared preferences under wifi_pass after a
     * successful write.
     */
    private String devicePassword = "";
    /**
     * nfcTagId and macAddress keep these placeholder texts until a tag event sets them. Both feed
     * the provisioning JSON and the offline database row.
     */
    private String nfcTagId = "not available";
    private String macAddress = "not available";
    /**
     * The texts to write, in order, one NDEF text record each: credentials first, then the
     * location unless only record 0 is requested. The array is empty until readIntentExtras runs.
     */
    private String[] wifiRecords = {};
    /**
     * Gates onTagDiscovered. onResume sets it and showSuccessDialog clears it, so after a
     * successful write further tags are ignored until the activity resumes again.
     */
    private boolean readerActive;

    /**
     * Compares fully qualified class names against the running-service list, asking for up to
     * Integer.MAX_VALUE entries so none are cut off. It is used to avoid starting SyncWiFiConfig
     * twice.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes everything after the first wlan, drops every closing bracket and splits on commas.
     * Example: [wlan,AB12,xyz] gives indexOf 1 and start 5, then ,AB12,xyz, then the array {"",
     * AB12, xyz}. Without wlan, indexOf is -1 and the cut starts at index 3 of the whole text.
     */
    private String[] splitWlanContent(String data) {
        Log.d("content to split", data);
        String startStopChar = "wlan";
        int startChar = data.indexOf(startStopChar) + startStopChar.length();
        data = data.substring(startChar, data.length()).replace("]","");
        Log.d("content of wlan", data);
        return data.split(",");
    }

    /**
     * This is best effort: any exception, for example from a missing action bar or view, is logged
     * and the remaining setup steps are skipped.
     */
    private void initViews(){
        try {
            this.setTitle("");

            ActionBar actionBar = getSupportActionBar();

            // The view is inflated without a parent because setCustomView supplies its own layout
            // params, which centre the title.
            @SuppressLint("InflateParams") View v = getLayoutInflater().inflate(R.layout.custom_activity_title, null);
            actionBar.setCustomView(v,
                    new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            // The mask limits the change to the custom-view flag and leaves the other display
            // options as they are.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);

            TextView tv = (TextView) findViewById(R.id.myTitle);
            tv.setText(R.string.writeToApplTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            statusText = (TextView) findViewById(R.id.writeInstructionAndErrorDisplay);

            Log.d("try ", "set title");
            mediaPlayer = MediaPlayer.create(this, R.raw.nfc_suucessful_read);
        } catch (Exception e) {
            Log.d("exception ", "set title" + e.toString());
        }
    }

    /**
     * Must run before any tag is handled, since buildRecords reads wifiRecords. The
     * WRITE_RECORD0_ONLY extra must be present because equals is called on it. Only the exact text
     * true gives a single record; any other value gives two.
     */
    private void readIntentExtras() {
        Intent callingIntent = getIntent();
        String wiFiCredentials = callingIntent.getStringExtra("com.cloudmpower.headlessnfc.WIFI_CREDENTIALS");
        devicePassword = callingIntent.getStringExtra("com.cloudmpower.headlessnfc.DEVICE_PASSWORD");
        String userLocation = callingIntent.getStringExtra("com.cloudmpower.headlessnfc.USER_LOCATION");
        String writeRecord0Only = callingIntent.getStringExtra("com.cloudmpower.headlessnfc.WRITE_RECORD0_ONLY");
        if (writeRecord0Only.equals("true")) {
            wifiRecords = new String[] {wiFiCredentials};
        } else {
            wifiRecords = new String[] {wiFiCredentials, userLocation};
        }
    }

    /**
     * The result has the same length as wifiRecords. An entry whose creation throws is left null
     * after the error is logged.
     */
    private NdefRecord[] buildRecords() {
        NdefRecord[] records = new NdefRecord[wifiRecords.length];
        NdefTextRecordBuilder builderHelper = new NdefTextRecordBuilder();
        for (int i = 0; i < wifiRecords.length; i += 1) {
            try {
                records[i] = builderHelper.createTextRecord(wifiRecords[i]);
            } catch (Exception e) {
                Log.d("this exception under",": creating record");
                Log.e("exception", e.toString());
            }
        }
        return records;
    }

    /**
     * Runs only after NFC_WRITE_COMPLETE. The dialog cannot be cancelled, so the user leaves it
     * through one of its two buttons.
     */
    private void showSuccessDialog() {
        // stop reacting to discovered tags while the result dialog is shown
        readerActive = false;

        vibrate();
        playSuccessSound();

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_nfc_write_alert_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        try {
            // Stores what was written in the AppsSharedObject preferences; apply writes them
            // asynchronously.
            SharedPreferences sharedPref = getSharedPreferences("AppsSharedObject", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("wifi_pass", this.devicePassword);
            editor.putString("WiFi_data", this.wifiRecords[0]);
            // The location is saved only when the extra is exactly false, while readIntentExtras
            // tests for true. A value that is neither writes the location record but does not
            // store it here.
            if (getIntent().getStringExtra("com.cloudmpower.headlessnfc.WRITE_RECORD0_ONLY").equals("false")) {
                editor.putString("Location_data", getIntent().getStringExtra("com.cloudmpower.headlessnfc.USER_LOCATION"));
            }
            editor.apply();
        } catch (Exception e) {
            Log.e("exception", e.toString());
        }

        // configure screen btn.
        Button scanDeviceBtn = (Button) dialog.findViewById(R.id.custom_alert_btn_dialog);
        scanDeviceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(WriteToAppliance.this, MainActivity.class);
                // If a MainActivity is already in the task, CLEAR_TOP finishes everything above
                // it, this screen included.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        // view device status btn.
        Button deviceStatusBtn = (Button) dialog.findViewById(R.id.custom_alert_btn_device_status);
        deviceStatusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(WriteToAppliance.this, ApplianceStatus.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        dialog.show();
    }

    /**
     * Online, this posts the provisioning JSON asynchronously and the reply comes back to
     * onSuccess or onFailure. Offline, it stores the same data locally and starts the sync service
     * instead.
     */
    private void sendProvisionRequest() {
        try {
            NetworkHelper networkHelper = new NetworkHelper(this);
            if (networkHelper.isNetworkAvailable()) {
                Toast.makeText(this, "Sending MAC --- " + macAddress, Toast.LENGTH_LONG).show();
                SharedPreferences sharedPref = getSharedPreferences("AppsSharedObject", Context.MODE_PRIVATE);
                // The selectedUrl preference overrides this default. The path is appended
                // directly, so a stored base must end with a slash.
                String defVal = "https://www.provisioning.example/";
                String baseUrl = sharedPref.getString("selectedUrl", defVal);
                String provisionUrl = baseUrl + "client/appliance/provision";
                JSONObject sendContent = this.buildProvisionJson();
                HttpPostTask sendWiFiStatus = new HttpPostTask(this, provisionUrl, sendContent);
                // No arguments are needed, since HttpPostTask takes the URL and body from its
                // constructor.
                sendWiFiStatus.execute();
            } else {
                Log.e("Internet :", "not available");
                Toast.makeText(this, "WiFi Config not logged", Toast.LENGTH_LONG).show();
                // Same fallback as onFailure: queue the row, then make sure the sync service runs.
                this.saveToDatabase();
                if (!isServiceRunning(SyncWiFiConfig.class)) {
                    startService(new Intent(getApplicationContext(), SyncWiFiConfig.class));
                }
            }
        } catch (Exception e) {
            Log.e("Internet :", "unable to send wifi info");
        }
    }

    /**
     * Inserts one row at WiFiConfigDatabase.contentUri. Most values come straight from intent
     * extras, and a missing extra is stored as null. The timestamp is taken at insert time, not
     * when the tag was written.
     */
    private void saveToDatabase() {
        Intent intent = getIntent();
        ContentValues values = new ContentValues();
        values.put("nfc_tag_id", nfcTagId);
        values.put("mac_addr", macAddress);
        values.put("wifi_rssi", intent.getStringExtra("WIFI_RSSI"));
        values.put("device_location", getIntent().getStringExtra("com.cloudmpower.headlessnfc.USER_LOCATION"));

        values.put("ssid", intent.getStringExtra("ssid"));
        values.put("user", intent.getStringExtra("user"));
        values.put("encryption_type", intent.getStringExtra("encryptionType"));
        values.put("selected_mode", intent.getStringExtra("selectedMode"));
        values.put("ip", intent.getStringExtra("ip"));
        values.put("netmask", intent.getStringExtra("netmask"));
        values.put("gateway", intent.getStringExtra("gateway"));

        values.put("current_time", currentTimeUtc());
        getContentResolver().insert(WiFiConfigDatabase.contentUri, values);

    }

    /**
     * The top level holds nfcId, macAddress, deviceProvisionedAt, deviceLocation and wifiSettings.
     * wifiSettings holds ssid, user, rssi, encryptionType, selectedMode and a nested static_mode
     * object with ip, netmask and gateway. Every key is new, so accumulate acts like put. Returns
     * null if a JSONException occurs.
     */
    private JSONObject buildProvisionJson() {
        JSONObject json = null;
        try {
            Intent intent = getIntent();
            json = new JSONObject();
            Log.d("sending tagId", nfcTagId);
            json.accumulate("nfcId", nfcTagId);
            json.accumulate("macAddress", macAddress);
            json.accumulate("deviceProvisionedAt", currentTimeUtc());
            json.accumulate("deviceLocation", getIntent().getStringExtra("com.cloudmpower.headlessnfc.USER_LOCATION"));

            JSONObject wifiSettings = new JSONObject();
            wifiSettings.accumulate("ssid", intent.getStringExtra("ssid"));
            wifiSettings.accumulate("user", intent.getStringExtra("user"));
            wifiSettings.accumulate("rssi", intent.getStringExtra("WIFI_RSSI"));
            wifiSettings.accumulate("encryptionType", intent.getStringExtra("encryptionType"));
            wifiSettings.accumulate("selectedMode", intent.getStringExtra("selectedMode"));

            JSONObject staticWifiSettings = new JSONObject();
            staticWifiSettings.accumulate("ip", intent.getStringExtra("ip"));
            staticWifiSettings.accumulate("netmask", intent.getStringExtra("netmask"));
            staticWifiSettings.accumulate("gateway", intent.getStringExtra("gateway"));
            wifiSettings.accumulate("static_mode", staticWifiSettings);

            json.accumulate("wifiSettings", wifiSettings);
            Log.d("sending content", json.toString());
        } catch (JSONException e) {
            Log.e("jsonException", e.toString());
            json = null;
        }
        return json;
    }

    /**
     * Joda-Time ISO 8601 text with the zone fixed to UTC, shared by the JSON and the database row.
     */
    private String currentTimeUtc() {
        DateTime dateTime = new DateTime(DateTimeZone.UTC);
        return dateTime.toString();
    }

    /**
     * Plays only when enable_sound is set, which defaults to false. A new player is created each
     * time and kept in mediaPlayer.
     */
    private void playSuccessSound() {
        SharedPreferences sharedPref = getSharedPreferences("AppsSharedObject", Context.MODE_PRIVATE);
        Boolean allowSounds = sharedPref.getBoolean("enable_sound", false);
        if (allowSounds){
            mediaPlayer = MediaPlayer.create(this, R.raw.nfc_suucessful_read);
            mediaPlayer.start();
        }
    }

    /**
     * Uses the same preference as the success sound, but the player is not kept in a field.
     */
    private void playErrorSound() {
        SharedPreferences sharedPref = getSharedPreferences("AppsSharedObject", Context.MODE_PRIVATE);
        Boolean allowSounds = sharedPref.getBoolean("enable_sound", false);
        if (allowSounds){
            MediaPlayer.create(this, R.raw.error_read).start();
        }
    }

    /**
     * Vibrates for 1000 ms, one second, only when enable_vibrate is set; it defaults to false.
     */
    private void vibrate() {
        SharedPreferences sharedPref = getSharedPreferences("AppsSharedObject", Context.MODE_PRIVATE);
        Boolean allowVibrations = sharedPref.getBoolean("enable_vibrate", false);
        if (allowVibrations) {
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            v.vibrate(1000);
        }
    }

    /**
     * Reuses the success dialog layout, swapping in the failure icon, colour and text, relabelling
     * the first button and hiding the status button. Try Again only dismisses the dialog;
     * readerActive stays set, so the next tag starts a new attempt.
     */
    private void showFailureDialog() {
        this.playErrorSound();
        this.vibrate();

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_nfc_write_alert_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView icon = (ImageView) dialog.findViewById(R.id.custom_alert_image);
        icon.setImageResource(R.drawable.write_nfc_unsuccessful_alert_icon);
        icon.setBackgroundColor(ContextCompat.getColor(this.getApplicationContext(), R.color.writeFailureColor));
        TextView text = (TextView) dialog.findViewById(R.id.custom_alert_text_dialog);
        text.setText("Device configuration failed");
        Button okButton = (Button) dialog.findViewById(R.id.custom_alert_btn_dialog);
        okButton.setText("Try Again");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button deviceStatusBtn = (Button) dialog.findViewById(R.id.custom_alert_btn_device_status);
        deviceStatusBtn.setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Called with FAILED when the post failed. The data is kept in the database and the sync
     * service is started if it is not running.
     */
    @Override
    public void onFailure(String failMsg) {
        Toast.makeText(this, "WiFi Config not logged", Toast.LENGTH_LONG).show();
        this.saveToDatabase();
        if (!isServiceRunning(SyncWiFiConfig.class)) {
            startService(new Intent(getApplicationContext(), SyncWiFiConfig.class));
        }
    }

    /**
     * NFC_READ_COMPLETE takes the MAC from the wlan field of the second content entry, and
     * NFC_CONTENT_EMPTY uses - as the MAC. Both record the tag ID and start writing the records.
     * Any other action is shown as a write failure.
     */
    @Override
    public void onNfcEvent(String nfcAction, String[] nfcScannedData, Tag tag) {
        switch (nfcAction) {
            case "NFC_READ_COMPLETE":
                try {
                    // nfcScannedData[1] must exist and hold a wlan list with at least two fields;
                    // otherwise the catch sets the MAC to -.
                    this.macAddress = this.splitWlanContent(nfcScannedData[1])[1];
                } catch (Exception ignore) {
                    this.macAddress = "-";
                } finally {
                    this.nfcTagId = sms_Mgr.bytesToHex(tag.getId());
                    new NdefWriteTask(this, tag, this.buildRecords()).execute();
                }
                break;
            case "NFC_CONTENT_EMPTY":
                this.macAddress = "-";
                this.nfcTagId = sms_Mgr.bytesToHex(tag.getId());
                NdefWriteTask ndefWriteTask = new NdefWriteTask(this, tag, this.buildRecords());
                ndefWriteTask.execute();
                break;
            default:
                showFailureDialog();
                statusText.setText(R.string.NFC_WRITE_FAILED);
        }
    }

    /**
     * Expects a JSON body whose status reads 200. getString also turns a numeric 200 into text, so
     * both forms match, and any other status is queued like a failure. A body that is not JSON, or
     * that lacks these keys, only logs the exception and is not queued.
     */
    @Override
    public void onSuccess(String result) {
        Log.d("result", result);
        JSONObject resultJson;
        try {
            resultJson = new JSONObject(result);
            if (resultJson.getString("status").equals("200")) {
                Toast.makeText(this, "WiFi config was logged successfully !!", Toast.LENGTH_LONG).show();
                // responseData and its response object are copied by reparsing their text, and
                // only response.message is logged.
                String data = resultJson.getJSONObject("responseData").toString();
                JSONObject dataObject = new JSONObject(data);
                JSONObject response = new JSONObject(dataObject.getJSONObject("response").toString());
                String message = response.getString("message");
                Log.d("data,", message);
            } else {
                this.saveToDatabase();
                if (!isServiceRunning(SyncWiFiConfig.class)) {
                    startService(new Intent(getApplicationContext(), SyncWiFiConfig.class));
                }
            }
        } catch (JSONException e) {
            Log.e("JSONException", e.toString());
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
    }

    /**
     * On success, the dialog is shown first, which also stops tag handling, and then the
     * provisioning request is sent. A denied write gets only a toast. Every other outcome, known
     * or not, shows the failure dialog with a matching status text.
     */
    @Override
    public void onWriteResult(String nfcAction) {
        switch (nfcAction) {
            case "NFC_WRITE_COMPLETE":
                this.showSuccessDialog();
                this.sendProvisionRequest();
                break;
            case "NFC_WRITE_FAILED":
                showFailureDialog();
                statusText.setText(R.string.NFC_WRITE_FAILED);
                break;
            case "NFC_WRITE_DENIED":
                Toast.makeText(this, "NFC is not writable", Toast.LENGTH_LONG).show();
                break;
            case "INSUFFICIENT_SPACE_TO_WRITE_DATA":
                showFailureDialog();
                statusText.setText(R.string.NFC_INSUFFICIENT_SPACE);
                break;
            default:
                showFailureDialog();
                statusText.setText(R.string.NFC_WRITE_FAILED);
                break;
        }
    }

    /**
     * setContentView must come before initViews, which looks up views. Without an NFC adapter the
     * screen finishes and returns before reading the extras. NFC being turned off is only logged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_write_to_appliance);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.initViews();
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        if (nfcAdapter == null) {
            Toast.makeText(this, "Your Device doesn't support NFC.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (!nfcAdapter.isEnabled()) {
            Log.e("NFC", "  Not enabled");
        } else {
            Log.e("NFC", "  enabled");
        }

        this.readIntentExtras();
    }

    /**
     * Tags arrive through reader-mode callbacks, not intents, so a new intent is only logged.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("onNewIntent", "write to appliance -> New Intent");
    }

    /**
     * Paired with onResume, this keeps reader mode on only while the screen is in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        nfcAdapter.disableReaderMode(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polls only for NFC-A tags and mutes the system sound; the app plays its own sounds when
        // enabled.
        int flags = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS;
        nfcAdapter.enableReaderMode(this, this, flags, null);
        readerActive = true;
    }

    /**
     * Reader mode calls this off the UI thread. The tag is passed to an NdefReaderTask only while
     * readerActive is set.
     */
    @Override
    public void onTagDiscovered(Tag tag) {
        if (readerActive) {
            new NdefReaderTask(this, tag).execute(tag);
        }
    }
}
