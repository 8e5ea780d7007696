/*
 * Exercises the Home screen end to end under Robolectric. Each test seeds the database with
 * members and sometimes an event, logs in through Welcome with the Ospite helpers, and taps views.
 * It then reads back both the screen and the Evento, Presenze and Utenti nodes. The helpers evento
 * and utenti build Evento in the same shape the assertions expect from Home, so a test can start
 * from a prepared event or compare Home's own writes against it. Tests that send notifications
 * start the local server first and look for their message at the count received before the action.
 */
package gartevel.jsoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import notifiche.ServerNotifiche;

/** The team event and the menus of Home. */
public class HomeTest extends Ospite {

    /**
     * Stamp of the seeded event, 14 digits like those creaEvento checks Home generates; Presenze
     * entries use it as both key and value.
     */
    private static final String QUALE = "20261201100000";

    /** The team event as Home writes it, with each user Presente or Assente. */
    private void evento(String[] presenti, String[] assenti) {
        // Fixed date and description let the tests compare the header texts directly; the date is
        // in dd-MM-yyyy form, as Home writes it.
        Map<String, Object> evento = mappa("data", "01-12-2026", "descrizione", "Allenamento", "quale", QUALE);
        evento.put("Presente", utenti(presenti));
        evento.put("Assente", utenti(assenti));
        dati.child("Evento").setValue(evento);
    }

    private Map<String, Object> utenti(String[] uids) {
        Map<String, Object> elenco = mappa();
        for (String uid : uids) {
            // Copies nome from the member's Utenti record, so membro must have created each uid
            // before this call.
            elenco.put(uid, mappa("nome", valore(dati.child("Utenti").child(uid).child("nome")), "uid", uid));
        }
        return elenco;
    }

    private DatabaseReference presenze(String uid) {
        // Records sit under the current year's node, so the tests read the same path Home writes
        // to today.
        return dati.child("Presenze").child(anno()).child(uid);
    }

    /** Opens the text panel from a menu button and leaves it ready for typing. */
    private static void pannello(Home h, int bottone) {
        apriMenu(h);
        tocca(h, bottone);
        // Waits out the menu animation before checking that the text field is shown.
        attendi(1000);
        assertTrue(h.findViewById(R.id.etCambio_home).isShown());
    }

    private static void fatto(Home h, String testo) {
        scrivi(h, R.id.etCambio_home, testo);
        tocca(h, R.id.btnFatto_home);
        // The wait lets Home finish its write and its panel animation before the caller asserts.
        attendi(1000);
    }

    @Test
    public void eventoPresenteEAssente() {
        String mario = membro("Mario", "normale");
        String luigi = membro("Luigi", "normale");
        // Both members start absent, so the absent count and the total tvNumero are both 2.
        evento(new String[0], new String[]{mario, luigi});
        Home h = accedi("mario", PASSWORD);
        assertEquals("01-12-2026", testoDi(h, R.id.tvData_home));
        assertEquals("Allenamento", testoDi(h, R.id.tvDesc_home));
        assertEquals("Presente - 0", testoDi(h, R.id.btnPresente_home));
        assertEquals("Assente - 2", testoDi(h, R.id.btnAssente_home));
        assertEquals("2", testoDi(h, R.id.tvNumero_home));
        assertEquals(Arrays.asList("Luigi", "Mario"), righe(h, R.id.rwAssente_home));

        // The logged-in user moves from Assente to Presente and gains presente/QUALE in Presenze;
        // counts become 1 and 1 while the total stays 2.
        tocca(h, R.id.btnPresente_home);
        assertEquals(mappa("nome", "Mario", "uid", mario), valore(dati.child("Evento").child("Presente").child(mario)));
        assertNull(valore(dati.child("Evento").child("Assente").child(mario)));
        assertEquals(QUALE, valore(presenze(mario).child("presente").child(QUALE)));
        assertEquals(Collections.singletonList("Mario"), righe(h, R.id.rwPresente_home));
        assertEquals("Presente - 1", testoDi(h, R.id.btnPresente_home));
        assertEquals("Assente - 1", testoDi(h, R.id.btnAssente_home));
        assertEquals("2", testoDi(h, R.id.tvNumero_home));

        // Tapping Assente reverses it: the Presente node empties and disappears, the presente
        // record goes, and assente gets QUALE.
        tocca(h, R.id.btnAssente_home);
        assertNull(valore(dati.child("Evento").child("Presente")));
        assertNull(valore(presenze(mario).child("presente")));
        assertEquals(QUALE, valore(presenze(mario).child("assente").child(QUALE)));
        assertEquals("Assente - 2", testoDi(h, R.id.btnAssente_home));
    }

