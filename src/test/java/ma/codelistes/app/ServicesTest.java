/*
 * Exercises native services used by the page: camera access requested by web content, the file
 * chooser with a photo option, position, barcode scan from a captured photo, and Bluetooth printer
 * listing and printing. Permission answers are fed back through `onRequestPermissionsResult` with
 * the request codes the activity uses: 1 for Bluetooth, 2 for web camera, 3 for position and 5 for
 * scan. Asynchronous results are read from the last script evaluated in the WebView.
 */
package ma.codelistes.app;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.CAMERA;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class ServicesTest extends Appli {

    /**
     * A fake web permission request that records the activity's answer in `reponse`, which stays
     * empty until grant or deny is called.
     */
    static class Demande extends PermissionRequest {
        final String ressource;
        String reponse = "";
        Demande(String ressource) { this.ressource = ressource; }
        public Uri getOrigin() { return Uri.parse("https://caisse.exemple.ma"); }
        public String[] getResources() { return new String[]{ressource}; }
        public void grant(String[] ressources) { reponse = "accordée"; }
        public void deny() { reponse = "refusée"; }
    }

    @Test
    public void laCameraWebEstAccordeeAvecLaPermission() {
        reglages().putString("site", "https://caisse.exemple.ma").commit();
        lancer();
        WebChromeClient chrome = shadowOf(activite.web).getWebChromeClient();
        Demande micro = new Demande(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // Microphone requests are refused even from the configured site.
        chrome.onPermissionRequest(micro);
        assertEquals("refusée", micro.reponse);
        Demande camera = new Demande(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // A camera request without Android permission triggers a `CAMERA` permission request; the
        // pending web request is granted only when code 2 comes back granted.
        chrome.onPermissionRequest(camera);
        assertEquals(CAMERA, shadowOf(activite).getLastRequestedPermission().requestedPermissions[0]);
        activite.onRequestPermissionsResult(2, new String[]{CAMERA}, new int[]{PERMISSION_GRANTED});
        assertEquals("accordée", camera.reponse);
        // Once the permission is held, a new camera request is granted immediately, without asking
        // again.
        permettre(CAMERA);
        Demande encore = new Demande(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(encore);
        assertEquals("accordée", encore.reponse);
        // The request's origin no longer matches the stored site, so camera access is refused.
        activite.prefs.edit().putString("site", "https://autre.exemple.com").commit();
        Demande etrangere = new Demande(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(etrangere);
        assertEquals("refusée", etrangere.reponse);
    }

    @Test
    public void leSelecteurDeFichierRendLaPhotoPrise() {
        permettre(CAMERA);
        lancer();
        // A one-element holder lets the callback lambda store the returned URIs.
        Uri[][] rendu = new Uri[1][];
        shadowOf(activite.web).getWebChromeClient().onShowFileChooser(activite.web, choix -> rendu[0] = choix,
                new WebChromeClient.FileChooserParams() {
                    public int getMode() { return MODE_OPEN; }
                    public String[] getAcceptTypes() { return new String[]{"image/*"}; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
                });
        ShadowActivity.IntentForResult choix = shadowOf(activite).getNextStartedActivityForResult();
        // The chooser carries the camera capture as its first extra intent; its `EXTRA_OUTPUT` URI
        // is what the page should get back.
        Intent photo = (Intent) choix.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.getAction());
        // `RESULT_OK` with no data means the photo was taken, so the capture's output URI is
        // returned rather than a picked file.
        shadowOf(activite).receiveResult(choix.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT)}, rendu[0]);
    }

    @Test
    public void laPositionVientDuDernierPointConnuOuResteVide() {
        lancer();
        pont.position("p1");
        String[] demandees = shadowOf(activite).getLastRequestedPermission().requestedPermissions;
        assertEquals(ACCESS_FINE_LOCATION, demandees[0]);
        // Two location permissions were requested; both denied gives a callback with null
        // coordinates.
        activite.onRequestPermissionsResult(3, demandees, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        assertEquals("window.__codelistesPosition && window.__codelistesPosition(\"p1\",null,null)", js());

        permettre(ACCESS_FINE_LOCATION);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(33.5731);
        l.setLongitude(-7.5898);
        // A current timestamp keeps the last known fix recent, and its coordinates come out as
        // plain numbers.
        l.setTime(System.currentTimeMillis());
        shadowOf(activite.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        pont.position("p2");
        assertTrue(js().endsWith("(\"p2\",33.5731,-7.5898)"));
    }

    /**
     * A null code gives an empty 240×240 matrix, so the image is all white; otherwise a QR code of
     * that size is drawn, with set bits in black.
     */
    private static byte[] photo(String code) throws Exception {
        BitMatrix m = code == null ? new BitMatrix(240) : new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 240; x++) for (int y = 0; y < 240; y++) image.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /**
     * Serves the PNG at the capture target URI, delivers the camera result, then expects the
     * temporary photo URI to have been deleted.
     */
    private void scanner(String id, byte[] png) {
        pont.scanner(id);
        ShadowActivity.IntentForResult prise = shadowOf(activite).getNextStartedActivityForResult();
        Uri cible = prise.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(activite.getContentResolver()).registerInputStreamSupplier(cible, () -> new ByteArrayInputStream(png));
        shadowOf(activite).receiveResult(prise.intent, Activity.RESULT_OK, null);
        assertTrue(shadowOf(activite.getContentResolver()).getDeletedUris().contains(cible));
    }

    @Test
    public void leScanDecodeLaPhoto() throws Exception {
        lancer();
        pont.scanner("s0");
        // Denying the camera for code 5 reports the scan with a null value and an error message.
        activite.onRequestPermissionsResult(5, new String[]{CAMERA}, new int[]{PERMISSION_DENIED});
        assertEquals("window.__codelistesScan && window.__codelistesScan(\"s0\",null,\"Appareil photo non autorisé\")", js());
        permettre(CAMERA);
        scanner("s1", photo("CODELISTES-42"));
        assertTrue(js().endsWith("(\"s1\",\"CODELISTES-42\",null)"));
        scanner("s2", photo(null));
        assertTrue(js().endsWith("(\"s2\",null,\"Aucun code détecté\")"));
    }

    @Test
    public void leTicketPartSurLaPriseSerieDeLImprimante() throws Exception {
        lancer();
        // Without Bluetooth permission the list is empty; a granted result for code 1 then tells
        // the page `true`.
        assertEquals("[]", pont.imprimantes());
        activite.onRequestPermissionsResult(1, new String[]{BLUETOOTH_CONNECT}, new int[]{PERMISSION_GRANTED});
        assertEquals("window.__codelistesBluetooth && window.__codelistesBluetooth(true)", js());
        permettre(BLUETOOTH_CONNECT);
        BluetoothAdapter adaptateur = activite.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice imprimante = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(imprimante).setName("Ticket 58");
        shadowOf(adaptateur).setBondedDevices(Set.of(imprimante));
        assertEquals("[{\"nom\":\"Ticket 58\",\"adresse\":\"00:11:22:33:44:55\"}]", pont.imprimantes());

        // The test reads from a socket made for the same device and `SERIE` UUID, expecting it to
        // receive what `imprimer` writes.
        BluetoothSocket prise = imprimante.createRfcommSocketToServiceRecord(Pont.SERIE);
        pont.imprimer("t1", "00:11:22:33:44:55", Base64.encodeToString("\u001b@Merci".getBytes(), Base64.NO_WRAP));
        // `readNBytes(7)` blocks until the worker thread has written ESC @ plus "Merci", seven
        // bytes in all.
        assertEquals("\u001b@Merci", new String(shadowOf(prise).getOutputStreamSink().readNBytes(7)));
        // The success callback comes after the socket closes, so the test waits for the script
        // naming t1.
        attendre(() -> js().contains("\"t1\""));
        assertTrue(js().endsWith("(\"t1\",true,null)"));

        // Every later connect fails with "hors ligne", which the page receives as a failed print
        // with that message.
        shadowOf(prise).setConnectException(new IOException("hors ligne"));
        pont.imprimer("t2", "00:11:22:33:44:55", "G0A=");
        attendre(() -> js().contains("\"t2\""));
        assertTrue(js().endsWith("(\"t2\",false,\"Impression impossible : hors ligne\")"));
    }
}
