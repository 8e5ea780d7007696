/*
 * Checks the Comportamento_scorretto screen reached from Home's menu, whose rows read "name -
 * count". It runs once as a capo who can add and delete, and once as a plain member who can only
 * read. Counts come from each user's CS entries filed under the current year, given by anno(), and
 * helpers here only locate that screen's rows.
 */
package gartevel.jsoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** The conduct tally, opened from Home's menu. */
public class CalateTest extends Ospite {

    private static Comportamento_scorretto apri(Home h) {
        return dalMenu(h, R.id.btnCS_home, Comportamento_scorretto.class);
    }

    private static View riga(Comportamento_scorretto c, int i) {
        return riga(c, R.id.rwTot_cs, i);
    }

    private static List<String> nomi(Comportamento_scorretto c) {
        return righe(c, R.id.rwTot_cs);
    }

    @Test
    public void capoAggiungeCalateEdEliminaMembri() throws Exception {
        // prima is the year before anno(). Luigi's only entry is filed under it, so it must not
        // count, and his CS node must be gone once the screen has opened.
        String prima = String.valueOf(Integer.parseInt(anno()) - 1);
        membro("Zeta", "capo");
        String mario = membro("Mario", "0");
        String luigi = membro("Luigi", "0");
        dati.child("Utenti").child(mario).child("CS").child(anno()).child("20260101100000").setValue("20260101100000");
        dati.child("Utenti").child(luigi).child("CS").child(prima).child("20250101100000").setValue("20250101100000");
        dati.child("Evento").child("Assente").child(luigi).setValue(mappa("nome", "Luigi", "uid", luigi));
        dati.child("Presenze").child(anno()).child(luigi).child("nome").setValue("Luigi");
        Comportamento_scorretto c = apri(accedi("zeta", PASSWORD));

        assertEquals("Calate " + anno(), testoDi(c, R.id.tvTitolo_cs));
        assertEquals(Arrays.asList("Luigi - 0", "Mario - 1", "Zeta - 0"), nomi(c));
        assertNull(valore(dati.child("Utenti").child(luigi).child("CS")));
        // Row 1 (Mario) shows the delete button, while row 2, the signed-in capo Zeta's own row,
        // keeps it invisible.
        assertEquals(View.VISIBLE, riga(c, 1).findViewById(R.id.mioUtenteCS_ibElimina).getVisibility());
        assertEquals(View.INVISIBLE, riga(c, 2).findViewById(R.id.mioUtenteCS_ibElimina).getVisibility());

        int ascolti = ascolti();
        tocca(riga(c, 1).findViewById(R.id.mioUtenteCS_btnPiu));
        // The first tap on + only asks for confirmation and leaves the count at 1. The second tap
        // raises it to 2, and ascolti() must then return the same number as before.
        assertEquals("Tocca di nuovo per sculacciare Mario", ultimoToast());
        assertEquals("Mario - 1", nomi(c).get(1));
        tocca(riga(c, 1).findViewById(R.id.mioUtenteCS_btnPiu));
        attendi(100);
        assertEquals("Mario - 2", nomi(c).get(1));
        assertEquals(ascolti, ascolti());

        tocca(riga(c, 0).findViewById(R.id.mioUtenteCS_ibElimina));
        assertEquals("Tocca di nuovo per eliminare Luigi", ultimoToast());
        tocca(riga(c, 0).findViewById(R.id.mioUtenteCS_ibElimina));
        assertEquals("Eliminato Luigi", ultimoToast());
        // Deleting Luigi removes his user record and his entries under Evento and Presenze. He was
        // the only one in each, so both parent nodes become empty and read as null.
        assertNull(valore(dati.child("Utenti").child(luigi)));
        assertNull(valore(dati.child("Evento")));
        assertNull(valore(dati.child("Presenze")));
        assertEquals(Arrays.asList("Mario - 2", "Zeta - 0"), nomi(c));
        // The list must look the same after leaving and reopening the screen.
        esciERientra(c);
        assertEquals(Arrays.asList("Mario - 2", "Zeta - 0"), nomi(c));
    }

    @Test
    public void membroVedeSoloIConteggi() throws Exception {
        String mario = membro("Mario", "0");
        dati.child("Utenti").child(mario).child("CS").child(anno()).child("20260101100000").setValue("20260101100000");
        Comportamento_scorretto c = apri(accedi("mario", PASSWORD));
        assertEquals(Arrays.asList("Mario - 1"), nomi(c));
        // For a level "0" user, both the + and delete buttons are GONE, not just invisible.
        assertEquals(View.GONE, riga(c, 0).findViewById(R.id.mioUtenteCS_btnPiu).getVisibility());
        assertEquals(View.GONE, riga(c, 0).findViewById(R.id.mioUtenteCS_ibElimina).getVisibility());

        int ascolti = ascolti();
        // An entry written straight to the database must show up as Mario - 2 without reopening
        // the screen, with ascolti() unchanged.
        dati.child("Utenti").child(mario).child("CS").child(anno()).child("20260201100000").setValue("20260201100000");
        attendi(100);
        assertEquals(Arrays.asList("Mario - 2"), nomi(c));
        assertEquals(ascolti, ascolti());
    }
}
