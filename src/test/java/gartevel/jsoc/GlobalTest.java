/*
 * Exercises Global, the shared-event screen opened from Home. A_Global holds events by key,
 * A_Elenco maps each team code to its current event key or "0", and A_Messaggi holds invitations
 * per team. Tests seed or read that tree through radice, drive the screen with taps, then check
 * both screen and records; this app's team is jsoc throughout. Creation is also checked against
 * ServerNotifiche's received list, and repeated ascolti() readings must not change.
 */
package gartevel.jsoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import notifiche.ServerNotifiche;

/** The shared event, creating it and leaving or deleting it, opened from Home. */
public class GlobalTest extends Ospite {

    /**
     * Key of the pre-existing Bold Eagles event; it is both the child name under A_Global and the
     * value each joined team holds in A_Elenco.
     */
    private static final String VECCHIO = "20260101100000";

    /**
     * Logs in as nome, taps the shared-event button on Home, and returns the Global activity that
     * Home started.
     */
    static Global apriGlobal(String nome) {
        Home h = accedi(nome, PASSWORD);
        tocca(h, R.id.ibGlobal_home);
        return seguente(h, Global.class);
    }

    /** An event that the Bold Eagles' app created and this team joined, with Rossi present. */
    private void eventoDeiBoldEagles() {
        // Both teams are listed under Squadre with team "0", and Rossi (id r1) is the only
        // presence. Quanti lists present ids per team, here just r1 for boldeagles.
        radice.child("A_Global").child(VECCHIO).setValue(mappa("chiave", VECCHIO, "creato", "boldeagles",
                "descrizione", "Torneo",
                "Squadre", mappa("boldeagles", mappa("nome", "boldeagles", "team", "0"),
                        "jsoc", mappa("nome", "jsoc", "team", "0")),
                "Presenze", mappa("r1", mappa("nome", "Rossi", "team", "boldeagles")),
                "Quanti", mappa("boldeagles", mappa("r1", "r1"))));
        // Pointing both teams' A_Elenco entries at VECCHIO is what makes jsoc see this event as
        // its current one.
        radice.child("A_Elenco").child("boldeagles").setValue(VECCHIO);
        radice.child("A_Elenco").child("jsoc").setValue(VECCHIO);
    }

    @Test
    public void eventoCondivisoPresenzeEInfo() throws Exception {
        String mario = membro("Mario", "0");
        eventoDeiBoldEagles();
        Global g = apriGlobal("mario");
        int ascolti = ascolti();
        DatabaseReference evento = radice.child("A_Global").child(VECCHIO);
        // The title is built from creato, boldeagles, as Evento Bold Eagles. For Mario, a level
        // "0" member, both the create and the leave buttons are invisible.
        assertEquals("Evento Bold Eagles", testoDi(g, R.id.tvTitolo_global));
        assertEquals("Torneo", testoDi(g, R.id.tvDescrizione_global));
        assertEquals("1", testoDi(g, R.id.tvNumUtenti_global));
        assertEquals(Collections.singletonList("Rossi"), righe(g, R.id.rwTotale_global));
        assertEquals(View.INVISIBLE, g.findViewById(R.id.btnCreaEvento_global).getVisibility());
        assertEquals(View.INVISIBLE, g.findViewById(R.id.btnEsciEvento_global).getVisibility());

        tocca(g, R.id.btnPreAss_global);
        // Marking present writes two records: Presenze/<uid> with the name and team jsoc, and
        // Quanti/jsoc/<uid> holding the uid. The count then goes from 1 to 2.
        assertEquals(mappa("nome", "Mario", "team", "jsoc"), valore(evento.child("Presenze").child(mario)));
        assertEquals(mario, valore(evento.child("Quanti").child("jsoc").child(mario)));
        assertEquals("Assente", testoDi(g, R.id.btnPreAss_global));
        assertEquals("2", testoDi(g, R.id.tvNumUtenti_global));
        assertEquals(Arrays.asList("Mario", "Rossi"), righe(g, R.id.rwTotale_global));
        assertEquals(ascolti, ascolti());

        tocca(g, R.id.ibInfo_global);
        attendi(100);
        // Info lists the present people per team, one each here; pressing back closes only the
        // info panel.
        assertEquals(Arrays.asList("1 - Bold Eagles", "1 - J.S.O.C."), righe(g, R.id.rwSquadre_global));
        indietro(g);
        assertEquals(View.GONE, g.findViewById(R.id.rlInfo_global).getVisibility());

        tocca(g, R.id.btnPreAss_global);
        assertNull(valore(evento.child("Presenze").child(mario)));
        // Marking absent removes both records, and since Mario was jsoc's only entry, the whole
        // Quanti/jsoc node goes.
        assertNull(valore(evento.child("Quanti").child("jsoc")));
        assertEquals("Presente", testoDi(g, R.id.btnPreAss_global));
        assertEquals("1", testoDi(g, R.id.tvNumUtenti_global));

        // Setting A_Elenco/jsoc to "0" must clear the screen while it is open and show the
        // no-event toast.
        radice.child("A_Elenco").child("jsoc").setValue("0");
        attendi(100);
        assertEquals("Nessun Evento", testoDi(g, R.id.tvTitolo_global));
        assertEquals(View.INVISIBLE, g.findViewById(R.id.rlEvento_global).getVisibility());
        assertEquals("Nessun evento!", ultimoToast());

        radice.child("A_Global").child("20260201100000").setValue(mappa("chiave", "20260201100000", "creato", "skulls",
                "descrizione", "Finale", "Presenze", mappa("s1", mappa("nome", "Verdi", "team", "skulls"))));
        radice.child("A_Elenco").child("jsoc").setValue("20260201100000");
        attendi(100);
        assertEquals("Finale", testoDi(g, R.id.tvDescrizione_global));
        // After switching to the skulls event, a presence written into the old event must change
        // nothing on screen, so the old event is no longer followed.
        evento.child("Presenze").child("r2").setValue(mappa("nome", "Bianchi", "team", "boldeagles"));
        attendi(100);
        assertEquals("1", testoDi(g, R.id.tvNumUtenti_global));
        assertEquals(Collections.singletonList("Verdi"), righe(g, R.id.rwTotale_global));
        assertEquals(ascolti, ascolti());
    }

