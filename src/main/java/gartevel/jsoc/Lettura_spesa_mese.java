/*
 * Plain data holder for one monthly spending line, made of five text fields: cosa, in, out, totale
 * and ordine. It can be created empty and filled through the setters, or filled at once by the
 * five-argument constructor. Each field has a get and set pair. Amounts are strings, and nothing
 * here ties totale to in and out.
 */
package gartevel.jsoc;

//    **************************************************************************************************************
//    *                                                                                                            *
//    *                                                                                                            *
//    *                                     Classe dello scontrino  J_SOC                                     *
//    *                                                                                                            *
//    *                                                                                                            *
//    **************************************************************************************************************
class Lettura_spesa_mese {

//    **************************************************************************************************************
//    *                                                                                                            *
//    *                                                Stringhe private                                            *
//    *                                                                                                            *
//    **************************************************************************************************************
   private  String cosa, in, out, totale, ordine;

//    **************************************************************************************************************
//    *                                                                                                            *
//    *                                 Richiedo i dati della classe                                               *
//    *                                                                                                            *
//    **************************************************************************************************************
    Lettura_spesa_mese() {
    }//Lettura_spesa_mese()

    /**
     * Stores the arguments in the order given. All five are strings, so a swapped pair still
     * compiles but lands in the wrong fields.
     */
    public Lettura_spesa_mese(String cosa, String in, String out, String totale, String ordine) {
        this.cosa = cosa;
        this.in = in;
        this.out = out;
        this.totale = totale;
        this.ordine = ordine;
    }

//    **************************************************************************************************************
//    *                                                                                                            *
//    *                                           Realizzo il metodo GET e SET                                     *
//    *                                                                                                            *
//    **************************************************************************************************************
    public String getCosa() {
        // Returned exactly as stored; null if never set.
        return cosa;
    }//public String getCosa()

    public void setCosa(String cosa) {
        this.cosa = cosa;
    }//public void setCosa(String cosa)

    /**
     * in and out are kept as text, each on its own; neither setter updates totale.
     */
    public String getIn() {
        return in;
    }//public String getIn()

    public void setIn(String in) {
        this.in = in;
    }//public void setIn(String in)

    public String getOut() {
        return out;
    }//public String getOut()

    public void setOut(String out) {
        this.out = out;
    }//public void setOut(String out)

    /**
     * totale is stored as given, not computed, so it can disagree with in and out if a caller sets
     * them separately.
     */
    public String getTotale() {
        return totale;
    }//public String getTotale()

    public void setTotale(String totale) {
        this.totale = totale;
    }//public void setTotale(String totale)

    /**
     * ordine is a string, so string comparison orders it character by character, putting "10"
     * before "9".
     */
    public String getOrdine() { return ordine; }//public String getOrdine()

    public void setOrdine(String ordine) {
        this.ordine = ordine;
    }//public void setOrdine(String ordine)

}//class Lettura_spesa_mese
