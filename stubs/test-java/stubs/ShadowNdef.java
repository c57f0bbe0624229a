// Stand-in for an NFC tag (a device): a Robolectric shadow of android.nfc.tech.Ndef, registered for every
// run in src/test/resources/robolectric.properties. Each tag keeps its NDEF message in memory, in its own
// NDEF extras: it starts with the message that the tag was discovered with, getNdefMessage returns the
// current one and writeNdefMessage replaces it. Capacity and writability come from the tag itself.
package stubs;

import android.nfc.NdefMessage;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

@Implements(Ndef.class)
public class ShadowNdef extends ShadowBasicTagTechnology {
    @RealObject
    private Ndef ndef;

    private Bundle tagExtras() {
        return ndef.getTag().getTechExtras(TagTechnology.NDEF);
    }

    @Implementation
    protected NdefMessage getNdefMessage() {
        return tagExtras().getParcelable(Ndef.EXTRA_NDEF_MSG);
    }

    @Implementation
    protected void writeNdefMessage(NdefMessage message) throws IOException {
        if (!ndef.isWritable() || message.getByteArrayLength() > ndef.getMaxSize()) {
            throw new IOException("the tag refused the message");
        }
        tagExtras().putParcelable(Ndef.EXTRA_NDEF_MSG, message);
    }
}
