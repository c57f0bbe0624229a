package com.torteria.wificonfigurationapp;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public class ApplianceStatus extends AppCompatActivity implements NfcAdapter.ReaderCallback, NfcReadCallback {
    private NfcAdapter nfcAdapter;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appliance_status);
        setTitle("");
        ActionBar ab = getSupportActionBar();
        ab.setCustomView(getLayoutInflater().inflate(R.layout.custom_activity_title, null),
                new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        ((TextView) findViewById(R.id.myTitle)).setText(R.string.applianceStatusTitle);
        ab.setDisplayHomeAsUpEnabled(true);
        statusText = (TextView) findViewById(R.id.applianceStatusText);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            Toast.makeText(this, "Your Device doesn't support NFC.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        nfcAdapter.disableReaderMode(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        nfcAdapter.enableReaderMode(this, this, NfcAdapter.FLAG_READER_NFC_A |
                NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, null);
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        new NdefReaderTask(this, tag).execute(tag);
    }

    @Override
    public void onNfcEvent(String nfcAction, String[] nfcContent, Tag tag) {
        switch (nfcAction) {
            case "NFC_READ_COMPLETE":
                statusText.setText(TextUtils.join("\n", nfcContent));
                break;
            case "NFC_CONTENT_EMPTY":
                statusText.setText("The appliance's tag is empty.");
                break;
            default:
                statusText.setText("Unable to read the appliance's tag.");
        }
    }
}
