/*
 * Holds three strings, livello, nome and uid, as one mutable value object with no logic of its
 * own. Callers either pass all three to the full constructor, or create an empty instance and fill
 * it through the setters. Nothing is checked on the way in, so each getter returns the last value
 * stored, or null if that field was never set.
 */
package gartevel.jsoc;

//    **************************************************************************************************************
//    *                                                                                                            *
//    *                                     Classe del comportamento scorretto                                     *
//    *                                                                                                            *
//    **************************************************************************************************************
class Lettura_cs {

//    **************************************************************************************************************
//    *                                                                                                            *
//    *                                              Stringhe private                                              *
//    *                                                                                                            *
//    **************************************************************************************************************
   private  String livello, nome, uid;

//    **************************************************************************************************************
//    *                                                                                                            *
//    *                                        Richiedo i dati della classe                                        *
//    *                                                                                                            *
//    **************************************************************************************************************
    Lettura_cs() {
    }//Lettura_cs()

    /**
     * Stores the arguments in the order livello, nome, uid. All three are String, so a call that
     * swaps two of them still compiles; callers must keep this order.
     */
    public Lettura_cs(String livello, String nome, String uid) {
        this.livello = livello;
        this.nome = nome;
        this.uid = uid;
    }

//    **************************************************************************************************************
//    *                                                                                                            *
//    *                                        Realizzo il metodo GET e SET                                        *
//    *                                                                                                            *
//    **************************************************************************************************************
    public String getLivello() {
        // Returns null on an instance made with the no-argument constructor until setLivello has
        // been called.
        return livello;
    }//public String getLivello()

    public void setLivello(String livello) {
        // Overwrites any earlier value with no validation, so null and empty strings are stored as
        // given.
        this.livello = livello;
    }//public void setLivello(String livello)

    public String getNome() {
        // Same contract as the other getters: null until set, otherwise the stored value as it was
        // passed in.
        return nome;
    }//public String getNome()

    public void setNome(String nome) {
        this.nome = nome;
    }//public void setNome(String nome)

    public String getUid() {
        // uid is kept as an ordinary string, and nothing here checks that it is unique across
        // instances.
        return uid;
    }//public String getUid()

    public void setUid(String uid) {
        // Replaces the previous uid; nothing else in the object changes with it.
        this.uid = uid;
    }//public void setUid(String uid)

}//class Lettura_cs
