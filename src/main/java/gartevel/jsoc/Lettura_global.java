/*
 * Holds a nome and a team string for one entry, with no logic of its own, filled either by the
 * two-argument constructor or by the setters after the no-argument one. GlobalTest stores records
 * with exactly these two keys in a shared event. Under Presenze, nome is a person and team a team
 * code such as boldeagles. Under Squadre, nome is the team code and team is "0".
 */
package gartevel.jsoc;

//    **************************************************************************************************************
//    *                                                                                                            *
//    *                                 Classe di un utente dell'evento condiviso                                  *
//    *                                                                                                            *
//    **************************************************************************************************************
class Lettura_global {

//    **************************************************************************************************************
//    *                                                                                                            *
//    *                                              Stringhe private                                              *
//    *                                                                                                            *
//    **************************************************************************************************************
   private  String nome, team;

//    **************************************************************************************************************
//    *                                                                                                            *
//    *                                        Richiedo i dati della classe                                        *
//    *                                                                                                            *
//    **************************************************************************************************************
    Lettura_global() {
    }//Lettura_global()

    /**
     * Keeps the order nome, team. Both are String, so a swapped call still compiles and stores
     * each value under the wrong field.
     */
    public Lettura_global(String nome, String team) {
        this.nome = nome;
        this.team = team;
    }

//    **************************************************************************************************************
//    *                                                                                                            *
//    *                                        Realizzo il metodo GET e SET                                        *
//    *                                                                                                            *
//    **************************************************************************************************************
    public String getNome() {
        // Null until set when the no-argument constructor was used.
        return nome;
    }//public String getNome()

    public void setNome(String nome) {
        this.nome = nome;
    }//public void setNome(String nome)

    public String getTeam() {
        // Returns the team text as stored, with no mapping or case change, so a value like
        // boldeagles comes back exactly as it went in.
        return team;
    }//public String getTeam()

    public void setTeam(String team) {
        // Accepts any string, including null, and replaces the previous value.
        this.team = team;
    }//public void setTeam(String team)

}//class Lettura_global
