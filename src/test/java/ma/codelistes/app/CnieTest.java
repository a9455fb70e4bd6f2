/*
 * Walks the card-reading flow through three stages in one test. `lireCnie` turns reader mode on,
 * and pausing the activity turns it off. A mock ISO-DEP tag whose shadow answers every command
 * with 6A 82 makes the read fail, and the page still gets an error object while reader mode ends.
 * With NFC hardware reported absent, the page gets the "unavailable" error at once.
 */
package ma.codelistes.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;

@Config(shadows = CnieTest.CarteRefusante.class)
public class CnieTest extends Appli {

    /** Une carte qui refuse l'applet ICAO : elle répond 6A 82 à toute commande. */
    @Implements(IsoDep.class)
    public static class CarteRefusante extends ShadowIsoDep {
        public CarteRefusante() { setTransceiveResponse(new byte[]{0x6A, (byte) 0x82}); }
    }

    @Test
    public void laLectureAttendLaCarteEtRendSonErreur() {
        // Declares the NFC feature so the platform hands out an adapter; without it `lire` would
        // stop at the "unavailable" error.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        lancer();
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activite);
        shadowOf(nfc).setEnabled(true);
        pont.lireCnie("AB1234567", "900101", "300101");
        assertTrue(shadowOf(nfc).isInReaderMode());
        // The test expects pausing the activity to leave reader mode.
        controleur.pause();
        assertFalse(shadowOf(nfc).isInReaderMode());

        controleur.resume();
        // The pause ended the earlier read, so a new one is started before the tag is dispatched.
        pont.lireCnie("AB1234567", "900101", "300101");
        // Advertises only ISO-DEP, so `IsoDep.get` succeeds and the failure comes from the card's
        // 6A82 replies; the dispatch calls the reader callback synchronously.
        shadowOf(nfc).dispatchTagDiscovered(Tag.createMockTag(new byte[]{1, 2, 3, 4},
                new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0L));
        assertTrue(js().startsWith("window.__codelistesCnie && window.__codelistesCnie({\"erreur\":"));
        assertTrue(js().contains("6A82"));
        assertFalse(shadowOf(nfc).isInReaderMode());

        // This flag is static, and the finally restores it so later tests keep their NFC adapter.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        try {
            // Replaces the last evaluated script with an empty one, so the check below cannot
            // match the earlier error.
            activite.web.evaluateJavascript("", null);
            pont.lireCnie("AB1234567", "900101", "300101");
            assertTrue(js().contains("{\"erreur\":\"NFC indisponible ou désactivé\"}"));
        } finally {
            ShadowNfcAdapter.setNfcHardwareExists(true);
        }
    }
}
