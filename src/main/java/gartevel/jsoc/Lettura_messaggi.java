/*
 * Carries one message as three strings, chiave, descrizione and mittente, with plain getters and
 * setters and no other behaviour. GlobalTest expects exactly these three keys in each record under
 * A_Messaggi/<team>/<key>. There, chiave repeats the event key the record is filed under,
 * descrizione is the event text, and mittente is the sending team's display name, such as J.S.O.C.
 * An instance is filled all at once by the three-argument constructor, or field by field after the
 * no-argument one.
 */
package gartevel.jsoc;

//    **************************************************************************************************************
//    *                                                                                                            *
//    *                                 Classe delle richieste delle altre squadre                                 *
//    *                                                                                                            *
//    **************************************************************************************************************
class Lettura_messaggi {

//    **************************************************************************************************************
//    *                                                                                                            *
//    *                                              Stringhe private                                              *
//    *                                                                                                            *
//    **************************************************************************************************************
   private  String chiave, descrizione, mittente;

//    **************************************************************************************************************
//    *                                                                                                            *
//    *                                        Richiedo i dati della classe                                        *
//    *                                                                                                            *
//    **************************************************************************************************************
    Lettura_messaggi() {
    }//Lettura_messaggi()

    /**
     * Arguments are taken in the order chiave, descrizione, mittente. All are String, so the
     * compiler will not catch a swapped pair.
     */
    public Lettura_messaggi(String chiave, String descrizione, String mittente) {
        this.chiave = chiave;
        this.descrizione = descrizione;
        this.mittente = mittente;
    }

//    **************************************************************************************************************
//    *                                                                                                            *
//    *                                        Realizzo il metodo GET e SET                                        *
//    *                                                                                                            *
//    **************************************************************************************************************
    public String getChiave() {
        // chiave is a plain field, so nothing here keeps it equal to the key of the record the
        // object is stored under.
        return chiave;
    }//public String getChiave()

    public void setChiave(String chiave) {
        this.chiave = chiave;
    }//public void setChiave(String chiave)

    public String getDescrizione() {
        // Returns the description as given, or null if it was never set.
        return descrizione;
    }//public String getDescrizione()

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }//public void setDescrizione(String descrizione)

    public String getMittente() {
        // Returns the sender text as stored; GlobalTest expects the display form J.S.O.C., not the
        // code jsoc, for messages sent by this team.
        return mittente;
    }//public String getMittente()

    public void setMittente(String mittente) {
        this.mittente = mittente;
    }//public void setMittente(String mittente)

}//class Lettura_messaggi
