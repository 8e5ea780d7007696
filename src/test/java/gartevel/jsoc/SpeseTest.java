/*
 * Exercises the cash book, Spese, and its two-step entry form, Aggiungi_spesa, against the test
 * database. It checks input validation, an income then an expense, browsing year, month and entry
 * rows, and deletion by a second confirming tap until empty months and the year disappear. Data
 * lives under Spese and the year, with in, out and totale as two-decimal strings. Each month is a
 * child of Mese with its own totals, the keys of its entries, and a Dettagli map; the helper mese
 * writes one month that way.
 */
package gartevel.jsoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.firebase.database.DatabaseReference;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

/** The cash book and adding an entry, opened from Home's menu. */
public class SpeseTest extends Ospite {

    /**
     * Listed in calendar order, so the two-digit month minus one gives the node name; for example
     * "03" gives Marzo.
     */
    private static final String[] MESI = {"Gennaio", "Febbraio", "Marzo", "Aprile", "Maggio", "Giugno", "Luglio",
            "Agosto", "Settembre", "Ottobre", "Novembre", "Dicembre"};

    /**
     * Each test first calls membro("Zeta", "capo"), so this sign-in has a member to find.
     */
    private static Spese apriCassa() {
        return dalMenu(accedi("zeta", PASSWORD), R.id.btnSoldi_home, Spese.class);
    }

    /**
     * Fills step one and presses its button; a rejected input leaves step two, rlDue_addSpesa,
     * hidden.
     */
    private static void passo1(Aggiungi_spesa a, String costo, String descrizione) {
        scrivi(a, R.id.etCosto_addspesa, costo);
        scrivi(a, R.id.etDesc_addSpesa, descrizione);
        tocca(a, R.id.btnAdd_addSpesa);
    }

    @Test
    public void nuovaEntrataPoiUscita() throws Exception {
        membro("Zeta", "capo");
        Spese s = apriCassa();
        tocca(s, R.id.btnAdd_spese);
        Aggiungi_spesa a = seguente(s, Aggiungi_spesa.class);

        scrivi(a, R.id.etDesc_addSpesa, "Pizza");
        // The counter counts down from 50: "Pizza" has 5 characters, leaving 45.
        assertEquals("Descrivi ( hai 45 di 50 caratteri )", testoDi(a, R.id.tvDesc_addSpesa));
        // Each case is cost, description and expected toast. Blanks count as empty, 51 x's exceed
        // the 50-character limit, a trailing or lone dot is refused, and three decimals are too
        // many.
        String[][] rifiuti = {
                {"", "Pizza", "Il costo è vuoto!"},
                {" ", "Pizza", "Il costo è vuoto!"},
                {"5", "", "La descrizione è vuota!"},
                {"5", " ", "La descrizione è vuota!"},
                {"5", new String(new char[51]).replace('\0', 'x'), "La descrizione è troppo lunga!"},
                {"12.", "Pizza", "Rimuovi il punto che è inutile!"},
                {".", "Pizza", "Rimuovi il punto che è inutile!"},
                {"1.234", "Pizza", "Troppi centesimi dopo il punto!"},
        };
        for (String[] caso : rifiuti) {
            passo1(a, caso[0], caso[1]);
            assertEquals(caso[0] + "/" + caso[1], caso[2], ultimoToast());
            assertEquals(View.GONE, a.findViewById(R.id.rlDue_addSpesa).getVisibility());
        }

        passo1(a, "12.5", "Pizza");
        // A valid step one moves the title to step 2 of 2. Back returns to step 1 with its button
        // visible again.
        assertEquals("Nuovo 2 di 2", testoDi(a, R.id.tvTitolo_addSpesa));
        indietro(a);
        assertEquals("Nuovo 1 di 2", testoDi(a, R.id.tvTitolo_addSpesa));
        assertTrue(a.findViewById(R.id.btnAdd_addSpesa).isShown());
        passo1(a, "12.5", "Pizza");
        tocca(a, R.id.btnEntrata_addSpesa);
        attendi(500);
        assertTrue(a.isFinishing());

        Date oggi = new Date();
        // The month node is taken from today's date, so the test passes in any month.
        String mese = MESI[Integer.parseInt(new SimpleDateFormat("MM").format(oggi)) - 1];
        DatabaseReference anno = dati.child("Spese").child(anno());
        DatabaseReference nelMese = anno.child("Mese").child(mese);
        // The totals store 12.5 as "12.50", while the entry's own costo keeps the typed "12.5".
        assertEquals("12.50", valore(anno.child("in")));
        assertEquals("12.50", valore(anno.child("totale")));
        assertEquals("12.50", valore(nelMese.child("in")));
        assertEquals("12.50", valore(nelMese.child("totale")));
        assertEquals(new SimpleDateFormat("MM").format(oggi), valore(nelMese.child("ordine")));
        // The entry key is read back from the year's Entrata map, which maps each key to itself.
        // It must appear the same way under the month, and as the chiave of its Dettagli entry.
        String chiave = ((Map<?, ?>) valore(anno.child("Entrata"))).keySet().iterator().next().toString();
        assertEquals(chiave, valore(nelMese.child("Entrata").child(chiave)));
        assertEquals(mappa("cosa", "Entrata", "data", new SimpleDateFormat("dd-MM-yyyy").format(oggi),
                "titolo", "Pizza", "costo", "12.5", "chiave", chiave), valore(nelMese.child("Dettagli").child(chiave)));

        // Without the pause, both entries could get the same key, the second would overwrite the
        // first, and the Dettagli size check below would fail.
        Thread.sleep(1100); // entries are keyed to the second
        tocca(s, R.id.btnAdd_spese);
        a = seguente(s, Aggiungi_spesa.class);
        passo1(a, "5", "Birra");
        tocca(a, R.id.btnUscita_addSpesa);
        attendi(500);
        assertTrue(a.isFinishing());
        assertEquals("12.50", valore(anno.child("in")));
        assertEquals("5.00", valore(anno.child("out")));
        // totale is in minus out, 12.50 − 5.00 = 7.50, at both year and month level.
        assertEquals("7.50", valore(anno.child("totale")));
        assertEquals("5.00", valore(nelMese.child("out")));
        assertEquals("7.50", valore(nelMese.child("totale")));
        assertEquals(1, ((Map<?, ?>) valore(anno.child("Uscita"))).size());
        assertEquals(2, ((Map<?, ?>) valore(nelMese.child("Dettagli"))).size());
    }

