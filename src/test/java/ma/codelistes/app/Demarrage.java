/*
 * Manual launcher rather than an assertion test. It seeds `site` and `chemin` from optional system
 * properties, starts the activity and prints the loaded URL and user agent. It then draws the
 * window into target/ecran.png. Native graphics mode makes the drawing produce real pixels instead
 * of a blank bitmap.
 */
package ma.codelistes.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Démarre l'appli dans Robolectric : mvn -q test -Dtest=Demarrage [-Dsite=… -Dchemin=…]. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Demarrage {
    @Test
    public void demarrer() throws Exception {
        android.content.SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
                .getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE).edit();
        // Each key is written only when its property is given, so a bare run keeps the stored
        // defaults and, with no site, opens the config page.
        if (System.getProperty("site") != null) e.putString("site", System.getProperty("site"));
        if (System.getProperty("chemin") != null) e.putString("chemin", System.getProperty("chemin"));
        e.commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("URL chargée : " + shadowOf(a.web).getLastLoadedUrl());
        System.out.println("User agent : " + a.web.getSettings().getUserAgentString());
        // The decor view has already been laid out by `setup`, and its size fixes the size of the
        // capture.
        View ecran = a.getWindow().getDecorView();
        Bitmap image = Bitmap.createBitmap(ecran.getWidth(), ecran.getHeight(), Bitmap.Config.ARGB_8888);
        ecran.draw(new Canvas(image));
        File f = new File("target/ecran.png");
        // PNG is lossless, so the quality argument 100 has no effect on the output.
        try (FileOutputStream out = new FileOutputStream(f)) { image.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Capture : " + f.getAbsolutePath());
    }
}
