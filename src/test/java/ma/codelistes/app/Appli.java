/*
 * Shared base for the Robolectric tests. `lancer` builds and resumes `MainActivity` and fetches
 * the exact bridge object the WebView registered as "CodelistesApp", so tests call it the way the
 * page would. Preferences meant to shape startup must be committed through `reglages()` before
 * `lancer`. `chargee` and `js` read the last URL loaded and the last script evaluated by the
 * shadow WebView. `attendre` covers results produced on worker threads.
 */
package ma.codelistes.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Base des tests : l'appli lancée par Robolectric et son pont tel que la page le voit. */
@RunWith(RobolectricTestRunner.class)
public abstract class Appli {
    ActivityController<MainActivity> controleur;
    MainActivity activite;
    Pont pont;

    /**
     * Opens the same preference file as `MainActivity`; callers must `commit` for the activity to
     * see the values.
     */
    SharedPreferences.Editor reglages() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE).edit();
    }

    MainActivity lancer() {
        // `setup` runs create, start and resume, so the first page load has already happened on
        // return.
        controleur = Robolectric.buildActivity(MainActivity.class).setup();
        activite = controleur.get();
        // Returns the instance the activity registered, not a copy, so calls act on the live
        // activity.
        pont = (Pont) shadowOf(activite.web).getJavascriptInterface("CodelistesApp");
        return activite;
    }

    /** L'écran de démarrage, posé par-dessus la WebView. */
    static ViewGroup accueil(MainActivity a) { return (ViewGroup) ((ViewGroup) a.web.getParent()).getChildAt(1); }

    String chargee() { return shadowOf(activite.web).getLastLoadedUrl(); }

    /**
     * `String.valueOf` turns a missing script into "null", so `startsWith` and `contains` checks
     * never hit a null.
     */
    String js() { return String.valueOf(shadowOf(activite.web).getLastEvaluatedJavascript()); }

    static void permettre(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Attend un travail fait sur un autre fil, en faisant tourner le fil principal. */
    static void attendre(BooleanSupplier fait) throws InterruptedException {
        // Polls at most 250 times 20 ms, about 5 s, and returns quietly on timeout, which leaves
        // the verdict to the caller's assertion; idling the main looper runs the work that worker
        // threads post back with `runOnUiThread`.
        for (int i = 0; i < 250 && !fait.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * A top-frame GET made by a user gesture and not a redirect; only the URL varies between
     * tests.
     */
    static WebResourceRequest requete(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
