package com.torteria.wificonfigurationapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.Toast;

public class Settings extends AppCompatActivity implements NfcAdapter.ReaderCallback {
    private NfcAdapter nfcAdapter;

    public void loadPreferences() {
        SharedPreferences sharedPreferences = getSharedPreferences("AppsSharedObject", Context.MODE_PRIVATE);
        String enable_debug = sharedPreferences.getString("enable_debug_mode", "false");
        Boolean enable_sound = sharedPreferences.getBoolean("enable_sound", false);
        Boolean enable_vibrate = sharedPreferences.getBoolean("enable_vibrate", false);
        Boolean use_net = sharedPreferences.getBoolean("use_torteria_net", true);
        String selectedUrl = sharedPreferences.getString("selectedUrl", "https://www.server-tech.example/");
        Switch switch_debug = (Switch) findViewById(R.id.enable_debug_mode);
        Switch switch_sound = (Switch) findViewById(R.id.sound_switch);
        Switch switch_vibrate = (Switch) findViewById(R.id.vibrate_switch);
        RadioGroup domain = (RadioGroup) findViewById(R.id.domain_select);

        // set switches according to last states, if there's any.
        if (enable_debug.equals("true")) {
            switch_debug.setChecked(true);
        }
        switch_sound.setChecked(enable_sound);
        switch_vibrate.setChecked(enable_vibrate);

        switch (selectedUrl) {
            case "https://www.server-net.example/":
                domain.check(R.id.radioNET);
                break;

            case "https://www.server-xyz.example/":
                domain.check(R.id.radioXYZ);
                break;

            case "https://www.server-io.example/":
                domain.check(R.id.radioIO);
                break;

            case "https://www.server-tech.example/":
                domain.check(R.id.radioTech);
                break;


        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Initialize NFC
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            // Stop here, we definitely need NFC
            Toast.makeText(this, "Your Device doesn't support NFC.", Toast.LENGTH_LONG).show();
            finish();
            return;

        }

        if (!nfcAdapter.isEnabled()) {
            Log.e("NFC", "  Not enabled");
        } else {
            Log.e("NFC", "  enabled");
        }

        final Switch switch_debug = (Switch) findViewById(R.id.enable_debug_mode);
        final Switch switch_sound = (Switch) findViewById(R.id.sound_switch);
        final Switch switch_vibrate = (Switch) findViewById(R.id.vibrate_switch);
        final RadioGroup domain = (RadioGroup) findViewById(R.id.domain_select);

        loadPreferences();
        switch_debug.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences wifiPref = getSharedPreferences("AppsSharedObject",
                        Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = wifiPref.edit();
                if (isChecked) {
                    editor.putString("enable_debug_mode", "true");
                    editor.apply();
                } else {
                    editor.putString("enable_debug_mode", "false");
                    editor.apply();
                }
            }
        });

        switch_sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences wifiPref = getSharedPreferences("AppsSharedObject",
                        Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = wifiPref.edit();
                if (isChecked) {
                    editor.putBoolean("enable_sound", true);
                    editor.apply();
                } else {
                    editor.putBoolean("enable_sound", false);
                    editor.apply();
                }
            }
        });

        switch_vibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences wifiPref = getSharedPreferences("AppsSharedObject",
                        Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = wifiPref.edit();
                if (isChecked) {
                    editor.putBoolean("enable_vibrate", true);
                    editor.apply();
                } else {
                    editor.putBoolean("enable_vibrate", false);
                    editor.apply();
                }
            }
        });

        domain.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                SharedPreferences wifiPref = getSharedPreferences("AppsSharedObject",
                        Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = wifiPref.edit();
                switch (checkedId) {
                    case R.id.radioNET:
                        editor.putBoolean("use_torteria_net", true);
                        editor.putString("selectedUrl", "https://www.server-net.example/");
                        editor.apply();
                        Log.d("radio domain", ".net");
                        break;
                    case R.id.radioIO:
                        editor.putBoolean("use_torteria_net", false);
                        editor.putString("selectedUrl", "https://www.server-io.example/");
                        editor.apply();
                        Log.d("radio domain", ".in");
                        break;
                    case R.id.radioXYZ:
                        editor.putBoolean("use_torteria_net", false);
                        editor.putString("selectedUrl", "https://www.server-xyz.example/");
                        editor.apply();
                        Log.d("radio domain", ".in");
                        break;
                    case R.id.radioTech:
                        editor.putBoolean("use_torteria_net", false);
                        editor.putString("selectedUrl", "https://www.server-tech.example/");
                        editor.apply();
                        Log.d("radio domain", ".in");
                        break;
                }
            }
        });

    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("onNewIntent", "On New Intent");
    }

    @Override
    protected void onPause() {
        Log.d("pause", "executed");
        super.onPause();
        nfcAdapter.disableReaderMode(this);

    }

    @Override
    protected void onResume() {
        Log.d("resume", "executed");
        super.onResume();
        nfcAdapter.enableReaderMode(this, this, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, null);
    }

    @Override
    public void onTagDiscovered(Tag tag) {

    }
}
