/*
 * Home screen: opens a navigation drawer from the end side, with About and Settings entries, and
 * has buttons for ApplianceStatus and ConfigureAppliance. Configuration opens only when the GPS or
 * network location provider is on; otherwise the user is sent to location settings. NFC reader
 * mode is held while the screen is in the foreground, with an empty tag callback. Crashlytics is
 * set up when BuildFlags.DEBUG_MODE is true.
 */
package com.torteria.wificonfigurationapp;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class MainActivity extends AppCompatActivity implements NfcAdapter.ReaderCallback, NavigationView.OnNavigationItemSelectedListener
 {

    private NfcAdapter nfcAdapter;
     /**
      * New intents are ignored.
      */
     @Override
     protected void onNewIntent(Intent intent) {
     }

    @Override
       public void onTagDiscovered(Tag tag) {
    }


    /**
     * Only the about and settings ids start an activity, but the drawer is closed for every item.
     * Returning true marks the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.about) {
            Intent i = new Intent(this, About.class);
            startActivity(i);
        } else if (id == R.id.settings) {
            Intent i = new Intent(this, Settings.class);
            startActivity(i);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.END);
        return true;
    }

        /**
         * Button handler that opens the appliance status screen.
         */
        public void applianceStatusActivity(View view){
          Intent  applianceStatusIntent = new Intent(this,ApplianceStatus.class);
          startActivity(applianceStatusIntent);
        }
        /**
         * Either enabled provider opens ConfigureAppliance. With both off, a toast is shown and
         * the system location settings screen opens instead.
         */
        public void configureAppliance(View view){
            {
                // Checking availability of GPS
                LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );

                boolean isGPSProviderEnabled = manager.isProviderEnabled( LocationManager.GPS_PROVIDER );
                boolean isNwProviderEnabled = manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );

                if ( isGPSProviderEnabled )
                    startActivity(new Intent(this,ConfigureAppliance.class));
                else if ( isNwProviderEnabled )
                    startActivity(new Intent(this,ConfigureAppliance.class));
                else
                {
                    Toast.makeText(getApplicationContext(), "Please turn on GPS", Toast.LENGTH_LONG).show();
                    // Launching the GPS
                    Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(callGPSSettingIntent);
                }
            }

        }

    /**
     * An open end-side drawer is closed first, and only then does back leave the screen.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.END)) {
            drawer.closeDrawer(Gravity.END);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // Crash reporting is set up only when the build flag is on.
        if (BuildFlags.DEBUG_MODE)
            Fabric.with(this, new Crashlytics());


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The drawer icon is turned off, so the drawer is opened from the action_menu item in
        // onOptionsItemSelected.
        toggle.setDrawerIndicatorEnabled(false);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        setTitle("");

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Devices without NFC get a toast and the screen is closed.
        if (nfcAdapter == null) {
            Toast.makeText(this, "Your Device doesn't support NFC.", Toast.LENGTH_LONG).show();
            finish();
        } else {
            if (!nfcAdapter.isEnabled()) {
                Log.e("NFC", "  Not enabled");
            } else {
                Log.e("NFC", "  enabled");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }



    /**
     * action_menu toggles the end-side drawer. Every item, including that one, is then passed to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if(item.getItemId()==R.id.action_menu){

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(Gravity.END)) {
                drawer.closeDrawer(Gravity.END);
            } else {
                drawer.openDrawer(Gravity.END);
            }


        }


                return super.onOptionsItemSelected(item);
            }

    /**
     * Pairs with enableReaderMode in onResume, so reader mode is on only while in the foreground.
     */
    @Override
       protected void onPause() {
        Log.d("pause","executed");
        super.onPause();
        nfcAdapter.disableReaderMode(this);

    }

    /**
     * NFC-A tags are read without system sounds and delivered to the empty onTagDiscovered.
     */
    @Override
       protected void onResume() {
        Log.d("resume","executed");
        super.onResume();


        nfcAdapter.enableReaderMode(this, this, NfcAdapter.FLAG_READER_NFC_A |
                NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, null);

    }
    }
