/*
 * Hosts a full-screen WebView that loads the configured site, or a local settings page when no
 * site is stored, and connects that page to device features: camera, photo capture, barcode
 * scanning, location, Bluetooth permission, a CnieReader and print results. Settings sit in a
 * private SharedPreferences store that many methods read. The page calls in through a JavaScript
 * interface, and answers go back by evaluating guarded window.__codelistes* callbacks on the UI
 * thread. Pending requests are parked in fields and resumed in onRequestPermissionsResult or
 * onActivityResult, matched by request code. A splash view covers the WebView until a page
 * finishes loading or eight seconds pass.
 */
package ma.codelistes.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import kotlin.Unit;

import org.json.JSONObject;

public class MainActivity extends Activity {

    static final String VERSION = "1.5.3";
    static final int VERSION_CODE = 9;
    /**
     * Name of the private SharedPreferences file that holds every setting read here (site, path,
     * PINs, colours, kiosk flags).
     */
    static final String PREFS = "codelistes";
    /**
     * Loaded when no site is configured, when the settings are opened, and left by a back press
     * once a site exists.
     */
    static final String PAGE_CONFIG = "file:///android_asset/config.html";
    /**
     * Shown for main-frame load errors, with the error text passed as a URI-encoded msg query
     * parameter.
     */
    static final String PAGE_ERREUR = "file:///android_asset/erreur.html";

    WebView web;
    SharedPreferences prefs;
    /**
     * WebRTC camera request held while the CAMERA permission is asked with code 2; it is granted
     * or denied and then cleared in onRequestPermissionsResult.
     */
    private PermissionRequest demandeCamera;
    /**
     * Id of a location request waiting on permission code 3; it is cleared before the answer is
     * sent.
     */
    private String positionEnAttente;
    /**
     * Id of the scan in progress, set by scanner and cleared once a result is sent; it also gates
     * request codes 5 and 8.
     */
    private String scanEnAttente;
    /**
     * Created lazily by cnie() and stopped in onPause.
     */
    private CnieReader lecteurCnie;
    /**
     * WebView file-chooser callback that must get an answer. A new chooser answers any earlier one
     * with null before replacing it.
     */
    private ValueCallback<Uri[]> choixFichier;
    /**
     * MediaStore entry made by intentPhoto for the camera to write into. Both the file chooser and
     * the scan share it, and it is deleted whenever its photo is not handed to the page.
     */
    private Uri photoPrise;
    /**
     * Kept so ouvrirChoixFichier can run again after permission code 4 is answered.
     */
    private WebChromeClient.FileChooserParams choixParams;
    /**
     * Volatile because telechargerLogo reads it from a background thread; onCreate replaces this
     * initial value with the WebView's real user agent.
     */
    volatile String navigateur = "Mozilla/5.0 (Linux; Android) CodelistesApp/" + VERSION;