    /** The user taps the description field, which takes the focus, and types. */
    private static void scriviDescrizione(Global g, String descrizione) {
        EditText testo = g.findViewById(R.id.etCrea_global);
        // requestFocus must succeed. The shadow's current focus is set as well, so the activity
        // reports this field as focused, as after a real tap.
        assertTrue(testo.requestFocus());
        shadowOf(g).setCurrentFocus(testo);
        testo.setText(descrizione);
    }

    /** Fills the creation panels as the user does: description, then the teams at the given rows. */
    private static void crea(Global g, String descrizione, int... squadre) throws Exception {
        scegli(g, descrizione, squadre);
        // Waits with finche until the toast list contains the creation message.
        finche(() -> toasts().contains("Evento condiviso Creato"));
        attendi(100);
    }

    private static void scegli(Global g, String descrizione, int... squadre) {
        scriviDescrizione(g, descrizione);
        tocca(g, R.id.btnProseguiCrea_global);
        ListView lista = g.findViewById(R.id.lvSq_global);
        for (int riga : squadre) {
            // Each number is a row position in lvSq_global, clicked through its child view. The
            // counter must then read the number of rows clicked.
            lista.performItemClick(lista.getChildAt(riga), riga, 0);
            attendi(100);
        }
        assertEquals("Squadre scelte : " + squadre.length, testoDi(g, R.id.tvNumSq_global));
        tocca(g, R.id.btnFinitoCrea_global);
    }

    private String evento() {
        // Returns the event key stored for jsoc in A_Elenco, or "0" when the team has none.
        return (String) valore(radice.child("A_Elenco").child("jsoc"));
    }

