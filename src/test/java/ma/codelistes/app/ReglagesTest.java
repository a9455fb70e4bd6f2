/*
 * Covers the settings side of the app through the bridge: reading and saving preferences, and
 * checking that the bundled pages call only real bridge members. It also covers the PIN gate
 * before settings, routing of load errors to the error page, and the link policy with the back
 * button in normal and forced-kiosk modes. Finally it checks kiosk and screen-on window flags and
 * branding pushed by the site: a colour applied to the status bar and a logo downloaded from a
 * local HTTP server, then deleted.
 */
package ma.codelistes.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class ReglagesTest extends Appli {

    @Test
    public void laPageDeConfigAfficheLaVersionEtEnregistreLesReglages() throws Exception {
        reglages().putString("chemin", "vente").commit();
        lancer();
        assertEquals("1.5.3", pont.version());
        assertEquals(9, pont.versionCode());
        // A value committed before launch is visible to the page through `lireReglages`.
        assertEquals("vente", new JSONObject(pont.lireReglages()).getString("chemin"));

        // `kiosque` and `ecran_allume` go in as JSON booleans so they are stored as booleans; the
        // empty `pin` is stored as an empty string.
        pont.enregistrer("{\"site\":\"https://caisse.exemple.ma\",\"chemin\":\"caisse\",\"pin\":\"\","
                + "\"kiosque\":false,\"ecran_allume\":true}");
        // Reloading the home route picks up the new site and path just saved.
        pont.accueil();
        assertEquals("https://caisse.exemple.ma/caisse", chargee());
        assertTrue(activite.prefs.getBoolean("ecran_allume", false));
    }

    @Test
    public void lesPagesDeLAppliNAppellentQueLesMembresDuPont() throws Exception {
        lancer();
        for (String page : new String[]{"config.html", "erreur.html"}) {
            // Catches calls written as `CodelistesApp.name(` or `app.name(` in the bundled pages;
            // each name must be a public `Pont` method with `@JavascriptInterface`, so renaming a
            // bridge method without its pages fails here.
            Matcher m = Pattern.compile("(?:CodelistesApp|app)\\.(\\w+)\\(")
                    .matcher(new String(activite.getAssets().open(page).readAllBytes(), StandardCharsets.UTF_8));
            while (m.find()) {
                String nom = m.group(1);
                assertTrue(page + " : " + nom, Arrays.stream(Pont.class.getMethods()).anyMatch(
                        f -> f.getName().equals(nom) && f.isAnnotationPresent(JavascriptInterface.class)));
            }
        }
    }

    /**
     * Opens settings, types the PIN into the dialog's text field, confirms, then idles the looper
     * so the result is applied.
     */
    private void essayerPin(String pin) {
        pont.reglages();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(pin);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void lesReglagesSontDerriereLeCodePin() {
        reglages().putString("site", "https://caisse.exemple.ma").commit();
        lancer();
        // With no PIN stored, settings open directly.
        pont.reglages();
        assertEquals(MainActivity.PAGE_CONFIG, chargee());

        activite.prefs.edit().putString("pin", "1234").commit();
        activite.ouvrirAccueil();
        // A wrong PIN shows a toast and keeps the work page, which ends in "/caisse" because no
        // `chemin` was stored.
        essayerPin("9999");
        assertEquals("Code PIN incorrect", ShadowToast.getTextOfLatestToast());
        assertEquals("https://caisse.exemple.ma/caisse", chargee());
        essayerPin("1234");
        assertEquals(MainActivity.PAGE_CONFIG, chargee());

        // Only `pin_global` is set here, and the test expects "4321" to be accepted against it.
        activite.prefs.edit().remove("pin")
                .putString("pin_global", "9fab9f02872469e90f38335ce75932082f1d1330451b284950ea9198c6b02e1b").commit();
        activite.ouvrirAccueil();
        essayerPin("4321");
        assertEquals(MainActivity.PAGE_CONFIG, chargee());
    }

    @Test
    public void uneErreurDeChargementOuvreLaPageDErreur() {
        lancer();
        WebViewClient client = shadowOf(activite.web).getWebViewClient();
        // A host-lookup failure on the main frame is expected to load the error page with the
        // description URL-encoded: "net::ERR_NAME_NOT_RESOLVED" becomes
        // "net%3A%3AERR_NAME_NOT_RESOLVED".
        client.onReceivedError(activite.web, requete("https://caisse.exemple.ma/caisse"), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertEquals(MainActivity.PAGE_ERREUR + "?msg=net%3A%3AERR_NAME_NOT_RESOLVED", chargee());
    }

    @Test
    public void lesLiensRestentSurLeSiteEtRetourRameneAuTravail() {
        reglages().putString("site", "https://caisse.exemple.ma").commit();
        lancer();
        WebViewClient client = shadowOf(activite.web).getWebViewClient();
        // The host is compared without regard to case, so the upper-case host stays in the WebView
        // (false means not overridden).
        assertFalse(client.shouldOverrideUrlLoading(activite.web, requete("https://CAISSE.exemple.ma/tickets")));
        // A foreign host is taken away from the WebView and handed to an `ACTION_VIEW` activity,
        // as the next two assertions check.
        assertTrue(client.shouldOverrideUrlLoading(activite.web, requete("https://autre.exemple.com/")));
        Intent vue = shadowOf(activite).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, vue.getAction());
        assertEquals(Uri.parse("https://autre.exemple.com/"), vue.getData());
        // Non-web schemes such as `tel:` are overridden as well.
        assertTrue(client.shouldOverrideUrlLoading(activite.web, requete("tel:0522000000")));

        // With `kiosque_force`, foreign links are still blocked but nothing is launched, so the
        // user cannot leave the app.
        activite.prefs.edit().putBoolean("kiosque_force", true).commit();
        assertTrue(client.shouldOverrideUrlLoading(activite.web, requete("https://autre.exemple.com/")));
        assertNull(shadowOf(activite).getNextStartedActivity());

        activite.web.loadUrl(MainActivity.PAGE_CONFIG);
        // Back from the config page returns to the work page, not to browser history.
        activite.onBackPressed();
        assertEquals("https://caisse.exemple.ma/caisse", chargee());
        // On the work page, back does nothing while `kiosque_force` is set and finishes the
        // activity once it is removed.
        activite.onBackPressed();
        assertFalse(activite.isFinishing());
        activite.prefs.edit().remove("kiosque_force").commit();
        activite.onBackPressed();
        assertTrue(activite.isFinishing());
    }

    @Test
    public void leKiosqueEtLEcranAllumeSuiventLesReglages() throws Exception {
        lancer();
        int drapeaux = activite.getWindow().getAttributes().flags;
        // The screen-on flag is expected by default, before any setting is saved.
        assertTrue((drapeaux & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // One save turns kiosk on, which locks the task and goes fullscreen, and turns screen-on
        // off, which clears the window flag.
        pont.enregistrer("{\"kiosque\":true,\"ecran_allume\":false}");
        assertTrue(shadowOf(activite).isLockTask());
        assertTrue((activite.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertEquals(0, activite.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        pont.enregistrer("{\"kiosque\":false}");
        assertFalse(shadowOf(activite).isLockTask());
        assertEquals(0, activite.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Test
    public void leSiteImposeCouleursEtLogo() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // Port 0 lets the system choose a free port, which is read back to build the logo URL.
        HttpServer serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serveur.createContext("/logo.png", e -> { e.sendResponseHeaders(200, png.length); e.getResponseBody().write(png); e.close(); });
        serveur.start();
        try {
            lancer();
            pont.enregistrer("{\"app_fond\":\"#FFFFFF\",\"app_logo\":\"http://127.0.0.1:"
                    + serveur.getAddress().getPort() + "/logo.png\"}");
            // `app_fond` "#FFFFFF" is expected to turn the status bar white immediately.
            assertEquals(Color.WHITE, activite.getWindow().getStatusBarColor());
            File logo = new File(activite.getFilesDir(), "logo-app");
            // The download runs off the main thread, so the test waits until the file holds every
            // served byte.
            attendre(() -> logo.length() == png.length);
            assertArrayEquals(png, Files.readAllBytes(logo.toPath()));
            // A freshly built activity shows an `ImageView` as the splash's first child once a
            // logo file exists.
            assertTrue(accueil(Robolectric.buildActivity(MainActivity.class).setup().get()).getChildAt(0) instanceof ImageView);

            // An empty `app_logo` is expected to delete the stored file, again asynchronously.
            pont.enregistrer("{\"app_logo\":\"\"}");
            attendre(() -> !logo.exists());
            assertFalse(logo.exists());
        } finally {
            serveur.stop(0);
        }
    }
}
