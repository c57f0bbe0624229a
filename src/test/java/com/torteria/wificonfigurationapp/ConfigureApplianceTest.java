package com.torteria.wificonfigurationapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ConfigureApplianceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowLocationManager locations;

    @Before
    public void phoneWithNfcOnHomeNet() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        onWifi("[WPA2-PSK-CCMP][ESS]");
    }

    private void onWifi(String capabilities) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(wifi).setConnectionInfo(info);
        ScanResult scan = new ScanResult();
        scan.SSID = "HomeNet";
        scan.capabilities = capabilities;
        scan.level = -55;
        shadowOf(wifi).setScanResults(Arrays.asList(scan));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x1401A8C0;
        dhcp.netmask = 0x00FFFFFF;
        dhcp.gateway = 0x0101A8C0;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    private static Location fix(double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        return location;
    }

    private static View viewWithText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION | View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void configureButtonNeedsALocationProvider() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        viewWithText(main, "Configure Appliance").performClick();
        assertEquals(ConfigureAppliance.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        viewWithText(main, "Configure Appliance").performClick();
        assertEquals("Please turn on GPS", ShadowToast.getTextOfLatestToast());
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void asksForLocationThenFillsTheFormAndHandsOnToTheWriteScreen() throws Exception {
        app.getSharedPreferences("AppsSharedObject", 0).edit().putString("wifi_pass", "secret").apply();
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(12.5, 77.25, 1000));
        ActivityController<ConfigureAppliance> controller = Robolectric.buildActivity(ConfigureAppliance.class).setup();
        ConfigureAppliance configure = controller.get();
        assertEquals(123, shadowOf(configure).getLastRequestedPermission().requestCode);
        assertNull(configure.locationTask);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        configure.onRequestPermissionsResult(123, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        configure.locationTask.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("HomeNet", text(configure, R.id.wifi_ssid));
        assertEquals(2, ((Spinner) configure.findViewById(R.id.wifi_encryption)).getSelectedItemPosition());
        assertEquals("secret", text(configure, R.id.wifi_password));
        assertEquals("192.168.1.20", text(configure, R.id.wifi_ip));
        assertEquals("255.255.255.0", text(configure, R.id.wifi_net_mask));
        assertEquals("192.168.1.1", text(configure, R.id.wifi_gateway));

        viewWithText(configure, "Write to Appliance").performClick();
        Intent write = shadowOf(configure).getNextStartedActivity();
        assertEquals(WriteToAppliance.class.getName(), write.getComponent().getClassName());
        assertEquals("HomeNet,secret,wpa,dhcp", write.getStringExtra("com.cloudmpower.headlessnfc.WIFI_CREDENTIALS"));
        assertEquals("12.5,77.25", write.getStringExtra("com.cloudmpower.headlessnfc.USER_LOCATION"));
        assertEquals("false", write.getStringExtra("com.cloudmpower.headlessnfc.WRITE_RECORD0_ONLY"));
        assertEquals("-55  dBm", write.getStringExtra("WIFI_RSSI"));

        // what the user typed survives a pause and resume, and the location updates start again
        type(configure, R.id.wifi_ssid, "Office");
        controller.pause().resume();
        configure.locationTask.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Office", text(configure, R.id.wifi_ssid));

        // a newer fix reaches the form through the location updates
        locations.simulateLocation(fix(13.0, 77.5, 2000));
        shadowOf(Looper.getMainLooper()).idle();
        viewWithText(configure, "Write to Appliance").performClick();
        assertEquals("13.0,77.5", shadowOf(configure).getNextStartedActivity().getStringExtra("com.cloudmpower.headlessnfc.USER_LOCATION"));
    }

    @Test
    public void aDeniedLocationPermissionIsNotAskedForAgainOnResume() {
        ActivityController<ConfigureAppliance> controller = Robolectric.buildActivity(ConfigureAppliance.class).setup();
        ConfigureAppliance configure = controller.get();
        Object asked = shadowOf(configure).getLastRequestedPermission();
        configure.onRequestPermissionsResult(123, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        controller.pause().resume();
        assertSame(asked, shadowOf(configure).getLastRequestedPermission());
        assertEquals("Need location permission for location and wifiInfo", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationFetcherTakesItsContextThroughAPlainExecute() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(12.5, 77.25, 1000));
        LocationFetcher fetcher = new LocationFetcher(app, Robolectric.buildActivity(Activity.class).setup().get());
        fetcher.execute(app).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(77.25, fetcher.getLocation().getLongitude(), 0);
    }

    @Test
    public void enterpriseNetworksAreGuessedAsWpae() throws Exception {
        onWifi("[WPA2-EAP-CCMP][ESS]");
        assertEquals("3", new NetworkHelper(app).getWifiDetails().getString("Encryption_Pos"));
    }

    @Test
    public void fieldsShowAndHideWithTheirChoices() {
        ConfigureAppliance configure = Robolectric.buildActivity(ConfigureAppliance.class).setup().get();
        View passwordLayout = configure.findViewById(R.id.wifi_password_layout);
        View userLayout = configure.findViewById(R.id.userId);
        View ipLayout = configure.findViewById(R.id.ipLayout);
        Spinner encryption = (Spinner) configure.findViewById(R.id.wifi_encryption);

        encryption.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, passwordLayout.getVisibility());
        assertEquals(View.VISIBLE, userLayout.getVisibility());
        encryption.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, userLayout.getVisibility());
        encryption.setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, passwordLayout.getVisibility());

        assertEquals(View.GONE, ipLayout.getVisibility());
        configure.findViewById(R.id.wifi_static_mode).performClick();
        assertEquals(View.VISIBLE, ipLayout.getVisibility());
        configure.findViewById(R.id.wifi_dhcp_mode).performClick();
        assertEquals(View.GONE, ipLayout.getVisibility());

        EditText password = (EditText) configure.findViewById(R.id.wifi_password);
        configure.findViewById(R.id.show_password_check).performClick();
        assertNull(password.getTransformationMethod());
        configure.findViewById(R.id.show_password_check).performClick();
        assertNotNull((PasswordTransformationMethod) password.getTransformationMethod());
    }

    @Test
    public void validationStopsTheHandOffAtEachMissingField() {
        app.getSharedPreferences("AppsSharedObject", 0).edit().putString("enable_debug_mode", "true").apply();
        ConfigureAppliance configure = Robolectric.buildActivity(ConfigureAppliance.class).setup().get();
        Spinner encryption = (Spinner) configure.findViewById(R.id.wifi_encryption);
        View write = viewWithText(configure, "Write to Appliance");
        shadowOf(configure).getNextStartedActivity(); // the location permission request

        write.performClick();
        assertEquals("SSId cannot be empty", ((EditText) configure.findViewById(R.id.wifi_ssid)).getError().toString());
        type(configure, R.id.wifi_ssid, "Office");
        write.performClick();
        assertNull(shadowOf(configure).getNextStartedActivity());
        encryption.setSelection(1);
        write.performClick();
        assertEquals("password cannot be empty", ((EditText) configure.findViewById(R.id.wifi_password)).getError().toString());
        encryption.setSelection(3);
        type(configure, R.id.wifi_password, "pw");
        write.performClick();
        assertEquals("user cannot be empty", ((EditText) configure.findViewById(R.id.wifi_user)).getError().toString());
        type(configure, R.id.wifi_user, "bob");
        configure.findViewById(R.id.wifi_static_mode).performClick();
        write.performClick();
        assertEquals("Ip cannot be empty", ((EditText) configure.findViewById(R.id.wifi_ip)).getError().toString());
        type(configure, R.id.wifi_ip, "10.0.0.5");
        write.performClick();
        assertEquals("Net Mask Ip cannot be empty", ((EditText) configure.findViewById(R.id.wifi_net_mask)).getError().toString());
        type(configure, R.id.wifi_net_mask, "255.255.255.0");
        write.performClick();
        assertEquals("Gateway Ip cannot be empty", ((EditText) configure.findViewById(R.id.wifi_gateway)).getError().toString());
        assertNull(shadowOf(configure).getNextStartedActivity());

        type(configure, R.id.wifi_gateway, "10.0.0.1");
        write.performClick();
        Intent intent = shadowOf(configure).getNextStartedActivity();
        assertEquals("Office,bob,pw,wpae,static,10.0.0.5,255.255.255.0,10.0.0.1", intent.getStringExtra("com.cloudmpower.headlessnfc.WIFI_CREDENTIALS"));
        assertEquals("static_mode", intent.getStringExtra("selectedMode"));
        assertEquals("true", intent.getStringExtra("com.cloudmpower.headlessnfc.WRITE_RECORD0_ONLY"));
        assertEquals("-,-", intent.getStringExtra("com.cloudmpower.headlessnfc.USER_LOCATION"));
    }
}