    /** A month of this year as Aggiungi_spesa leaves it, with one entry. */
    private void mese(String nome, String ordine, String cosa, String chiave, String costo, String titolo) {
        // An Uscita month gets out set to the cost plus ".00" and a negative totale; for example
        // 30 gives out "30.00" and totale "-30.00". Each test writes the year node itself.
        boolean entrata = cosa.equals("Entrata");
        dati.child("Spese").child(anno()).child(cosa).child(chiave).setValue(chiave);
        dati.child("Spese").child(anno()).child("Mese").child(nome).setValue(mappa("cosa", nome, "ordine", ordine,
                "in", entrata ? costo + ".00" : "0.00", "out", entrata ? "0.00" : costo + ".00",
                "totale", (entrata ? "" : "-") + costo + ".00", cosa, mappa(chiave, chiave),
                "Dettagli", mappa(chiave, mappa("cosa", cosa, "data", "01-01-2026", "titolo", titolo,
                        "costo", costo, "chiave", chiave))));
    }

    @Test
    public void ogniVoceHaLaSuaConfermaEGliAscoltiNonCrescono() throws Exception {
        membro("Zeta", "capo");
        // The year totals and Marzo's Quote entry stand for 100. The extra Bar detail costs 0 and
        // has no key under the year's Entrata.
        dati.child("Spese").child(anno()).setValue(mappa("cosa", anno(), "in", "100.00", "out", "0.00", "totale", "100.00"));
        mese("Marzo", "03", "Entrata", "20260301100000", "100", "Quote");
        dati.child("Spese").child(anno()).child("Mese").child("Marzo").child("Dettagli").child("20260302100000")
                .setValue(mappa("cosa", "Entrata", "data", "02-03-2026", "titolo", "Bar", "costo", "0", "chiave", "20260302100000"));
        Spese s = apriCassa();
        // Opens the year row and goes back twice. The listener count must return to its starting
        // value each time, so reopening adds no listeners.
        int ascolti = ascolti();
        for (int volta = 0; volta < 2; volta++) {
            tocca(riga(s, R.id.rwTot_spese, 0).findViewById(R.id.rlSpesaNorm_colore));
            attendi(500);
            indietro(s);
            assertEquals(ascolti, ascolti());
        }

        tocca(riga(s, R.id.rwTot_spese, 0).findViewById(R.id.rlSpesaNorm_colore));
        attendi(500);
        tocca(riga(s, R.id.rwMese_spese, 0).findViewById(R.id.rlSpesaNorm_colore));
        attendi(500);
        // One tap each on two different details, the second on Bar. The toast asks for a second
        // tap on Bar only, and both details remain, so a first tap on one row neither deletes it
        // nor confirms another.
        tocca(riga(s, R.id.rwDettaglio_spese, 0).findViewById(R.id.rlSpesaDett_colore));
        tocca(riga(s, R.id.rwDettaglio_spese, 1).findViewById(R.id.rlSpesaDett_colore));
        attendi(500);
        assertEquals("Tocca di nuovo per eliminare 'Bar'", ultimoToast());
        assertEquals(2, ((Map<?, ?>) valore(dati.child("Spese").child(anno()).child("Mese").child("Marzo").child("Dettagli"))).size());
    }

