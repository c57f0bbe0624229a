/*
 * Delivers the outcome of an NFC write as an action code such as NFC_WRITE_COMPLETE.
 */
package com.torteria.wificonfigurationapp;

interface NfcWriteCallback {
    void onWriteResult(String writeAction);
}
