/*
 * Exposes native services to the web page as the JavaScript object "CodelistesApp". Every member
 * the page may call carries `@JavascriptInterface`. The WebView calls these members off the UI
 * thread, so anything touching views or the activity is posted with `runOnUiThread`, and printing
 * runs on its own thread. Quick reads such as the version, settings and printer list return
 * strings directly. Position, scan, print and card reads return nothing; `MainActivity` later
 * reports them to the page by id.
 */
package ma.codelistes.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Pont JavaScript « CodelistesApp » : les services natifs offerts à la page. */
public class Pont {

    /** Port série Bluetooth (SPP) des imprimantes de tickets. */
    static final UUID SERIE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Owns the preferences, the WebView and the services that each bridge method hands off to.
     */
    private final MainActivity activite;

    Pont(MainActivity activite) { this.activite = activite; }

    @JavascriptInterface public String version() { return MainActivity.VERSION; }

    @JavascriptInterface public int versionCode() { return MainActivity.VERSION_CODE; }

    @JavascriptInterface public void reglages() { activite.runOnUiThread(activite::ouvrirReglages); }

    @JavascriptInterface public void accueil() { activite.runOnUiThread(activite::ouvrirAccueil); }

    /**
     * Booleans stay booleans and everything else comes out as the string it was stored as, because
     * `enregistrer` writes only those two kinds.
     */
    @JavascriptInterface public String lireReglages() { return new JSONObject(activite.prefs.getAll()).toString(); }

    /** Enregistre les réglages reçus (page de config ou site) et les applique. */
    @JavascriptInterface
    public void enregistrer(String json) throws JSONException {
        // Malformed JSON throws `JSONException` back to the calling script before any preference
        // is written.
        JSONObject o = new JSONObject(json);
        SharedPreferences.Editor e = activite.prefs.edit();
        for (Iterator<String> i = o.keys(); i.hasNext(); ) {
            String cle = i.next();
            Object v = o.get(cle);
            // Any non-boolean value is stored as text: 5 becomes "5", a nested object becomes its
            // JSON text, and JSON null becomes "null".
            if (v instanceof Boolean) e.putBoolean(cle, (Boolean) v);
            else e.putString(cle, String.valueOf(v));
        }
        // `commit` writes synchronously, so the options applied just below and any immediate
        // `lireReglages` see the new values.
        e.commit();
        activite.runOnUiThread(() -> { activite.appliquerOptions(); activite.appliquerCouleurs(); });
        // Only runs when the key is present; an empty value is passed on too, and the tests expect
        // it to delete the stored logo.
        if (o.has("app_logo")) activite.telechargerLogo(o.getString("app_logo"));
    }

    @JavascriptInterface public void position(String id) { activite.runOnUiThread(() -> activite.position(id)); }

    @JavascriptInterface public void scanner(String id) { activite.runOnUiThread(() -> activite.scanner(id)); }

    private BluetoothAdapter adaptateur() {
        return ((BluetoothManager) activite.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Imprimantes appairées : [{"nom": …, "adresse": …}]. */
    @JavascriptInterface
    public String imprimantes() throws JSONException {
        // Without Bluetooth permission the page gets "[]" rather than an error.
        JSONArray liste = new JSONArray();
        if (!activite.bluetoothAutorise()) return liste.toString();
        for (BluetoothDevice d : adaptateur().getBondedDevices()) {
            liste.put(new JSONObject().put("nom", d.getName()).put("adresse", d.getAddress()));
        }
        return liste.toString();
    }

    /** Envoie un ticket (octets ESC/POS en base64) à l'imprimante Bluetooth. */
    @JavascriptInterface
    public void imprimer(String id, String adresse, String donnees) {
        // Connecting and writing block, so they run on a fresh thread; the page matches the reply
        // to its request through `id`.
        new Thread(() -> {
            if (!activite.bluetoothAutorise()) {
                activite.resultatImpression(id, false, "Bluetooth non autorisé");
                return;
            }
            try {
                // Bad base64 or a malformed address throws `IllegalArgumentException`, which the
                // catch below reports like any other failure.
                byte[] octets = Base64.decode(donnees, Base64.DEFAULT);
                BluetoothDevice imprimante = adaptateur().getRemoteDevice(adresse);
                // Try-with-resources closes the socket after the flush, and success is reported
                // only once the socket is closed.
                try (BluetoothSocket s = imprimante.createRfcommSocketToServiceRecord(SERIE)) {
                    s.connect();
                    s.getOutputStream().write(octets);
                    s.getOutputStream().flush();
                }
                activite.resultatImpression(id, true, null);
            } catch (Exception e) {
                // A connection refused with "hors ligne" reaches the page as "Impression
                // impossible : hors ligne".
                activite.resultatImpression(id, false, "Impression impossible : " + e.getMessage());
            }
        }).start();
    }

    @JavascriptInterface
    public void lireCnie(String numero, String naissance, String expiration) {
        // The reader is started on the UI thread because reader mode is bound to the activity; the
        // card data comes back to the page through `MainActivity`, not as a return value.
        activite.runOnUiThread(() -> activite.cnie().lire(numero, naissance, expiration));
    }

    @JavascriptInterface public void arreterCnie() { activite.runOnUiThread(() -> activite.cnie().arreter()); }
}