    @Test
    public void eliminaVociPoiMesiEAnno() {
        membro("Zeta", "capo");
        DatabaseReference anno = dati.child("Spese").child(anno());
        anno.setValue(mappa("cosa", anno(), "in", "100.00", "out", "30.00", "totale", "70.00"));
        mese("Marzo", "03", "Entrata", "20260301100000", "100", "Quote");
        mese("Gennaio", "01", "Uscita", "20260101100000", "30", "Campo");
        Spese s = apriCassa();

        View rigaAnno = riga(s, R.id.rwTot_spese, 0);
        assertEquals(anno(), testoDi(rigaAnno, R.id.tvSpesaNorm_anno));
        assertEquals("Totale 70.00 €", testoDi(rigaAnno, R.id.tvSpesaNorm_totale));
        assertEquals("n. 1 entrate 100.00 €", testoDi(rigaAnno, R.id.tvSpesaNorm_in));
        assertEquals("n. 1 uscite 30.00 €", testoDi(rigaAnno, R.id.tvSpesaNorm_out));

        tocca(rigaAnno.findViewById(R.id.rlSpesaNorm_colore));
        attendi(500);
        assertEquals(Arrays.asList("Gennaio", "Marzo"), Arrays.asList(
                testoDi(riga(s, R.id.rwMese_spese, 0), R.id.tvSpesaNorm_anno),
                testoDi(riga(s, R.id.rwMese_spese, 1), R.id.tvSpesaNorm_anno)));
        esciERientra(s);
        assertEquals("Marzo", testoDi(riga(s, R.id.rwMese_spese, 1), R.id.tvSpesaNorm_anno));
        tocca(riga(s, R.id.rwMese_spese, 0).findViewById(R.id.rlSpesaNorm_colore));
        attendi(500);
        assertEquals("Gennaio " + anno(), testoDi(s, R.id.tvTitolo_spese));
        View voce = riga(s, R.id.rwDettaglio_spese, 0);
        assertEquals("Campo", testoDi(voce, R.id.tvSpesaDett_cosa));
        assertEquals("30 €", testoDi(voce, R.id.tvSpesaDett_euro));

        // The first tap only warns. The second deletes Campo and removes its 30 from the totals:
        // out goes from 30.00 to 0.00, totale from 70.00 to 100.00, and the year's Uscita map
        // disappears.
        tocca(voce.findViewById(R.id.rlSpesaDett_colore));
        assertEquals("Tocca di nuovo per eliminare 'Campo'", ultimoToast());
        tocca(voce.findViewById(R.id.rlSpesaDett_colore));
        attendi(500);
        assertEquals("0.00", valore(anno.child("out")));
        assertEquals("100.00", valore(anno.child("totale")));
        assertNull(valore(anno.child("Uscita")));
        assertEquals("0.00", valore(anno.child("Mese").child("Gennaio").child("totale")));
        assertNull(valore(anno.child("Mese").child("Gennaio").child("Dettagli")));

        indietro(s);
        assertEquals(anno(), testoDi(s, R.id.tvTitolo_spese));
        tocca(riga(s, R.id.rwMese_spese, 0).findViewById(R.id.rlSpesaNorm_colore));
        // Gennaio is now empty, so opening it gives a toast and the view stays on the year.
        assertEquals("Questo mese è vuoto!", ultimoToast());
        assertEquals(anno(), testoDi(s, R.id.tvTitolo_spese));
        indietro(s);
        assertEquals("Cassa", testoDi(s, R.id.tvTitolo_spese));
        // The empty month node is gone only after going back to the list of years.
        assertNull(valore(anno.child("Mese").child("Gennaio")));

        tocca(riga(s, R.id.rwTot_spese, 0).findViewById(R.id.rlSpesaNorm_colore));
        attendi(500);
        tocca(riga(s, R.id.rwMese_spese, 0).findViewById(R.id.rlSpesaNorm_colore));
        attendi(500);
        View quote = riga(s, R.id.rwDettaglio_spese, 0);
        tocca(quote.findViewById(R.id.rlSpesaDett_colore));
        tocca(quote.findViewById(R.id.rlSpesaDett_colore));
        attendi(500);
        assertEquals("0.00", valore(anno.child("in")));
        assertEquals("0.00", valore(anno.child("totale")));
        indietro(s);
        indietro(s);
        // With Quote deleted too, backing out twice removes the now empty year and shows the
        // no-expenses toast.
        assertNull(valore(anno));
        assertEquals("Nessuna spesa in archivio per quest'anno!", ultimoToast());
    }
}
