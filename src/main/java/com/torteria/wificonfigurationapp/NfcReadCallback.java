/*
 * Delivers an NFC read event: an action code, the text content and the tag.
 */
package com.torteria.wificonfigurationapp;

import android.nfc.Tag;

interface NfcReadCallback {
    void onNfcEvent(String nfcAction, String[] nfcContent, Tag tag);
}
