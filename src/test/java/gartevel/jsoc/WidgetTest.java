/*
 * Places MioWidget through Robolectric's ShadowAppWidgetManager, with LauncherWidget installed as
 * a shadow, and follows the states shown by tvAccedi_wid. The states covered are signed out, no
 * event, presence counts of the current Evento, a deleted user, and a tap that signs in again with
 * the email and password kept in preferences. Each placement and tap lets queued work run through
 * attendi before the text is read.
 */
package gartevel.jsoc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget, placed and tapped as a launcher would. */
@Config(shadows = LauncherWidget.class)
public class WidgetTest extends Ospite {

    private final ShadowAppWidgetManager schermo =
            shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));

    private int metti() {
        int id = schermo.createWidget(MioWidget.class, R.layout.mio_widget);
        attendi(100);
        return id;
    }

    private String scritta(int id) {
        return testoDi(schermo.getViewFor(id), R.id.tvAccedi_wid);
    }

    /** A tap on the widget; returns the first text it shows after, before the answers arrive. */
    private String tocca(int id) {
        String prima = scritta(id);
        schermo.getViewFor(id).findViewById(R.id.tvAccedi_wid).performClick();
        // Runs main-looper tasks one at a time, at most 20, until the text changes. This catches
        // the first state after the tap before attendi lets later answers replace it.
        for (int i = 0; i < 20 && scritta(id).equals(prima); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        String subito = scritta(id);
        attendi(100);
        return subito;
    }

    @Test
    public void statiDelWidget() {
        int id = metti();
        assertEquals("Entra e accedi", scritta(id));
        tocca(id);
        // While signed out, a tap starts MainActivity.
        Intent aperta = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), aperta.getComponent().getClassName());

        String mario = membro("Mario", "0");
        String luigi = membro("Luigi", "0");
        accedi("mario", PASSWORD);
        assertEquals("Nessun evento", scritta(metti()));

        dati.child("Evento").setValue(mappa("data", "01-12-2026", "descrizione", "Allenamento", "quale", "1",
                "Presente", mappa(mario, mappa("nome", "Mario", "uid", mario)),
                "Assente", mappa(luigi, mappa("nome", "Luigi", "uid", luigi))));
        id = metti();
        // The counts are the children of Presente and Assente. Dropping Assente and adding Luigi
        // to Presente must give 2 and 0 on the same widget, without placing it again.
        assertEquals("P : 1  ||  A : 1", scritta(id));
        dati.child("Evento").child("Assente").removeValue();
        dati.child("Evento").child("Presente").child(luigi).setValue(mappa("nome", "Luigi", "uid", luigi));
        attendi(100);
        assertEquals("P : 2  ||  A : 0", scritta(id));

        dati.child("Utenti").child(mario).removeValue();
        // Removing the signed-in user's node under Utenti gives this text on a newly placed
        // widget.
        assertEquals("Sei stato eliminato!", scritta(metti()));
    }

    @Test
    public void toccoRientraConLeCredenzialiSalvate() throws Exception {
        String mario = membro("Mario", "0");
        accedi("mario", PASSWORD);
        int id = metti();
        assertEquals("Nessun evento", scritta(id));
        dati.child("Evento").setValue(mappa("data", "01-12-2026", "descrizione", "Allenamento", "quale", "1",
                "Assente", mappa(mario, mappa("nome", "Mario", "uid", mario))));
        FirebaseAuth.getInstance().signOut();

        // After signOut, a tap first shows the waiting text, then signs in with the saved email
        // and password, so Mario is the current user again.
        assertEquals("attendi ...", tocca(id));
        assertEquals("P : 0  ||  A : 1", scritta(id));
        assertEquals(mario, FirebaseAuth.getInstance().getCurrentUser().getUid());
        int ascoltiDopoUnTocco = ascolti();
        assertEquals("attendi ...", tocca(id));
        assertEquals("P : 0  ||  A : 1", scritta(id));
        // A second tap must not leave more listeners than the first.
        assertEquals(ascoltiDopoUnTocco, ascolti());

        accesso().edit().putString("password", "vecchia1").apply();
        tocca(id);
        // A wrong saved password gives a credentials error; an empty saved email gives the
        // sign-in-first text.
        assertEquals("Errore credenziali!", scritta(id));
        accesso().edit().putString("email", "").apply();
        tocca(id);
        assertEquals("Devi accedere prima!", scritta(id));
    }
}
