/*
 * Writes a fixed array of NDEF records to an NFC tag on a background thread and hands a status
 * string to a callback on the UI thread. doInBackground delegates to writeTag, which connects,
 * checks that the tag is writable and large enough, then writes. onPostExecute passes the result
 * through reportResult to the listener.
 */
package com.torteria.wificonfigurationapp;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

class NdefWriteTask extends AsyncTask<Tag, Void, String> {

    private NfcWriteCallback listener;
    private Tag tag;
    NdefRecord[] records;

    NdefWriteTask(NfcWriteCallback listener, Tag tag, NdefRecord[] records) {
        this.listener = listener;
        this.tag = tag;
        this.records = records;
    }

    private int getMessageSize(NdefMessage msg) {
        byte[] rawMessage = msg.toByteArray();
        return rawMessage.length;
    }

    @Override
    protected String doInBackground(Tag... params) {
        return this.writeTag(params);
    }

    /**
     * Ignores params and uses the tag given to the constructor. Returns null when the tag has no
     * NDEF support, NFC_WRITE_DENIED for read-only tags, and NFC_WRITE_FAILED for any exception
     * outside the inner try, such as a failing connect.
     */
    protected String writeTag(Tag... params) {
        try {
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {

                // Preset so that the early capacity return reports lack of space; the finally
                // block still closes the connection on that path.
                String result = "INSUFFICIENT_SPACE_TO_WRITE_DATA";

                ndef.connect();


                if (!ndef.isWritable()) {
                    return "NFC_WRITE_DENIED";
                }

                try {
                    Log.d("NFC"," --------- Writing ..............");
                    NdefMessage message = new NdefMessage(records);

                    //The tag's capacity must be at least the message size
                    if (ndef.getMaxSize() < getMessageSize(message)) {
                        // For example, a 120-byte serialized message on a tag whose getMaxSize is
                        // 96 returns here without writing.
                        return result;

                    }

                    ndef.writeNdefMessage(message);
                    result = "NFC_WRITE_COMPLETE";
                } catch (TagLostException e) {
                    result = "NFC_WRITE_FAILED";
                } catch (IOException e) {
                    result = "NFC_WRITE_FAILED";
                } catch (FormatException e) {
                    result = "NFC_WRITE_FAILED";
                } finally {
                    try {
                        ndef.close();
                    } catch (Exception exception) {
                        Log.e("Exception ", exception.toString());
                    }
                }
                return result;

            }
            return null;

        } catch (Exception e) {
            return "NFC_WRITE_FAILED";
        }

    }

    @Override
    protected void onPostExecute(String status) {
        reportResult(status);
    }

    /**
     * Runs on the UI thread via onPostExecute; a null status is passed to the listener unchanged.
     */
    protected void reportResult(String status){
        listener.onWriteResult(status);
    }
}
