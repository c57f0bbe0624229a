package com.torteria.wificonfigurationapp;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.util.Log;

class NdefReaderTask extends AsyncTask<Tag, Void, String[]> {

    private NfcReadCallback listener;
    private Tag tag;
    private String action = "NFC_READ_FAILED";

    NdefReaderTask(NfcReadCallback listener, Tag tag) {
        this.listener = listener;
        this.tag = tag;
    }

    // inverse of NdefTextRecordBuilder: status byte (language code length), language code, then the text
    private String readText(NdefRecord record) {
        byte[] payload = record.getPayload();
        int languageSize = payload[0] & 0x3F;
        return new String(payload, languageSize + 1, payload.length - languageSize - 1);
    }

    @Override
    protected String[] doInBackground(Tag... params) {
        Ndef ndef = Ndef.get(tag);
        if (ndef == null) {
            return null;
        }
        try {
            ndef.connect();
            NdefMessage message = ndef.getNdefMessage();
            if (message == null) {
                action = "NFC_CONTENT_EMPTY";
                return new String[0];
            }
            NdefRecord[] records = message.getRecords();
            String[] texts = new String[records.length];
            for (int i = 0; i < records.length; i += 1) {
                texts[i] = readText(records[i]);
            }
            action = "NFC_READ_COMPLETE";
            return texts;
        } catch (Exception e) {
            Log.e("NFC read", e.toString());
            return null;
        } finally {
            try {
                ndef.close();
            } catch (Exception exception) {
                Log.e("Exception ", exception.toString());
            }
        }
    }

    @Override
    protected void onPostExecute(String[] texts) {
        listener.onNfcEvent(action, texts, tag);
    }
}
