/*
 * Reads a chip identity card over NFC and hands the result to `retour` as JSON. `lire` checks the
 * adapter, builds the BAC key from the three MRZ fields and turns on reader mode with this object
 * as the callback. `onTagDiscovered` then uses that stored key to open the chip, run BAC and read
 * DG1. It reports either the identity fields or a single `erreur` entry. Reader mode is turned off
 * after every tag, whether the read worked or not, so each `lire` call serves exactly one card.
 */
package ma.codelistes.app

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import net.sf.scuba.smartcards.CardService
import org.jmrtd.BACKey
import org.jmrtd.PassportService
import org.jmrtd.lds.icao.DG1File
import org.json.JSONObject

/** Lecture de la CNIE (puce ICAO 9303) par NFC : BAC avec la MRZ, puis DG1. */
class CnieReader(private val activite: Activity, private val retour: (JSONObject) -> Unit) : NfcAdapter.ReaderCallback {

    /**
     * Set by `lire` and read by `onTagDiscovered`, so `lire` must run before a tag arrives; each
     * call replaces the previous key.
     */
    private var cle: BACKey? = null

    /** Numéro du document, dates de naissance et d'expiration (yyMMdd) de la MRZ. */
    fun lire(numero: String, naissance: String, expiration: String) {
        // `getDefaultAdapter` gives null on a device without NFC hardware, which lands in the same
        // error as a disabled adapter.
        val nfc = NfcAdapter.getDefaultAdapter(activite)
        if (nfc == null || !nfc.isEnabled) {
            retour(JSONObject().put("erreur", "NFC indisponible ou désactivé"))
            return
        }
        // Both dates are six-digit `yyMMdd` strings, e.g. "900101" and "300101", exactly as
        // printed in the MRZ.
        cle = BACKey(numero, naissance, expiration)
        // Types A and B are both listed so either card family triggers the callback, and skipping
        // the NDEF check lets the callback get the tag without the platform probing it first.
        nfc.enableReaderMode(activite, this,
            NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null)
    }

    fun arreter() {
        NfcAdapter.getDefaultAdapter(activite)?.disableReaderMode(activite)
    }

    override fun onTagDiscovered(tag: Tag) {
        var service: PassportService? = null
        try {
            // A tag without ISO-DEP support gives null; throwing sends it through the catch, so
            // the page still gets an `erreur`.
            val isoDep = IsoDep.get(tag) ?: throw IllegalArgumentException("Carte non reconnue")
            // 10 000 ms per exchange leaves room for the several round trips that BAC and the DG1
            // read need.
            isoDep.timeout = 10000
            service = PassportService(CardService.getInstance(isoDep), PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
                PassportService.DEFAULT_MAX_BLOCKSIZE, false, false)
            service.open()
            // A card that rejects this selection fails here, and its status word ends up in the
            // error message; the test card answering 6A82 shows this path.
            service.sendSelectApplet(false)
            // Secure messaging starts here, so every later read goes through it; MRZ fields that
            // do not match the card make this step throw.
            service.doBAC(cle)
            val mrz = DG1File(service.getInputStream(PassportService.EF_DG1)).mrzInfo
            retour(JSONObject()
                .put("numero", mrz.documentNumber)
                .put("nom", mrz.primaryIdentifier.replace('<', ' ').trim())
                .put("prenom", mrz.secondaryIdentifierComponents.joinToString(" "))
                .put("naissance", mrz.dateOfBirth)
                .put("expiration", mrz.dateOfExpiry)
                .put("sexe", mrz.gender.toString())
                .put("nationalite", mrz.nationality))
        } catch (e: Exception) {
            // Some exceptions carry no message, so the exception's own text is used instead of the
            // word "null".
            retour(JSONObject().put("erreur", "Lecture de la carte impossible : " + (e.message ?: e.toString())))
        } finally {
            // Runs on both paths: the service is closed before reader mode is dropped, which is
            // why the test finds reader mode off after a failed read.
            service?.close()
            arreter()
        }
    }
}
