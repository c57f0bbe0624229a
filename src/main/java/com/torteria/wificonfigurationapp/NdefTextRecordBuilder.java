/*
 * Wraps a string in an NFC Forum well-known Text record with language code en.
 */
package com.torteria.wificonfigurationapp;

import android.nfc.NdefRecord;

import java.io.UnsupportedEncodingException;

class NdefTextRecordBuilder {
    NdefRecord createTextRecord(String payload) throws UnsupportedEncodingException {
        byte[] content = payload.getBytes();
        String languageCode = "en";
        byte[] language = languageCode.getBytes("US-ASCII");
        int languageSize = language.length;
        int textLength = content.length;

        // status byte (language code length), language code, then the text
        int payLoadLength = languageSize + textLength + 1;
        byte[] data = new byte[payLoadLength];
        // The status byte is just the language length, 2, with the high bit clear, which marks
        // UTF-8 text. Example: abc gives 2 + 3 + 1 = 6 bytes: 2, e, n, a, b, c.
        data[0] = (byte) languageSize;
        System.arraycopy(language, 0, data, 1, languageSize);
        System.arraycopy(content, 0, data, languageSize+1, textLength);
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN,
                NdefRecord.RTD_TEXT,
                new byte[0],
                data);

    }
}
