/*
 * Tests the screen that lists other teams' requests under A_Messaggi/jsoc. Accepting is refused
 * while A_Elenco/jsoc holds a value other than "0". A request whose event is missing from A_Global
 * is deleted with a toast, and rejecting deletes the request. A successful accept adds the team to
 * the event's Squadre, stores the event key in A_Elenco, clears all requests and sends a
 * notification.
 */
package gartevel.jsoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.firebase.database.DatabaseReference;

import org.junit.Test;

import java.util.Arrays;

import notifiche.ServerNotifiche;

/** The requests of the other teams, opened from Home. */
public class MessaggiTest extends Ospite {

    private DatabaseReference richieste() {
        return radice.child("A_Messaggi").child("jsoc");
    }

    private void richiesta(String chiave, String descrizione) {
        richieste().child(chiave).setValue(mappa("chiave", chiave, "descrizione", descrizione, "mittente", "Bold Eagles"));
    }

    private static Messaggi apri() {
        Home h = accedi("pietro", PASSWORD);
        tocca(h, R.id.ibMessaggi_home);
        return seguente(h, Messaggi.class);
    }

    private static View bottone(Messaggi m, int riga, int id) {
        return riga(m, R.id.rwTotale_mess, riga).findViewById(id);
    }

    @Test
    public void accettaRifiutaEdErrori() throws Exception {
        serverAcceso();
        membro("Pietro", "capo");
        // Only the first request's event exists, so the second one points to a deleted event.
        radice.child("A_Global").child("20260101100000").setValue(mappa("chiave", "20260101100000",
                "creato", "boldeagles", "descrizione", "Torneo",
                "Squadre", mappa("boldeagles", mappa("nome", "boldeagles", "team", "0"))));
        richiesta("20260101100000", "Torneo");
        richiesta("20260201100000", "Finale");
        richiesta("20260301100000", "Amichevole");
        // A non-"0" key marks the team as busy with another event.
        radice.child("A_Elenco").child("jsoc").setValue("20250101100000");
        Messaggi m = apri();
        // Listener count after opening, so the test can check that rejecting adds none.
        int ascolti = ascolti();
        assertEquals(Arrays.asList("Da : Bold Eagles", "Da : Bold Eagles", "Da : Bold Eagles"), righe(m, R.id.rwTotale_mess));
        assertEquals("Torneo", testoDi(riga(m, R.id.rwTotale_mess, 0), R.id.mioMess_tvDesc));

        tocca(bottone(m, 0, R.id.mioMess_btnAccetta));
        assertEquals("La tua squadra è impegnata in un altro evento!", ultimoToast());
        radice.child("A_Elenco").child("jsoc").setValue("0");

        // Row 1 is Finale, whose event is missing, so tapping accept deletes it.
        tocca(bottone(m, 1, R.id.mioMess_btnAccetta));
        assertEquals("Questo evento è stato eliminato!", ultimoToast());
        assertNull(valore(richieste().child("20260201100000")));

        // After that deletion, row 1 is Amichevole.
        tocca(bottone(m, 1, R.id.mioMess_btnRifiuta));
        assertNull(valore(richieste().child("20260301100000")));
        assertEquals(ascolti, ascolti());
        // After leaving and coming back, the list still picks up a new request live, which shows
        // as the second of two rows.
        esciERientra(m);
        richiesta("20260401100000", "Festa");
        attendi(100);
        assertEquals(Arrays.asList("Da : Bold Eagles", "Da : Bold Eagles"), righe(m, R.id.rwTotale_mess));
        tocca(bottone(m, 1, R.id.mioMess_btnRifiuta));

        int inviate = ServerNotifiche.ricevute().size();
        // Accepting Torneo succeeds now that A_Elenco is "0", and it empties the list.
        tocca(bottone(m, 0, R.id.mioMess_btnAccetta));
        finche(() -> toasts().contains("Notifica inviata!"));
        assertEquals("notifica", ServerNotifiche.ricevute().get(inviate));
        assertEquals(mappa("nome", "jsoc", "team", "0"),
                valore(radice.child("A_Global").child("20260101100000").child("Squadre").child("jsoc")));
        assertEquals("20260101100000", valore(radice.child("A_Elenco").child("jsoc")));
        assertNull(valore(richieste()));
        assertTrue(toasts().contains("Nessuna richiesta!"));
    }
}
