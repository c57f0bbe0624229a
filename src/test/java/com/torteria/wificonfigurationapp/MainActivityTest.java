package com.torteria.wificonfigurationapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.widget.RadioGroup;
import android.widget.Switch;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void giveThePhoneNfc() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    // Starts the app as the launcher does: the activity named by the manifest's launcher intent.
    @Test
    @SuppressWarnings("unchecked")
    public void startsFromTheLauncherIntent() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        MainActivity main = (MainActivity) controller.get();

        assertTrue(main.getSupportActionBar() != null && main.findViewById(R.id.nav_view) != null);
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(main));
        assertTrue(nfc.isInReaderMode());
        controller.pause();
        assertFalse(nfc.isInReaderMode());
    }

    @Test
    public void closesWithoutNfcHardware() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals("Your Device doesn't support NFC.", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    // lets the drawer's slide run to its end, as the phone's frames would
    private static void settle(DrawerLayout drawer) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void menuTogglesTheDrawerAndItsItemsOpenAboutAndSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);

        shadowOf(main).clickMenuItem(R.id.action_menu);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.END));
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.END));
        assertFalse(main.isFinishing());

        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.about, 0);
        assertEquals(About.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        nav.getMenu().performIdentifierAction(R.id.settings, 0);
        assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsWithUpArrow() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertTrue((about.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    @Test
    public void settingsShowAndSaveThePreferences() {
        SharedPreferences prefs = app.getSharedPreferences("AppsSharedObject", 0);
        prefs.edit().putString("enable_debug_mode", "true").putBoolean("enable_sound", true)
                .putString("selectedUrl", "https://www.server-io.example/").apply();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        Switch debug = (Switch) settings.findViewById(R.id.enable_debug_mode);
        Switch vibrate = (Switch) settings.findViewById(R.id.vibrate_switch);
        RadioGroup domain = (RadioGroup) settings.findViewById(R.id.domain_select);
        assertTrue(debug.isChecked() && ((Switch) settings.findViewById(R.id.sound_switch)).isChecked());
        assertFalse(vibrate.isChecked());
        assertEquals(R.id.radioIO, domain.getCheckedRadioButtonId());

        debug.setChecked(false);
        vibrate.setChecked(true);
        domain.check(R.id.radioNET);
        assertEquals("false", prefs.getString("enable_debug_mode", null));
        assertTrue(prefs.getBoolean("enable_vibrate", false));
        assertEquals("https://www.server-net.example/", prefs.getString("selectedUrl", null));
        assertTrue(prefs.getBoolean("use_torteria_net", false));
    }
}
