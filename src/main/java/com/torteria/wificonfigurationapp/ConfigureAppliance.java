/*
 * Collects WiFi settings for an appliance in a form, validates them and passes them to
 * WriteToAppliance as Intent extras. onCreate checks for NFC, binds the views and fills the
 * encryption spinner. Each onResume gets location permission where needed, starts a
 * LocationFetcher and pre-fills the form from NetworkHelper once per activity instance. Spinner
 * and radio changes show or hide the password, user and static IP rows. writeDataToNfc reads those
 * same fields, plus wifiRssi and the fetcher's last location, to build the extras.
 */
package com.torteria.wificonfigurationapp;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as its own spinner listener and as the NFC reader callback in onResume.
 */
public class ConfigureAppliance extends AppCompatActivity implements NfcAdapter.ReaderCallback, AdapterView.OnItemSelectedListener {
    EditText ssidField;
    Spinner encryptionSpinner;
    EditText passwordField;
    EditText userField;
    RadioButton dhcpModeRadio;
    RadioButton staticModeRadio;
    EditText ipField;
    EditText netMaskField;
    EditText gatewayField;
    LinearLayout ipLayout;
    LinearLayout netMaskLayout;
    LinearLayout gatewayLayout;
    CheckBox showPasswordCheck;
    LocationFetcher locationTask;
    private NfcAdapter nfcAdapter;
    /**
     * Stays "NOT_AVAILABLE" unless loadWifiInfo reads a WIFI_RSSI value; it is sent on as the
     * WIFI_RSSI extra either way.
     */
    private String wifiRssi = "NOT_AVAILABLE";
    /**
     * Set after the first successful pre-fill, so a later onResume does not overwrite what the
     * user has typed.
     */
    private boolean wifiInfoLoaded;
    /**
     * Set when the permission dialog is refused, so checkLocationPermission stops asking again on
     * each later onResume.
     */
    private boolean locationPermissionDenied;

    /**
     * The password comes from shared preferences (empty if none is stored), apart from the JSON.
     * The JSON fields are read in order, and a missing key stops at that point: fields already set
     * stay set. For example, if "SSID" is absent, IP, mask, gateway and encryption are filled,
     * while SSID and wifiRssi are not.
     */
    private void loadWifiInfo(JSONObject wifiInfo) {
        EditText wifiSsid = (EditText) findViewById(R.id.wifi_ssid);
        EditText wifiIp = (EditText) findViewById(R.id.wifi_ip);
        EditText netMask = (EditText) findViewById(R.id.wifi_net_mask);
        EditText gateway = (EditText) findViewById(R.id.wifi_gateway);

        // A local copy of the same spinner view that the field binds in initViews.
        final Spinner encryptionSpinner = (Spinner) findViewById(R.id.wifi_encryption);
        try {
            SharedPreferences settings = this.getSharedPreferences("AppsSharedObject", MODE_PRIVATE);
            String value = settings.getString("wifi_pass", "");
            Log.d("shared value --", "loaded");
            passwordField.setText(value);
        } catch (Exception e) {
            Log.e("exception", e.toString());
        }
        try {
            // "Encryption_Pos" holds the spinner index as a string. Setting the selection also
            // fires onItemSelected, which brings the auth rows into line with it.
            Integer encryptionPos = Integer.parseInt(wifiInfo.getString("Encryption_Pos"));

            wifiIp.setText(wifiInfo.getString("IP_Address"));
            netMask.setText(wifiInfo.getString("Net_Mask"));
            gateway.setText(wifiInfo.getString("Gateway"));
            encryptionSpinner.setSelection(encryptionPos);

            wifiSsid.setText(wifiInfo.getString("SSID"));
            wifiRssi = wifiInfo.getString("WIFI_RSSI");
        } catch (JSONException e) {
            Toast.makeText(this, "Unable to get WiFi Info", Toast.LENGTH_LONG).show();
        }
    }

