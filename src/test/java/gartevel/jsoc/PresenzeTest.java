/*
 * Opens the yearly attendance screen, Presenze, from Home's menu after signing in, with this
 * year's records written under Presenze in the test database. It checks the rows the screen shows,
 * what happens when the read is refused, and what happens in a year with no records.
 */
package gartevel.jsoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.ViewGroup;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The yearly attendance, opened from Home's menu. */
public class PresenzeTest extends Ospite {

    /**
     * Static and package-visible, so other test classes in the package can open the same screen.
     */
    static Presenze apri(Home h) {
        return dalMenu(h, R.id.btnPresenze_home, Presenze.class);
    }

    @Test
    public void presenzeEAssenzeDiQuestAnno() {
        String mario = membro("Mario", "0");
        String luigi = membro("Luigi", "0");
        dati.child("Presenze").child(anno()).child(mario).setValue(mappa("nome", "Mario",
                "presente", mappa("20260101100000", "20260101100000", "20260201100000", "20260201100000"),
                "assente", mappa("20260301100000", "20260301100000")));
        dati.child("Presenze").child(anno()).child(luigi).setValue(mappa("nome", "Luigi",
                "assente", mappa("20260101100000", "20260101100000")));
        Presenze p = apri(accedi("mario", PASSWORD));

        ViewGroup lista = p.findViewById(R.id.rwTot_pres);
        List<String> righe = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++) {
            ViewGroup riga = (ViewGroup) lista.getChildAt(i);
            for (int id : new int[]{R.id.mioUtentePres_tvTit, R.id.mioUtentePres_tvPre, R.id.mioUtentePres_tvAss}) {
                righe.add(testoDi(riga, id));
            }
        }
        // Each row gives name, presences and absences, counted as keys under presente and assente.
        // Mario has two and one, Luigi none and one, and Luigi's row is expected first.
        assertEquals(Arrays.asList("Luigi", "0", "1", "Mario", "2", "1"), righe);
        esciERientra(p);
        // After leaving and coming back, the list must still hold two rows, with none added twice.
        assertEquals(2, lista.getChildCount());
    }

    @Test
    public void letturaRifiutataChiudeLAttesa() {
        membro("Mario", "0");
        Home h = accedi("mario", PASSWORD);
        // After nega on the Presenze path, opening the screen must show the connection-error toast
        // and leave the latest dialog hidden.
        FirebaseDatabase.getInstance().nega("Z_JSOC/Presenze");
        apri(h);
        assertEquals("Errore di connessione, riprova!", ultimoToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void annoVuotoTogliLAnnoPrima() {
        membro("Mario", "0");
        String prima = String.valueOf(Integer.parseInt(anno()) - 1);
        dati.child("Presenze").child(prima).child("x").child("nome").setValue("Vecchio");
        apri(accedi("mario", PASSWORD));
        assertEquals("Nessuna presenza ancora!", ultimoToast());
        // With nothing for this year, the screen shows a toast, and the previous year's node must
        // be gone from the database.
        assertNull(valore(dati.child("Presenze").child(prima)));
    }
}
