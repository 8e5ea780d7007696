package gartevel.jsoc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;

/**
 * The start: Robolectric plays the phone. It starts the notification stand-in, launches
 * MainActivity as the launcher does, grants the permissions it asks for as the user would, starts
 * Welcome as the app asks, waits out the splash, prints what is on screen and saves a picture of
 * it as target/avvio.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Avvio extends Ospite {

    @Test
    public void avvia() throws Exception {
        serverAcceso();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        ShadowActivity.PermissionsRequest richiesta = shadowOf(main).getLastRequestedPermission();
        rispondi(main, richiesta, PackageManager.PERMISSION_GRANTED);

        Welcome welcome = seguente(main, Welcome.class);
        attendi(4500);

        View schermo = welcome.getWindow().getDecorView();
        stampa(schermo);
        Bitmap foto = Bitmap.createBitmap(schermo.getWidth(), schermo.getHeight(), Bitmap.Config.ARGB_8888);
        schermo.draw(new Canvas(foto));
        try (FileOutputStream file = new FileOutputStream("target/avvio.png")) {
            foto.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("Screen saved as target/avvio.png");
    }

    private static void stampa(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String testo = t.getText().length() > 0 ? t.getText().toString() : "[" + t.getHint() + "]";
            System.out.println(v.getClass().getSimpleName() + ": " + testo);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                stampa(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
