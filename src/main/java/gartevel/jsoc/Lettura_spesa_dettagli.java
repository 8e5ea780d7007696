/*
 * Plain data holder for one spending detail, made of five text fields: cosa, data, titolo, costo
 * and chiave. It can be created empty and filled through the setters, or filled in one step by the
 * five-argument constructor. Every field has a matching get and set pair. All values, costo
 * included, are strings, so any arithmetic or date handling must parse them first.
 */
package gartevel.jsoc;

//    **************************************************************************************************************
//    *                                                                                                            *
//    *                                                                                                            *
//    *                                     Classe dello scontrino  J_SOC                                     *
//    *                                                                                                            *
//    *                                                                                                            *
//    **************************************************************************************************************
class Lettura_spesa_dettagli {

//    **************************************************************************************************************
//    *                                                                                                            *
//    *                                                Stringhe private                                            *
//    *                                                                                                            *
//    **************************************************************************************************************
   private  String cosa, data, titolo, costo, chiave;

//    **************************************************************************************************************
//    *                                                                                                            *
//    *                                 Richiedo i dati della classe                                               *
//    *                                                                                                            *
//    **************************************************************************************************************
    Lettura_spesa_dettagli() {
    }//Lettura_spesa_dettagli()

    /**
     * Stores the arguments in the order given. All five share one type, so swapping two of them
     * still compiles but puts values in the wrong fields.
     */
    public Lettura_spesa_dettagli(String cosa, String data, String titolo, String costo, String chiave) {
        this.cosa = cosa;
        this.data = data;
        this.titolo = titolo;
        this.costo = costo;
        this.chiave = chiave;
    }

//    **************************************************************************************************************
//    *                                                                                                            *
//    *                                           Realizzo il metodo GET e SET                                     *
//    *                                                                                                            *
//    **************************************************************************************************************
    public String getCosa() {
        // Returned exactly as stored; null when set neither by the constructor nor by the setter.
        return cosa;
    }//public String getCosa()

    public void setCosa(String cosa) {
        this.cosa = cosa;
    }//public void setCosa(String cosa)

    /**
     * data is plain text, and no date format is checked or applied here.
     */
    public String getData() {
        return data;
    }//public String getData()

    public void setData(String data) {
        this.data = data;
    }//public void setData(String data)

    public String getTitolo() {
        return titolo;
    }//public String getTitolo()

    public void setTitolo(String titolo) {
        this.titolo = titolo;
    }//public void setTitolo(String titolo)

    /**
     * costo stays a string, so summing amounts needs a parse step by the caller, and text that is
     * not a number will fail there, not here.
     */
    public String getCosto() {
        return costo;
    }//public String getCosto()

    public void setCosto(String costo) {
        this.costo = costo;
    }//public void setCosto(String costo)

    /**
     * chiave is stored like any other field; nothing here checks it for uniqueness or null.
     */
    public String getChiave() {
        return chiave;
    }//public String getChiave()

    public void setChiave(String chiave) {
        this.chiave = chiave;
    }//public void setChiave(String chiave)

}//class Lettura_spesa_dettagli