    //    Password, user field hiding methods
    private void hideAuthFields() {
        ((LinearLayout) findViewById(R.id.wifi_password_layout)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.userId)).setVisibility(View.GONE);
    }

    /**
     * Used for spinner positions 1 and 2: the password row is shown and the user row is hidden.
     */
    private void showPasswordField() {
        LinearLayout passWordLayout = (LinearLayout) findViewById(R.id.wifi_password_layout);
        LinearLayout userIdLayout = (LinearLayout) findViewById(R.id.userId);
        if (passWordLayout.getVisibility() == View.GONE) {
            passWordLayout.setVisibility(View.VISIBLE);
        }
        passwordField.setVisibility(View.VISIBLE);
        if (userIdLayout.getVisibility() == View.VISIBLE) {
            userIdLayout.setVisibility(View.GONE);
        }

        userField.setVisibility(View.GONE);
    }

    /**
     * Used for spinner position 3, the only type that needs both a password and a user. The user
     * field ends up visible.
     */
    private void showPasswordAndUserFields() {
        LinearLayout passWordLayout = (LinearLayout) findViewById(R.id.wifi_password_layout);
        LinearLayout userIdLayout = (LinearLayout) findViewById(R.id.userId);
        if (passWordLayout.getVisibility() == View.GONE) {
            passWordLayout.setVisibility(View.VISIBLE);
        }
        passwordField.setVisibility(View.VISIBLE);
        if (userIdLayout.getVisibility() == View.GONE) {
            userIdLayout.setVisibility(View.VISIBLE);
        }
        userField.setVisibility(View.GONE);
        userField.setVisibility(View.VISIBLE);
    }

    /**
     * Must run after setContentView, since every lookup here goes through findViewById. Any
     * failure in the custom title block is only logged, so the fields below are still bound.
     */
    private void initViews() {
        try {
            setTitle("");
            ActionBar ab = getSupportActionBar();
            ab.setCustomView(getLayoutInflater().inflate(R.layout.custom_activity_title, null),
                    new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            ab.setDisplayOptions(
                    ActionBar.DISPLAY_SHOW_CUSTOM,
                    ActionBar.DISPLAY_SHOW_CUSTOM
            );
            ((TextView) findViewById(R.id.myTitle)).setText(R.string.configureApplianceActivityTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            Log.d("try ", "set title");
        } catch (Exception ex) {
            Log.d("exception ", "set title" + ex.toString());
        }

//       [START initializing layout elements]
        ssidField = (EditText) findViewById(R.id.wifi_ssid);
        encryptionSpinner = (Spinner) findViewById(R.id.wifi_encryption);
        passwordField = (EditText) findViewById(R.id.wifi_password);
        userField = (EditText) findViewById(R.id.wifi_user);
        dhcpModeRadio = (RadioButton) findViewById(R.id.wifi_dhcp_mode);
        staticModeRadio = (RadioButton) findViewById(R.id.wifi_static_mode);
        ipField = (EditText) findViewById(R.id.wifi_ip);
        netMaskField = (EditText) findViewById(R.id.wifi_net_mask);
        gatewayField = (EditText) findViewById(R.id.wifi_gateway);
        ipLayout = (LinearLayout) findViewById(R.id.ipLayout);
        netMaskLayout = (LinearLayout) findViewById(R.id.netMaskIpLayout);
        gatewayLayout = (LinearLayout) findViewById(R.id.gatewayIpLayout);
        showPasswordCheck = (CheckBox) findViewById(R.id.show_password_check);
//       [END initializing layout elements]
    }

    /**
     * Called from onCreate and when DHCP is checked. The asserts only run when assertions are
     * enabled.
     */
    private void hideIpFields() {
        assert ipLayout != null;
        ipLayout.setVisibility(View.GONE);
        assert netMaskLayout != null;
        netMaskLayout.setVisibility(View.GONE);
        assert gatewayLayout != null;
        gatewayLayout.setVisibility(View.GONE);
    }

    /**
     * Called only when the static-mode radio becomes checked.
     */
    private void showIpFields() {
        assert ipLayout != null;
        ipLayout.setVisibility(View.VISIBLE);
        assert netMaskLayout != null;
        netMaskLayout.setVisibility(View.VISIBLE);
        assert gatewayLayout != null;
        gatewayLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The details are read before the WiFi check, so an exception while reading them shows the
     * permission toast even when the device is not on WiFi. The form is filled only while on WiFi
     * and only the first time.
     */
    private void fetchWifiInfo() {
        try {
            NetworkHelper manager = new NetworkHelper(this);
            JSONObject wifiInfo = manager.getWifiDetails();
            if (manager.isOnWifi() && !wifiInfoLoaded) {
                loadWifiInfo(wifiInfo);
                wifiInfoLoaded = true;
            }
        } catch (Exception e) {
            Toast.makeText(this, "Need location permission to get wifiInfo", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true only if the SSID is set, the encryption rules below pass and validateStaticIp
     * passes. On failure, the first bad field gets focus and an error. Positions: 0 always fails,
     * 1 and 2 need a password, 3 needs a password and a user, 4 needs nothing. Any other position
     * goes straight to the IP check.
     */
    private boolean validateInputs() {
        boolean isValidate = false;
        if (!TextUtils.isEmpty(ssidField.getText().toString())) {
            switch (encryptionSpinner.getSelectedItemPosition()) {
                case 0:
                    encryptionSpinner.requestFocus();
                    encryptionSpinner.setPrompt("Select an encryption type");
                    return false;
                case 1:
                    if (TextUtils.isEmpty(passwordField.getText().toString())) {
                        passwordField.requestFocus();
                        passwordField.setError("password cannot be empty");
                        return false;
                    }
                    break;
                case 2:
                    if (TextUtils.isEmpty(passwordField.getText().toString())) {
                        passwordField.requestFocus();
                        passwordField.setError("password cannot be empty");
                        return false;
                    }
                    break;
                case 3:
                    if (TextUtils.isEmpty(passwordField.getText().toString())) {
                        passwordField.requestFocus();
                        passwordField.setError("password cannot be empty");
                        return false;
                    }
                    if (TextUtils.isEmpty(userField.getText().toString())) {
                        userField.requestFocus();
                        userField.setError("user cannot be empty");
                        return false;
                    }
                    break;
                case 4:
                    break;

            }
            isValidate = validateStaticIp();
        } else {
            ssidField.requestFocus();
            ssidField.setError("SSId cannot be empty");
        }
        return isValidate;
    }

    /**
     * Checks only when the static radio is checked. If neither radio is checked, this passes. Only
     * emptiness is tested, not address format. For example, an IP and mask with an empty gateway
     * flags only the gateway.
     */
    private boolean validateStaticIp() {
        boolean isValidationSuccess = true;
        Log.d("dhcp__mode", dhcpModeRadio.isChecked() + "");
        if (!dhcpModeRadio.isChecked()) {
            if (staticModeRadio.isChecked()) {
                if (TextUtils.isEmpty(ipField.getText().toString())) {
                    ipField.requestFocus();
                    ipField.setError("Ip cannot be empty");
                    isValidationSuccess = false;
                } else if (TextUtils.isEmpty(netMaskField.getText().toString())) {
                    netMaskField.requestFocus();
                    netMaskField.setError("Net Mask Ip cannot be empty");
                    isValidationSuccess = false;
                } else if (TextUtils.isEmpty(gatewayField.getText().toString())) {
                    gatewayField.requestFocus();
                    gatewayField.setError("Gateway Ip cannot be empty");
                    isValidationSuccess = false;
                }
            }
        }

        return isValidationSuccess;
    }

    //    checking location access permission
    public void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            startLocationTask();
            fetchWifiInfo();

        } else if (!locationPermissionDenied) {
            // 123 is the request code that onRequestPermissionsResult matches.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    123);
        }
    }

    /**
     * Each call makes a new LocationFetcher and replaces the field, so each resume starts a fresh
     * one. If execute throws, the field still holds the new fetcher.
     */
    public void startLocationTask() {
        locationTask = new LocationFetcher(getApplicationContext(), this);
        try {
            locationTask.execute();
        } catch (Exception e) {
            Toast.makeText(this, "Unable to get location", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The credentials string is ssid,[user,]password,encryption,mode[,ip,mask,gateway], with
     * encryption and mode lowercased. For example, SSID "Home", type "WPA", password "pw" and a
     * DHCP radio labelled "DHCP" give "Home,pw,wpa,dhcp". With "WPAE" and user "bob" it becomes
     * "Home,bob,pw,wpae,dhcp".
     */
    public void launchWriteActivity() {

        Intent intentToWriteActivity = new Intent(this, WriteToAppliance.class);
        String user = "";
        String staticIpSettings = "";
        String ssid = ssidField.getText().toString();
        String encryptionType = encryptionSpinner.getSelectedItem().toString();
        String password = passwordField.getText().toString();
        Boolean dhcpMode = dhcpModeRadio.isChecked();
        Boolean staticMode = staticModeRadio.isChecked();
        String ip = ipField.getText().toString();
        String netmask = netMaskField.getText().toString();
        String gateway = gatewayField.getText().toString();

        // Matched against the spinner item text. The trailing comma puts the user right before the
        // password in the string.
        if (encryptionType.equals("WPAE")) {
            user = userField.getText().toString() + ",";
        }

        String selectedMode = "";
        // The mode comes from the radio label text, and when DHCP is not checked the static label
        // is used.
        if (dhcpMode) {
            selectedMode = dhcpModeRadio.getText().toString().toLowerCase();
        } else {
            selectedMode = staticModeRadio.getText().toString().toLowerCase();
        }
        // The IP triple is appended only when the static radio is checked, whatever is typed in
        // the fields.
        if (staticMode) {
            staticIpSettings = "," + ip + "," + netmask + "," + gateway;
        }

        // These two extras are added before validation, but the Intent is only started when
        // validateInputs passes.
        intentToWriteActivity.putExtra("com.cloudmpower.headlessnfc.WIFI_CREDENTIALS", ssid + "," + user + password + "," + encryptionType.toLowerCase() + "," + selectedMode + staticIpSettings);
        intentToWriteActivity.putExtra("com.cloudmpower.headlessnfc.DEVICE_PASSWORD", password);

        // Invalid input leaves error marks on the form and starts nothing.
        if (validateInputs()) {
            String device_name = " ";
            String device_location = " ";
            intentToWriteActivity.putExtra("com.cloudmpower.headlessnfc.DEVICE_NAME", device_name);
            intentToWriteActivity.putExtra("com.cloudmpower.headlessnfc.DEVICE_LOCATION", device_location);
            // The debug-mode preference, passed as a string, "false" when unset.
            intentToWriteActivity.putExtra("com.cloudmpower.headlessnfc.WRITE_RECORD0_ONLY", this.getSharedPreferences("AppsSharedObject", MODE_PRIVATE).getString("enable_debug_mode", "false"));
            intentToWriteActivity.putExtra("ssid", ssid);
            intentToWriteActivity.putExtra("encryptionType", encryptionType.toLowerCase());
            intentToWriteActivity.putExtra("user", user);
            // A lowercased label equal to "dhcp" maps to "dhcp_mode". Any other label maps to
            // "static_mode".
            intentToWriteActivity.putExtra("selectedMode", (selectedMode.equals("dhcp")) ? "dhcp_mode" : "static_mode");
            intentToWriteActivity.putExtra("netmask", netmask);

            intentToWriteActivity.putExtra("ip", ip);

            intentToWriteActivity.putExtra("gateway", gateway);
            intentToWriteActivity.putExtra("WIFI_RSSI", wifiRssi);
            // If there is no fetcher, no location, or the call throws, the catch sends "-,-"
            // instead. The write activity starts on both paths. A fix at 12.5, -3.25 is sent as
            // "12.5,-3.25".
            try {
                Location location = locationTask.getLocation();

                intentToWriteActivity.putExtra("com.cloudmpower.headlessnfc.USER_LOCATION", location.getLatitude() + "," + location.getLongitude());
                Log.d("location  ", location.getLatitude() + " -------------- " + location.getLongitude());

                startActivity(intentToWriteActivity);
            } catch (Exception e) {
                intentToWriteActivity.putExtra("com.cloudmpower.headlessnfc.USER_LOCATION", "-,-");
                startActivity(intentToWriteActivity);
            }
        }
    }


    /**
     * If there is no NFC adapter, the activity finishes here and initViews is never reached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure_appliance);
//        [START Checking  NFC Availability]
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Log.d("onCreate-ConfigureAppl", "  executed");

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            Toast.makeText(this, "Your Device doesn't support NFC.", Toast.LENGTH_LONG).show();
            finish();
        } else {
            if (!nfcAdapter.isEnabled()) {
                Log.e("NFC", "  Not enabled");
            } else {
                Log.e("NFC", "  enabled");
            }
            //        [END Checking  NFC Availability]
            initViews();


            // The listener drives which auth rows show for each encryption position, as mapped in
            // onItemSelected.
            encryptionSpinner.setOnItemSelectedListener(this);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.encryption_array, R.layout.custom_spinner_item);

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            assert encryptionSpinner != null;
            encryptionSpinner.setAdapter(adapter);
            // Keeps the keyboard closed when the form opens.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // The IP rows start hidden and reappear only when the static radio is clicked.
            hideIpFields();
        }
    }


    /**
     * New intents are logged and otherwise ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("NewIntent-ConfigureAppl", "  executed");
    }

    /**
     * Handles both mode radios. Visibility changes only when the clicked radio is now checked.
     */
    public void onDHCPModeRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch (view.getId()) {
            case R.id.wifi_dhcp_mode:
                if (checked) {
                    hideIpFields();
                }
                break;
            case R.id.wifi_static_mode:
                if (checked) {
                    showIpFields();
                }
                break;
        }
    }

    /**
     * locationTask is null if no fetcher has been started yet, so the exception is only logged.
     * Disabling reader mode pairs with the enable call in onResume.
     */
    @Override
    protected void onPause() {
        Log.d("Pause - ConfigureAppl", "  executed");
        super.onPause();
        try {
            locationTask.stopLocationUpdates();
        } catch (Exception e) {
            Log.d("Pause-locNull", "  executed");
        }


        nfcAdapter.disableReaderMode(this);
    }


    /**
     * Only the first result, fine location, decides the outcome. A refusal sets the flag that
     * stops further requests from this activity instance.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 123:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocationTask();
                    fetchWifiInfo();

                    // permission granted and now can proceed

                } else {

                    // permission denied, proceed to normal flow
                    locationPermissionDenied = true;
                    Toast.makeText(this, "Need location permission for location and wifiInfo", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Below Android M, permissions are granted at install, so the fetcher and pre-fill start
     * directly. Reader mode for NFC-A without sounds stays on while the activity is in the
     * foreground, and discovered tags go to the empty onTagDiscovered.
     */
    @Override
    protected void onResume() {
        Log.d("Resume - ConfigureAppl", "  executed");
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkLocationPermission();
        } else {
            startLocationTask();
            fetchWifiInfo();
        }
        super.onResume();
        nfcAdapter.enableReaderMode(this, this, NfcAdapter.FLAG_READER_NFC_A |
                NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, null);
    }


    /**
     * Positions 0 and 4 hide both auth rows, 1 and 2 show only the password, 3 shows the password
     * and the user. Any other position hides both, matching what validateInputs requires.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 0:
                hideAuthFields();
                break;
            case 1:
                showPasswordField();
                break;
            case 2:
                showPasswordField();
                break;
            case 3:
                showPasswordAndUserFields();
                break;
            case 4:
                hideAuthFields();
                break;
            default:
                hideAuthFields();
                break;
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * A null transformation shows the password as plain text, and a PasswordTransformationMethod
     * masks it again.
     */
    public void showHidePassword(View view) {
        if (((CheckBox) view).isChecked())
            passwordField.setTransformationMethod(null);
        else
            passwordField.setTransformationMethod(new PasswordTransformationMethod());
    }

    /**
     * Click handler that only runs launchWriteActivity, which validates first.
     */
    public void writeDataToNfc(View view) {
        launchWriteActivity();
    }

    /**
     * Tags found in reader mode are ignored here.
     */
    @Override
    public void onTagDiscovered(Tag tag) {

    }

}