    @Test
    public void creaEvento() throws Exception {
        // Creating an event sends a notification, so the server must be running.
        serverAcceso();
        String zeta = membro("Zeta", "capo");
        String mario = membro("Mario", "0");
        Home h = accedi("zeta", PASSWORD);
        // The event panel stays gone while there is no Evento node.
        assertEquals(View.GONE, h.findViewById(R.id.rlEvento_home).getVisibility());
        pannello(h, R.id.btnEvento_home);
        // Empty and blank descriptions are both rejected with a toast, and nothing is written.
        for (String vuota : new String[]{"", " "}) {
            fatto(h, vuota);
            assertEquals("Descrizione vuota!", ultimoToast());
        }
        assertNull(valore(dati.child("Evento")));

        int inviate = ServerNotifiche.ricevute().size();
        fatto(h, "Partita");
        // The notification answer comes from another thread, so the test polls instead of waiting
        // a fixed time.
        finche(() -> toasts().contains("Notifica inviata!"));
        assertEquals("notifica", ServerNotifiche.ricevute().get(inviate));
        String quale = (String) valore(dati.child("Evento").child("quale"));
        assertTrue(quale.matches("\\d{14}"));
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()), valore(dati.child("Evento").child("data")));
        assertEquals("Partita", valore(dati.child("Evento").child("descrizione")));
        // A new event puts every member in Assente, the creator included, and gives each a
        // Presenze assente entry plus a copy of the nome.
        assertEquals(utenti(new String[]{zeta, mario}), valore(dati.child("Evento").child("Assente")));
        for (String uid : new String[]{zeta, mario}) {
            assertEquals(quale, valore(presenze(uid).child("assente").child(quale)));
            assertEquals(valore(dati.child("Utenti").child(uid).child("nome")), valore(presenze(uid).child("nome")));
        }
        assertEquals("Partita", testoDi(h, R.id.tvDesc_home));
        assertEquals(View.INVISIBLE, h.findViewById(R.id.rlImpo_home).getVisibility());
    }

    @Test
    public void annullaEdEliminaEvento() {
        String zeta = membro("Zeta", "capo");
        String mario = membro("Mario", "0");
        evento(new String[]{zeta}, new String[]{mario});
        // Mario's older stamp belongs to another event and must survive the cancellation.
        presenze(zeta).child("presente").child(QUALE).setValue(QUALE);
        presenze(mario).child("assente").child(QUALE).setValue(QUALE);
        presenze(mario).child("assente").child("20260101100000").setValue("20260101100000");
        Home h = accedi("zeta", PASSWORD);

        apriMenu(h);
        // Cancelling removes Evento and only this event's Presenze entries: Zeta's record held
        // just QUALE, so it vanishes, while Mario keeps the older stamp.
        tocca(h, R.id.btnAnnullaEvento_home);
        attendi(1000);
        assertNull(valore(dati.child("Evento")));
        assertNull(valore(presenze(zeta)));
        assertEquals(mappa("20260101100000", "20260101100000"), valore(presenze(mario).child("assente")));
        assertTrue(h.findViewById(R.id.tvBtnNome_home).isShown());

        apriMenu(h);
        // A second cancel with no event only shows a toast.
        tocca(h, R.id.btnAnnullaEvento_home);
        assertEquals("Nessun evento da eliminare!", ultimoToast());

        evento(new String[]{zeta}, new String[]{mario});
        // Re-seeding while Home is open; the wait lets Home's listener show the panel, since tocca
        // needs the delete button on screen.
        attendi(500);
        tocca(h, R.id.ibEliminaEvento_home);
        assertNull(valore(dati.child("Evento")));
        assertEquals(View.GONE, h.findViewById(R.id.rlEvento_home).getVisibility());
    }

    @Test
    public void dueToccateSpostanoUnPresenteTraGliAssenti() {
        String zeta = membro("Zeta", "capo");
        String luigi = membro("Luigi", "0");
        evento(new String[]{zeta, luigi}, new String[0]);
        presenze(luigi).child("presente").child(QUALE).setValue(QUALE);
        Home h = accedi("zeta", PASSWORD);
        assertEquals(Arrays.asList("Luigi", "Zeta"), righe(h, R.id.rwPresente_home));
        // Row 0 is Luigi, because rows are listed by name.
        View riga = riga(h, R.id.rwPresente_home, 0);

        // The first tap only warns and leaves the database unchanged.
        tocca(riga);
        assertEquals("Tocca di nuovo per spostare Luigi", ultimoToast());
        assertEquals("Luigi", valore(dati.child("Evento").child("Presente").child(luigi).child("nome")));
        // A second tap on the same row moves Luigi to Assente and leaves his Presenze record
        // holding only the assente entry for QUALE.
        tocca(riga);
        assertNull(valore(dati.child("Evento").child("Presente").child(luigi)));
        assertEquals(mappa("nome", "Luigi", "uid", luigi), valore(dati.child("Evento").child("Assente").child(luigi)));
        assertEquals(mappa("assente", mappa(QUALE, QUALE)), valore(presenze(luigi)));
        assertEquals(Collections.singletonList("Luigi"), righe(h, R.id.rwAssente_home));
    }

    @Test
    public void nuovoMembroPoiEntra() {
        String zeta = membro("Zeta", "capo");
        membro("Mario", "0");
        Home h = accedi("zeta", PASSWORD);
        pannello(h, R.id.btnAggiungi_home);
        for (String vuoto : new String[]{"", "  "}) {
            fatto(h, vuoto);
            assertEquals("Nome utente non scritto!", ultimoToast());
        }
        // A name already in Utenti is refused; contains is used because it need not be the last
        // toast.
        fatto(h, "Mario");
        assertTrue(toasts().contains("Questo utente esiste già in archivio!"));

        fatto(h, "Anna");
        assertEquals("Membro Anna aggiunto!", ultimoToast());
        // Adding the account leaves Home signed in as the capo, not as the new member.
        assertEquals(zeta, FirebaseAuth.getInstance().getCurrentUser().getUid());
        Map<?, ?> anna = null;
        // The new member's uid is unknown, so the test finds the record by nome.
        for (Object utente : ((Map<?, ?>) valore(dati.child("Utenti"))).values()) {
            if ("Anna".equals(((Map<?, ?>) utente).get("nome"))) {
                anna = (Map<?, ?>) utente;
            }
        }
        assertEquals("0", anna.get("livello"));
        assertEquals("si", anna.get("attivo"));
        assertEquals("anna@esempio.example", anna.get("email"));
        // The stored password must not equal the plain default one.
        assertNotEquals("YOUR_DEFAULT_PASSWORD", anna.get("password"));

        pannello(h, R.id.btnEvento_home);
        fatto(h, "Partita");
        // Each Assente entry of a new event, the new member's included, holds only nome and uid.
        for (Object assente : ((Map<?, ?>) valore(dati.child("Evento").child("Assente"))).values()) {
            assertEquals(new HashSet<>(Arrays.asList("nome", "uid")), ((Map<?, ?>) assente).keySet());
        }

        FirebaseAuth.getInstance().signOut();
        // Signing out first makes Welcome log in fresh as the new member.
        Home nuova = accedi("anna", "YOUR_DEFAULT_PASSWORD");
        assertEquals("Anna", testoDi(nuova, R.id.tvBtnNome_home));
    }

    @Test
    public void cambioPassword() {
        String mario = membro("Mario", "0");
        Home h = accedi("mario", PASSWORD);
        apriMenu(h);
        tocca(h, R.id.ibImpo_home);
        attendi(1000);
        tocca(h, R.id.btnCambioPass_home);
        attendi(1000);
        // Pairs of input and expected toast; "corta" has 5 characters, under the minimum of 6.
        String[][] rifiuti = {{"", "Password vuota!"}, {" ", "Password vuota!"}, {"corta", "Password corta, 6 caratteri minimo!"}};
        for (String[] caso : rifiuti) {
            fatto(h, caso[0]);
            assertEquals(caso[1], ultimoToast());
        }
        fatto(h, "nuova123");
        assertEquals("Password cambiata!", ultimoToast());
        // Utenti must hold neither the new nor the old plain password, while the saved login keeps
        // the new plain one.
        assertNotEquals("nuova123", valore(dati.child("Utenti").child(mario).child("password")));
        assertNotEquals(PASSWORD, valore(dati.child("Utenti").child(mario).child("password")));
        assertEquals("nuova123", accesso().getString("password", ""));

        FirebaseAuth.getInstance().signOut();
        // Logging in with the new password shows the account itself changed.
        assertEquals("Mario", testoDi(accedi("mario", "nuova123"), R.id.tvBtnNome_home));
    }

    @Test
    public void chiusaRilasciaSuoniEAscolti() throws Exception {
        membro("Mario", "0");
        accedi("mario", PASSWORD);
        // The first Home's listeners; a second Home must add its own.
        int prima = ascolti();
        ActivityController<Home> seconda = Robolectric.buildActivity(Home.class).setup();
        attendi(500);
        assertTrue(ascolti() > prima);
        seconda.pause().stop().destroy();
        // Destroying the second Home returns the count to its earlier value, and every MediaPlayer
        // field it declares must reach END.
        assertEquals(prima, ascolti());
        for (Field campo : Home.class.getDeclaredFields()) {
            if (campo.getType() == MediaPlayer.class) {
                campo.setAccessible(true);
                assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) campo.get(seconda.get())).getState());
            }
        }
    }

    @Test
    public void campanaNotificaLaSquadra() throws Exception {
        serverAcceso();
        membro("Zeta", "capo");
        Home h = accedi("zeta", PASSWORD);
        int inviate = ServerNotifiche.ricevute().size();
        apriMenu(h);
        tocca(h, R.id.ibNotifica_home);
        // The send is answered off the main thread, so the test polls for the toast.
        finche(() -> "Notifica inviata!".equals(ultimoToast()));
        assertEquals("notifica", ServerNotifiche.ricevute().get(inviate));
        attendi(1000);
        // The menu has closed after sending.
        assertTrue(h.findViewById(R.id.tvBtnNome_home).isShown());

        // With the server stopped, the next send ends in the error toast.
        ServerNotifiche.stop();
        apriMenu(h);
        tocca(h, R.id.ibNotifica_home);
        finche(() -> "Errore invio notifica!".equals(ultimoToast()));
    }

    @Test
    public void indietroChiudeIlMenuPoiEsce() {
        membro("Mario", "0");
        Home h = accedi("mario", PASSWORD);
        // A normal member sees no messages button and no event button.
        assertEquals(View.INVISIBLE, h.findViewById(R.id.ibMessaggi_home).getVisibility());
        assertEquals(View.GONE, h.findViewById(R.id.btnEvento_home).getVisibility());
        apriMenu(h);
        // The first back closes the menu, and the second only warns before exiting.
        indietro(h);
        attendi(500);
        assertTrue(h.findViewById(R.id.tvBtnNome_home).isShown());
        assertEquals(View.INVISIBLE, h.findViewById(R.id.swMenu_home).getVisibility());
        indietro(h);
        assertEquals("Tocca di nuovo per uscire", ultimoToast());
    }
}
