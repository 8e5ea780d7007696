/*
 * Drives the login screen, Welcome, against the database tree dati and checks what each attempt
 * leaves behind. The checks cover which screen starts, the toast shown, the signed-in Firebase
 * user, the saved access preferences and the user's database record. Users are created with
 * membro, and results are read through the shared helpers of Ospite.
 */
package gartevel.jsoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Logging in from Welcome. */
public class AccessoTest extends Ospite {

    @Test
    public void accessoPerOgniLivello() {
        // Each row is the stored name, the level given to membro, and the display name expected
        // after login; for the capo row the expected name Z.E.T.A. differs from the stored Zeta.
        String[][] casi = {{"Mario", "0", "Mario"}, {"Luigi", "normale", "Luigi"}, {"Zeta", "capo", "Z.E.T.A."}};
        for (String[] caso : casi) {
            String uid = membro(caso[0], caso[1]);
            Home home = accedi(" " + caso[0].toUpperCase() + " ", PASSWORD);
            assertEquals(caso[2], testoDi(home, R.id.tvBtnNome_home));
            assertEquals(caso[2], FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
            assertEquals(caso[1], accesso().getString("livello", ""));
            assertEquals(caso[0].toLowerCase() + "@esempio.example", accesso().getString("email", ""));
            assertEquals(PASSWORD, accesso().getString("password", ""));
            assertEquals(FirebaseInstanceId.getInstance().getToken(), valore(dati.child("Utenti").child(uid).child("telefono")));
            assertTrue(FirebaseMessaging.getInstance().getTopics().contains("jsoc"));
            // Signing out ends each round, so the next user's login starts with no current user.
            FirebaseAuth.getInstance().signOut();
        }
    }

    private static Welcome prova(String nome, String password) {
        Welcome w = entra(nome, password);
        // No next started activity means Home was not opened, so every call through here is a
        // login that must be refused.
        assertNull("Home started", shadowOf(w).getNextStartedActivity());
        return w;
    }

    @Test
    public void accessiRifiutati() {
        String bloccato = membro("Bruno", "0");
        dati.child("Utenti").child(bloccato).child("attivo").setValue("no");
        String eliminato = membro("Carlo", "0");
        dati.child("Utenti").child(eliminato).removeValue();
        membro("Mario", "0");

        // Whitespace-only names and passwords count as empty. The bruno and carlo rows use the
        // blocked and removed records set up above, and utente22 has no record created at all.
        String[][] casi = {
                {"", PASSWORD, "Nome vuoto!"},
                {"   ", PASSWORD, "Nome vuoto!"},
                {"mario", "", "Password vuota!"},
                {"mario", " ", "Password vuota!"},
                {"utente22", PASSWORD, "Your account it's a iOS's account, you can't access here!"},
                {"mario", "sbagliata", "Parametri di accesso ERRATI, riprova!"},
                {"bruno", PASSWORD, "Sei stato bloccato!"},
                {"carlo", PASSWORD, "Il tuo account è stato eliminato!"},
        };
        for (String[] caso : casi) {
            prova(caso[0], caso[1]);
            // The row's name/password is the assertion message, and each refusal must also leave
            // no signed-in user.
            assertEquals(caso[0] + "/" + caso[1], caso[2], ultimoToast());
            assertNull(FirebaseAuth.getInstance().getCurrentUser());
        }

        FirebaseDatabase.getInstance().nega("Z_JSOC/Utenti");
        // With nega set on Z_JSOC/Utenti, a valid login must give the connection error and leave
        // the progress dialog closed.
        prova("mario", PASSWORD);
        assertEquals("Errore di connessione, riprova!", ultimoToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void progressChiusoPrimaDiMostrarlo() {
        // Passes only if dismissing a Creo_progress that was never shown throws nothing.
        new Creo_progress(welcome().get()).dismiss();
    }

    @Test
    public void giaConnessoEntraSubitoOppureEsce() {
        membro("Mario", "normale");
        FirebaseAuth.getInstance().signInWithEmailAndPassword("mario@esempio.example", PASSWORD);
        attendi(10);
        Welcome w = welcome().get();
        // With a user already signed in and a record present, Welcome opens Home by itself,
        // without any login.
        assertEquals(Home.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());

        FirebaseAuth.getInstance().signInWithEmailAndPassword("mario@esempio.example", PASSWORD);
        dati.child("Utenti").removeValue();
        attendi(10);
        w = welcome().get();
        // Same signed-in user, but with the whole Utenti node removed: Welcome must stay, show the
        // deletion toast and sign the user out.
        assertNull(shadowOf(w).getNextStartedActivity());
        assertEquals("Sei stato eliminato!", ultimoToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        FirebaseAuth.getInstance().signInWithEmailAndPassword("mario@esempio.example", PASSWORD);
        FirebaseDatabase.getInstance().nega("Z_JSOC/Utenti");
        w = welcome().get();
        assertNull(shadowOf(w).getNextStartedActivity());
        assertEquals("Errore di connessione, riprova!", ultimoToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void dueVolteIndietroEsce() {
        Welcome w = welcome().get();
        indietro(w);
        assertEquals("Tocca di nuovo per uscire", ultimoToast());
        // The first back press only warns; the second starts an intent in the home-screen
        // category.
        assertNull(shadowOf(w).getNextStartedActivity());
        indietro(w);
        Intent casa = shadowOf(w).getNextStartedActivity();
        assertTrue(casa.hasCategory(Intent.CATEGORY_HOME));
    }
}