    @Test
    public void creaEPoiEliminaPerTutti() throws Exception {
        serverAcceso();
        String pietro = membro("Pietro", "capo");
        Global g = apriGlobal("pietro");
        assertEquals("Nessun Evento", testoDi(g, R.id.tvTitolo_global));
        tocca(g, R.id.btnCreaEvento_global);
        tocca(g, R.id.btnProseguiCrea_global);
        // Proceeding with no description, or finishing with no team chosen, stops with a toast;
        // back from the team panel returns to the description field.
        assertEquals("Descrizione vuota!", ultimoToast());
        scriviDescrizione(g, "Torneo");
        tocca(g, R.id.btnProseguiCrea_global);
        tocca(g, R.id.btnFinitoCrea_global);
        assertEquals("Nessuna squadra selezionata!", ultimoToast());
        indietro(g);
        assertTrue(g.findViewById(R.id.etCrea_global).isShown());

        // Counting notifications first lets the check below look only at the ones this creation
        // sent: notifica followed by one entry per chosen team.
        int inviate = ServerNotifiche.ricevute().size();
        crea(g, "Torneo", 0, 1);
        List<String> ricevute = ServerNotifiche.ricevute();
        assertEquals(Arrays.asList("notifica", "skulls", "boldeagles"), ricevute.subList(inviate, ricevute.size()));
        String chiave = evento();
        DatabaseReference nuovo = radice.child("A_Global").child(chiave);
        assertEquals("jsoc", valore(nuovo.child("creato")));
        assertEquals("Torneo", valore(nuovo.child("descrizione")));
        // The new event records jsoc as creator and as a team with team "0", and the creator is
        // marked present at once.
        assertEquals(mappa("nome", "jsoc", "team", "0"), valore(nuovo.child("Squadre").child("jsoc")));
        assertEquals(mappa("nome", "Pietro", "team", "jsoc"), valore(nuovo.child("Presenze").child(pietro)));
        for (String squadra : new String[]{"skulls", "boldeagles"}) {
            // Each invited team gets an invitation under its own A_Messaggi node, filed under the
            // new key and naming J.S.O.C. as sender.
            assertEquals(mappa("chiave", chiave, "descrizione", "Torneo", "mittente", "J.S.O.C."),
                    valore(radice.child("A_Messaggi").child(squadra).child(chiave)));
        }
        assertEquals("Evento J.S.O.C.", testoDi(g, R.id.tvTitolo_global));
        assertEquals("Assente", testoDi(g, R.id.btnPreAss_global));
        assertEquals("Elimina", testoDi(g, R.id.btnEsciEvento_global));

        // the Skulls' app accepts the request
        nuovo.child("Squadre").child("skulls").setValue(mappa("nome", "skulls", "team", "0"));
        radice.child("A_Elenco").child("skulls").setValue(chiave);
        // Once skulls has joined, deleting must remove the event node and reset A_Elenco to "0"
        // for both jsoc and skulls.
        tocca(g, R.id.btnEsciEvento_global);
        tocca(g, R.id.btnProsegui_global);
        assertTrue(toasts().contains("Evento eliminato!"));
        assertNull(valore(nuovo));
        assertEquals("0", evento());
        assertEquals("0", valore(radice.child("A_Elenco").child("skulls")));

        // With nega set on A_Global, a creation attempt must fail with the connection toast, send
        // no notifications and leave jsoc without an event.
        FirebaseDatabase.getInstance().nega("A_Global");
        inviate = ServerNotifiche.ricevute().size();
        tocca(g, R.id.btnCreaEvento_global);
        scegli(g, "Finale", 0);
        attendi(500);
        assertEquals("Problemi di connessione, riprova!", ultimoToast());
        assertEquals(inviate, ServerNotifiche.ricevute().size());
        assertEquals("0", evento());
    }

    @Test
    public void disattivaTogliLaSquadra() {
        String pietro = membro("Pietro", "capo");
        eventoDeiBoldEagles();
        DatabaseReference evento = radice.child("A_Global").child(VECCHIO);
        evento.child("Presenze").child(pietro).setValue(mappa("nome", "Pietro", "team", "jsoc"));
        evento.child("Quanti").child("jsoc").child(pietro).setValue(pietro);
        Global g = apriGlobal("pietro");
        // A team that joined another team's event gets Disattiva instead of Elimina.
        assertEquals("Disattiva", testoDi(g, R.id.btnEsciEvento_global));

        tocca(g, R.id.btnEsciEvento_global);
        assertTrue(g.findViewById(R.id.btnProsegui_global).isShown());
        // Back closes the confirmation panel without acting; only Prosegui carries out the
        // removal.
        indietro(g);
        assertEquals(View.GONE, g.findViewById(R.id.rlConferme_global).getVisibility());
        tocca(g, R.id.btnEsciEvento_global);
        tocca(g, R.id.btnProsegui_global);
        assertTrue(toasts().contains("La tua squadra è stata rimossa!"));
        // Removal takes out jsoc's presence, Quanti and Squadre entries and its A_Elenco link.
        // Rossi and boldeagles' link stay, so the event itself remains.
        assertEquals(mappa("r1", mappa("nome", "Rossi", "team", "boldeagles")), valore(evento.child("Presenze")));
        assertNull(valore(evento.child("Quanti").child("jsoc")));
        assertNull(valore(evento.child("Squadre").child("jsoc")));
        assertEquals("0", evento());
        assertEquals(VECCHIO, valore(radice.child("A_Elenco").child("boldeagles")));
    }

    @Test
    public void nuovoEventoLasciaPrimaQuelloVecchio() throws Exception {
        serverAcceso();
        membro("Pietro", "capo");
        eventoDeiBoldEagles();
        Global g = apriGlobal("pietro");
        tocca(g, R.id.btnCreaEvento_global);
        // Creating while already in an event first asks for confirmation.
        assertTrue(g.findViewById(R.id.btnProsegui_global).isShown());
        tocca(g, R.id.btnProsegui_global);
        crea(g, "Amichevole", 1);
        DatabaseReference vecchio = radice.child("A_Global").child(VECCHIO);
        // Once the new event exists, jsoc is gone from the old event's Squadre, while the old
        // event, still created by boldeagles, remains.
        assertNull(valore(vecchio.child("Squadre").child("jsoc")));
        assertEquals("boldeagles", valore(vecchio.child("creato")));
        String chiave = evento();
        assertEquals("Amichevole", valore(radice.child("A_Global").child(chiave).child("descrizione")));
        assertEquals("Amichevole", valore(radice.child("A_Messaggi").child("skulls").child(chiave).child("descrizione")));
        assertEquals("Evento J.S.O.C.", testoDi(g, R.id.tvTitolo_global));
    }
}
