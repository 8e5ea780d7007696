/*
 * Pairs a nome with a uid in a mutable holder that only stores and returns them. Its two fields
 * have the same names as the keys CalateTest writes for each user under Evento/Assente, where
 * every entry is {nome, uid} filed under that same uid. Instances are built either fully through
 * the two-argument constructor, or empty and then filled with the setters.
 */
package gartevel.jsoc;

//    **************************************************************************************************************
//    *                                                                                                            *
//    *                                   Classe di un utente dell'evento  J_SOC                                   *
//    *                                                                                                            *
//    **************************************************************************************************************
class Lettura_evento {

//    **************************************************************************************************************
//    *                                                                                                            *
//    *                                              Stringhe private                                              *
//    *                                                                                                            *
//    **************************************************************************************************************
   private  String nome, uid;

//    **************************************************************************************************************
//    *                                                                                                            *
//    *                                        Richiedo i dati della classe                                        *
//    *                                                                                                            *
//    **************************************************************************************************************
    Lettura_evento() {
    }//Lettura_evento()

    /**
     * Both parameters are String, so passing uid first and nome second still compiles; callers
     * must keep the order nome, uid.
     */
    public Lettura_evento(String nome, String uid) {
        this.nome = nome;
        this.uid = uid;
    }

//    **************************************************************************************************************
//    *                                                                                                            *
//    *                                        Realizzo il metodo GET e SET                                        *
//    *                                                                                                            *
//    **************************************************************************************************************
    public String getNome() {
        // Null on an instance built with the no-argument constructor until setNome has run.
        return nome;
    }//public String getNome()

    public void setNome(String nome) {
        // No check is made, so null or blank names are stored as given and returned unchanged by
        // getNome.
        this.nome = nome;
    }//public void setNome(String nome)

    public String getUid() {
        // Returns whatever string was last set; this class does not tie it to any stored user
        // record.
        return uid;
    }//public String getUid()

    public void setUid(String uid) {
        // Overwrites the previous uid with no validation, including null.
        this.uid = uid;
    }//public void setUid(String uid)

}//class Lettura_evento
