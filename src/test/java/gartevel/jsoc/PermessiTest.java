/*
 * Drives MainActivity, built and set up by Robolectric, through its permission request. A grant
 * must lead to Welcome. A denial must show a toast and a message whose button asks again. The back
 * key must not finish the activity. The helpers read the Intents the activity started and search
 * its view tree for a text.
 */
package gartevel.jsoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.Arrays;

/** The launcher's screen asks for the permissions. */
public class PermessiTest extends Ospite {

    /**
     * This is a field initialiser, so JUnit's new instance per test gives each test a fresh
     * activity, and its setup has already made the first permission request.
     */
    private MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void concessiApronoWelcome() {
        PermissionsRequest richiesta = shadowOf(main).getLastRequestedPermission();
        // The lists are compared element by element, so the request must name exactly these four
        // permissions in this order.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(richiesta.requestedPermissions));
        rispondi(main, richiesta, PackageManager.PERMISSION_GRANTED);
        attendi(500);
        assertTrue(welcomeAperta());
    }

    @Test
    public void rifiutatiMostranoAvvisoEAttivaRichiedeDiNuovo() {
        PermissionsRequest prima = shadowOf(main).getLastRequestedPermission();
        rispondi(main, prima, PackageManager.PERMISSION_DENIED);
        attendi(500);
        assertEquals("PERMESSI BLOCCATI!", ultimoToast());
        assertFalse(welcomeAperta());
        assertNotNull(cerca(main.getWindow().getDecorView(), main.getString(R.string.abilita_permessi)));

        cerca(main.getWindow().getDecorView(), "ATTIVA").performClick();
        PermissionsRequest dopo = shadowOf(main).getLastRequestedPermission();
        // assertNotSame proves the button made a new request, not that the shadow still holds the
        // first one; its request code must equal the first.
        assertNotSame(prima, dopo);
        assertEquals(prima.requestCode, dopo.requestCode);
    }

    @Test
    public void indietroBloccato() {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(main.isFinishing());
    }

    private boolean welcomeAperta() {
        // Takes the started Intents oldest first until one targets Welcome. Each Intent taken here
        // is removed from the shadow's queue, so a later call cannot see it.
        for (Intent i = shadowOf(main).getNextStartedActivity(); i != null; i = shadowOf(main).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(Welcome.class.getName())) {
                return true;
            }
        }
        return false;
    }

    private static View cerca(View v, String testo) {
        // The match ignores case, so "ATTIVA" finds the button whatever case it shows. The search
        // is depth first and returns the first match in child order.
        if (v instanceof TextView && testo.equalsIgnoreCase(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View trovato = cerca(((ViewGroup) v).getChildAt(i), testo);
                if (trovato != null) {
                    return trovato;
                }
            }
        }
        return null;
    }
}
