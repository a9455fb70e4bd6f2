/*
 * Checks the two startup routes: with no site the config page loads. With a site, the work page
 * loads under the app's name behind a splash screen that hides shortly after the page finishes.
 */
package ma.codelistes.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

public class DemarrageTest extends Appli {

    @Test
    public void sansSiteLaPageDeConfigSOuvre() {
        lancer();
        // With no stored site, the test expects the activity to open the config page straight
        // away.
        assertEquals(MainActivity.PAGE_CONFIG, chargee());
    }

    @Test
    public void avecUnSiteLaPageDeTravailSOuvreSousLeNomDeLAppli() {
        reglages().putString("site", "https://caisse.exemple.ma//").putString("chemin", "vente")
                .putString("app_nom", "Ma Boutique").commit();
        lancer();
        assertEquals("https://caisse.exemple.ma/vente", chargee());
        assertTrue(activite.web.getSettings().getUserAgentString().endsWith(" CodelistesApp/1.5.3"));

        ViewGroup accueil = accueil(activite);
        // The splash shows `app_nom` in its second child; the first child is where the logo goes.
        assertEquals("Ma Boutique", ((TextView) accueil.getChildAt(1)).getText().toString());
        assertEquals(View.VISIBLE, accueil.getVisibility());
        // The shadow WebView loads nothing, so the page-finished callback is invoked by hand.
        Shadows.shadowOf(activite.web).getWebViewClient().onPageFinished(activite.web, chargee());
        // Hiding is delayed, so the main looper is advanced one second before checking.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, accueil.getVisibility());
    }
}