    /** Intent de capture photo (dossier CODELISTES), null si impossible. */
    private Intent intentPhoto() {
        // Returns null below Android 10, because the RELATIVE_PATH column needs API 29, or when
        // the camera permission is missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return null;
        try {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, "codelistes-" + System.currentTimeMillis() + ".jpg");
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            cv.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/CODELISTES");
            // The insert creates an empty image entry. The camera writes into it through
            // EXTRA_OUTPUT, and callers delete it if the photo is not used.
            photoPrise = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            if (photoPrise == null) return null;
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, photoPrise);
            // Lets the camera app write to the MediaStore URI it is given.
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return i;
        } catch (Exception e) {
            photoPrise = null;
            return null;
        }
    }

    /** Ouvre le sélecteur de fichier (galerie + caméra si dispo + explorateur). */
    private boolean ouvrirChoixFichier() {
        // Cleared so that a URI left from an earlier chooser is never returned as this photo.
        photoPrise = null;
        boolean viseImages = false;
        for (String a : choixParams.getAcceptTypes()) if (a != null && a.startsWith("image")) viseImages = true;
        Intent photo = viseImages ? intentPhoto() : null;
        Intent choix;
        // When the page asks for capture, the camera opens directly; otherwise the system chooser
        // opens with the camera added as an extra initial choice.
        if (photo != null && choixParams.isCaptureEnabled()) {
            choix = photo;
        } else {
            choix = choixParams.createIntent();
            if (photo != null) {
                choix = Intent.createChooser(choix, "Ajouter une photo");
                choix.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{photo});
            }
        }
        try {
            // Request code 7 is handled in onActivityResult.
            startActivityForResult(choix, 7);
            return true;
        } catch (Exception e) {
            // If no activity can be started, the callback gets null so the page sees a cancelled
            // choice.
            choixFichier.onReceiveValue(null);
            choixFichier = null;
            return false;
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);

        web = new WebView(this);
        FrameLayout racine = new FrameLayout(this);
        racine.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The splash is added after the WebView, so it is drawn on top of it until cacherDemarrage
        // fades it out.
        demarrage = construireDemarrage();
        racine.addView(demarrage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(racine);
        appliquerCouleurs();
        // sécurité : ne jamais bloquer le démarrage sur le logo
        web.postDelayed(this::cacherDemarrage, 8000);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Appends the app token to the WebView's default user agent, then copies the result into
        // navigateur for the logo download.
        s.setUserAgentString(s.getUserAgentString() + " CodelistesApp/" + VERSION);
        navigateur = s.getUserAgentString();

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

        // Exposes a Pont to page scripts under the name CodelistesApp.
        web.addJavascriptInterface(new Pont(this), "CodelistesApp");
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new WebChromeClient() {
            // caméra web (WebRTC) sans boîte de dialogue, pour le seul site configuré
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Only video capture from an origin whose host matches the configured site is
                // granted. The loop returns at the first such resource, so other resources in the
                // same request, such as audio, are not granted. Every other request is denied.
                for (String ressource : request.getResources()) {
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(ressource)
                            && estSurSite(String.valueOf(request.getOrigin()))) {
                        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                        } else {
                            // Parked until onRequestPermissionsResult answers code 2.
                            demandeCamera = request;
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 2);
                        }
                        return;
                    }
                }
                request.deny();
            }

            // photo (appareil photo / galerie)
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> retour,
                                             FileChooserParams params) {
                if (choixFichier != null) choixFichier.onReceiveValue(null);
                choixFichier = retour;
                choixParams = params;
                // On Android 10 and later without the camera permission, the permission is asked
                // first (code 4). Returning true tells the WebView the callback will be answered
                // later, once ouvrirChoixFichier runs again, whether or not permission is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 4);
                    return true;
                }
                return ouvrirChoixFichier();
            }
        });

        appliquerOptions();
        ouvrirAccueil();
    }

    /**
     * Builds the splash: an app_fond background, the cached logo if one was downloaded or else a
     * rounded "C" tile in app_couleur, and the app name with CODELISTES as the default.
     */
    private LinearLayout construireDemarrage() {
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setGravity(Gravity.CENTER);
        v.setBackgroundColor(couleur("app_fond", "#111827"));
        float dp = getResources().getDisplayMetrics().density;

        File f = new File(getFilesDir(), "logo-app");
        if (f.exists()) {
            ImageView iv = new ImageView(this);
            iv.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));
            iv.setAdjustViewBounds(true);
            iv.setMaxHeight((int) (110 * dp));
            iv.setMaxWidth((int) (200 * dp));
            v.addView(iv);
        } else {
            TextView lettre = new TextView(this);
            lettre.setText("C");
            lettre.setTextColor(Color.WHITE);
            lettre.setTextSize(40);
            lettre.setGravity(Gravity.CENTER);
            GradientDrawable rond = new GradientDrawable();
            rond.setColor(couleur("app_couleur", "#4F46E5"));
            rond.setCornerRadius(22 * dp);
            lettre.setBackground(rond);
            v.addView(lettre, new LinearLayout.LayoutParams((int) (84 * dp), (int) (84 * dp)));
        }
        TextView nom = new TextView(this);
        String n = prefs.getString("app_nom", "");
        nom.setText(n.isEmpty() ? "CODELISTES" : n);
        nom.setGravity(Gravity.CENTER);
        int fond = couleur("app_fond", "#111827");
        // Perceived brightness with 0.299/0.587/0.114 weights. For #111827: (17·0.299 + 24·0.587 +
        // 39·0.114)/255 ≈ 0.093, so the text is white; pure white gives 1.0 and dark text.
        double lum = (Color.red(fond) * 0.299 + Color.green(fond) * 0.587 + Color.blue(fond) * 0.114) / 255.0;
        nom.setTextColor(lum > 0.6 ? Color.parseColor("#111827") : Color.WHITE);
        nom.setTextSize(20);
        nom.setPadding(0, (int) (16 * dp), 0, 0);
        v.addView(nom, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return v;
    }

    private LinearLayout demarrage;
    /**
     * Called from onPageFinished on every page and from the delayed post. Once the fade has ended
     * and the view is GONE, later calls return at once.
     */
    void cacherDemarrage() {
        if (demarrage == null || demarrage.getVisibility() != View.VISIBLE) return;
        demarrage.animate().alpha(0).setDuration(250).withEndAction(() -> demarrage.setVisibility(View.GONE));
    }

    /**
     * A stored colour that fails to parse falls back to the default, so the default itself must be
     * a valid colour string.
     */
    int couleur(String cle, String defaut) {
        try { return Color.parseColor(prefs.getString(cle, defaut)); }
        catch (Exception e) { return Color.parseColor(defaut); }
    }

    void appliquerCouleurs() {
        int fond = couleur("app_fond", "#111827");
        getWindow().setStatusBarColor(fond);
        getWindow().setNavigationBarColor(fond);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && getWindow().getInsetsController() != null) {
            double lum = (Color.red(fond) * 0.299 + Color.green(fond) * 0.587 + Color.blue(fond) * 0.114) / 255.0;
            int clair = android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
            // The second argument is the mask, so both light-bar flags are set when brightness is
            // above 0.6 and cleared otherwise. Below Android 11 only the bar colours change.
            getWindow().getInsetsController().setSystemBarsAppearance(lum > 0.6 ? clair : 0, clair);
        }
    }

    /** Télécharge le logo d'accueil en cache local (pour l'écran de démarrage). */
    void telechargerLogo(final String url) {
        // Runs off the UI thread. A null or empty URL deletes the cached logo so the splash goes
        // back to the letter tile. construireDemarrage reads the file only in onCreate, so a new
        // logo shows on the next start.
        new Thread(() -> {
            File f = new File(getFilesDir(), "logo-app");
            if (url == null || url.isEmpty()) { f.delete(); return; }
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setRequestProperty("User-Agent", navigateur);
                c.setConnectTimeout(6000); c.setReadTimeout(10000);
                try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(f)) {
                    byte[] tampon = new byte[8192];
                    int n; long total = 0;
                    while ((n = in.read(tampon)) > 0 && (total += n) < 2_000_000) out.write(tampon, 0, n);
                }
            } catch (Exception e) { f.delete(); }
        }).start();
    }

    /**
     * A missing ActivityManager gives 0, the same value as LOCK_TASK_MODE_NONE.
     */
    int verrouillage() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        return am == null ? 0 : am.getLockTaskModeState();
    }
    /**
     * Either the user flag or the forced flag turns kiosk behaviour on.
     */
    boolean kiosque() { return prefs.getBoolean("kiosque", false) || prefs.getBoolean("kiosque_force", false); }

    /**
     * Lowercase hex SHA-256 of the UTF-8 bytes, 64 characters long; any exception gives an empty
     * string.
     */
    static String sha256(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] h = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : h) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    /**
     * JSONObject.quote turns each value into a quoted JavaScript string literal, and null values
     * are sent as null. The page callback runs only if it is defined.
     */
    void resultatScan(String id, String code, String erreur) {
        runOnUiThread(() -> web.evaluateJavascript(
                "window.__codelistesScan && window.__codelistesScan(" + JSONObject.quote(id) + ","
                        + (code == null ? "null" : JSONObject.quote(code)) + ","
                        + (erreur == null ? "null" : JSONObject.quote(erreur)) + ")", null));
    }

    /** Scan de code-barres : une photo, décodée sur l'appareil (ZXing). */
    void scanner(String id) {
        // The id is stored before the permission check so that code 5 can resume the scan.
        scanEnAttente = id;
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 5);
            return;
        }
        // A single photo is taken with request code 8 and decoded in onActivityResult.
        photoScan();
    }

    private void photoScan() {
        Intent photo = intentPhoto();
        try {
            if (photo != null) { startActivityForResult(photo, 8); return; }
        } catch (Exception ignore) {}
        // Reached when intentPhoto returns null or the camera activity cannot be started.
        resultatScan(scanEnAttente, null, "Appareil photo indisponible");
        scanEnAttente = null;
    }

    /**
     * Reads the whole photo into an int array of width × height pixels and decodes it with ZXing.
     * Any exception, including no code found or an undecodable image, gives null.
     */
    private String decoderCode(Uri photo) {
        try (InputStream in = getContentResolver().openInputStream(photo)) {
            Bitmap b = BitmapFactory.decodeStream(in);
            int l = b.getWidth(), h = b.getHeight();
            int[] pixels = new int[l * h];
            b.getPixels(pixels, 0, l, 0, 0, l, h);
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(l, h, pixels)))).getText();
        } catch (Exception e) {
            return null;
        }
    }

    /** Charge la page de travail configurée. */
    void ouvrirAccueil() {
        String cible = urlTravail();
        // Without a configured site, the settings page opens instead.
        web.loadUrl(cible != null ? cible : PAGE_CONFIG);
    }

    String urlTravail() {
        String site = prefs.getString("site", "");
        if (site.isEmpty()) return null;
        String chemin = prefs.getString("chemin", "caisse");
        // Trailing slashes on the site are removed before the path, which defaults to "caisse", is
        // appended. For example, a site S// gives S/caisse.
        return site.replaceAll("/+$", "") + "/" + chemin;
    }

    /** La navigation doit rester sur l'hôte du site configuré. */
    boolean estSurSite(String url) {
        String site = prefs.getString("site", "");
        if (site.isEmpty() || url == null) return false;
        Uri a = Uri.parse(site), b = Uri.parse(url);
        return a.getHost() != null && a.getHost().equalsIgnoreCase(b.getHost());
    }

    void appliquerOptions() {
        // Keeping the screen on is the default when the setting is absent.
        if (prefs.getBoolean("ecran_allume", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        boolean kiosque = kiosque();
        View decor = getWindow().getDecorView();
        if (kiosque) {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            // Lock task is started only when not already active, and stopped below only when
            // active. Exceptions from these calls are ignored.
            try { if (verrouillage() == ActivityManager.LOCK_TASK_MODE_NONE) startLockTask(); }
            catch (Exception ignore) {}
        } else {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            try { if (verrouillage() != ActivityManager.LOCK_TASK_MODE_NONE) stopLockTask(); }
            catch (Exception ignore) {}
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // In kiosk mode, the immersive flags and lock task are applied again each time the window
        // regains focus.
        if (hasFocus && kiosque()) appliquerOptions();
    }

    void ouvrirReglages() {
        // réglages protégés si un code secret est défini
        String pin = prefs.getString("pin", "");
        String pinGlobal = prefs.getString("pin_global", "");
        if (pin.isEmpty() && pinGlobal.isEmpty()) { web.loadUrl(PAGE_CONFIG); return; }
        final EditText champ = new EditText(this);
        champ.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        champ.setHint("Code PIN");
        new AlertDialog.Builder(this)
                .setTitle("Réglages de l'application")
                .setView(champ)
                .setPositiveButton("OK", (d, w) -> {
                    String essai = champ.getText().toString().trim();
                    // The local PIN is compared as stored text. The global PIN is stored as the
                    // sha256 of "codelistes:" followed by the trimmed entry. Either match opens
                    // the settings.
                    boolean ok = (!pin.isEmpty() && pin.equals(essai))
                            || (!pinGlobal.isEmpty() && pinGlobal.equals(sha256("codelistes:" + essai)));
                    if (ok) web.loadUrl(PAGE_CONFIG);
                    else Toast.makeText(this, "Code PIN incorrect", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("Annuler", null)
                .show();
    }

    @Override
    public void onBackPressed() {
        String url = web.getUrl();
        // depuis la config, un retour ramène à l'écran de travail
        if (url != null && url.startsWith(PAGE_CONFIG) && urlTravail() != null) {
            ouvrirAccueil();
        } else if (web.canGoBack()) {
            web.goBack();
        } else if (!kiosque()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result counts here; the location branch checks every result.
        boolean ok = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == 2 && demandeCamera != null) {
            if (ok) demandeCamera.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            else demandeCamera.deny();
            demandeCamera = null;
        }
        if (requestCode == 3 && positionEnAttente != null) {
            String id = positionEnAttente; positionEnAttente = null;
            boolean positionAutorisee = false;
            // Either fine or coarse location is enough.
            for (int r : grantResults) positionAutorisee |= (r == PackageManager.PERMISSION_GRANTED);
            if (positionAutorisee) lirePosition(id); else envoyerPosition(id, null);
        }
        // Runs whether or not permission was granted; without it intentPhoto returns null and only
        // the plain chooser opens.
        if (requestCode == 4 && choixFichier != null) ouvrirChoixFichier();
        if (requestCode == 5 && scanEnAttente != null) {
            if (ok) photoScan();
            else { resultatScan(scanEnAttente, null, "Appareil photo non autorisé"); scanEnAttente = null; }
        }
        if (requestCode == 1) {
            // The Bluetooth grant result is passed to the page as a true/false value.
            web.evaluateJavascript("window.__codelistesBluetooth && window.__codelistesBluetooth(" + ok + ")", null);
        }
    }

    /** Position GPS : dernière connue si récente, sinon une mise à jour unique. */
    void position(final String id) {
        // A location request is made only when neither fine nor coarse permission is held; the
        // answer comes back with code 3.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            positionEnAttente = id;
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 3);
            return;
        }
        lirePosition(id);
    }

    private void lirePosition(final String id) {
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (lm == null) { envoyerPosition(id, null); return; }
        Location meilleure = null;
        // Keeps the newest last-known fix of the GPS and network providers; a provider that throws
        // is skipped.
        for (String fournisseur : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location l = lm.getLastKnownLocation(fournisseur);
                if (l != null && (meilleure == null || l.getTime() > meilleure.getTime())) meilleure = l;
            } catch (Exception ignore) {}
        }
        // A fix younger than 2 × 60,000 = 120,000 ms is sent at once. Otherwise one new update is
        // requested, and the older fix, possibly null, is kept as the fallback.
        if (meilleure != null && System.currentTimeMillis() - meilleure.getTime() < 2 * 60_000) {
            envoyerPosition(id, meilleure); return;
        }
        final Location secours = meilleure;
        // The network provider is preferred over GPS for the single update; with neither enabled,
        // the fallback is sent.
        String fournisseur = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER
                : lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : null;
        if (fournisseur == null) { envoyerPosition(id, secours); return; }
        try {
            lm.requestSingleUpdate(fournisseur, new LocationListener() {
                @Override public void onLocationChanged(Location l) { envoyerPosition(id, l); }
                @Override public void onStatusChanged(String p, int s, Bundle e) {}
                @Override public void onProviderEnabled(String p) {}
                // If the provider is turned off while waiting, the older fix is sent instead.
                @Override public void onProviderDisabled(String p) { envoyerPosition(id, secours); }
            }, Looper.getMainLooper());
        } catch (Exception e) { envoyerPosition(id, secours); }
    }

    private void envoyerPosition(String id, Location l) {
        runOnUiThread(() -> web.evaluateJavascript(
                "window.__codelistesPosition && window.__codelistesPosition(" + JSONObject.quote(id) + ","
                        + (l == null ? "null,null" : (l.getLatitude() + "," + l.getLongitude())) + ")", null));
    }

    boolean bluetoothAutorise() {
        // Below Android 12 no runtime permission is needed. Otherwise the method returns false at
        // once and the grant result arrives later through request code 1. runOnUiThread lets any
        // thread call it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) return true;
        runOnUiThread(() -> requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 1));
        return false;
    }

    /**
     * Created once and reused. Each result is converted with toString straight into the callback
     * arguments, and the callback returns Unit.INSTANCE because it is a Kotlin function.
     */
    CnieReader cnie() {
        if (lecteurCnie == null) {
            lecteurCnie = new CnieReader(this, res -> {
                String js = "window.__codelistesCnie && window.__codelistesCnie(" + res.toString() + ")";
                runOnUiThread(() -> web.evaluateJavascript(js, null));
                return Unit.INSTANCE;
            });
        }
        return lecteurCnie;
    }

    /**
     * Print results use the same guarded callback pattern; ok is sent as a JavaScript boolean.
     */
    void resultatImpression(String id, boolean ok, String erreur) {
        String js = "window.__codelistesImprime && window.__codelistesImprime("
                + JSONObject.quote(id) + "," + ok + "," + (erreur == null ? "null" : JSONObject.quote(erreur)) + ")";
        runOnUiThread(() -> web.evaluateJavascript(js, null));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes cookies to storage before the activity may be stopped, and stops the reader.
        CookieManager.getInstance().flush();
        if (lecteurCnie != null) lecteurCnie.arreter();
    }

    @Override
    protected void onActivityResult(int code, int resultat, Intent donnees) {
        // résultat du sélecteur de fichier / de l'appareil photo
        if (code == 7 && choixFichier != null) {
            // Returned data with a URI or clip data means a file was picked from a picker rather
            // than taken with the camera.
            boolean explorateur = donnees != null && (donnees.getData() != null || donnees.getClipData() != null);
            // The captured photo is used only on success with no picked data. Otherwise the empty
            // MediaStore entry is deleted and parseResult answers, with null on cancel.
            if (resultat == RESULT_OK && !explorateur && photoPrise != null) {
                choixFichier.onReceiveValue(new Uri[]{photoPrise});
            } else {
                if (photoPrise != null) {
                    try { getContentResolver().delete(photoPrise, null, null); } catch (Exception ignore) {}
                }
                choixFichier.onReceiveValue(
                        WebChromeClient.FileChooserParams.parseResult(resultat, donnees));
            }
            choixFichier = null;
            photoPrise = null;
            return;
        }
        if (code == 8 && scanEnAttente != null) {
            // Decoding runs only on success. The error "Aucun code détecté" is sent only when the
            // photo was taken but held no code; a cancel sends null for both.
            String texte = resultat == RESULT_OK && photoPrise != null ? decoderCode(photoPrise) : null;
            resultatScan(scanEnAttente, texte, texte == null && resultat == RESULT_OK ? "Aucun code détecté" : null);
            // The scan photo is always deleted after decoding, so scans do not add images to the
            // gallery.
            if (photoPrise != null) {
                try { getContentResolver().delete(photoPrise, null, null); } catch (Exception ignore) {}
            }
            scanEnAttente = null;
            photoPrise = null;
            return;
        }
        super.onActivityResult(code, resultat, donnees);
    }

    private class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Asset pages and the configured host load in the WebView. Other http(s) links open in
            // an external app unless kiosk mode is on, and every other scheme is blocked by
            // returning true.
            String url = request.getUrl().toString();
            if (url.startsWith("file:///android_asset/")) return false;
            if (estSurSite(url)) return false;
            if (url.startsWith("http") && !kiosque()) {
                // liens externes : navigateur par défaut, jamais dans l'appli
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                catch (Exception ignore) {}
            }
            return true; // en kiosque, liens externes bloqués ; autres schémas jamais chargés
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap fav) {
            super.onPageStarted(view, url, fav);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The first finished page hides the splash; later calls return early.
            cacherDemarrage();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures replace the page; failed sub-resources are ignored.
            if (request.isForMainFrame()) {
                view.loadUrl(PAGE_ERREUR + "?msg=" + Uri.encode(String.valueOf(error.getDescription())));
            }
        }
    }
}
