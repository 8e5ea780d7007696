// Stand-in for the realtime database's Query (see FirebaseDatabase): a path, with the children of
// its snapshots ordered by one child's value when orderByChild is given, else by key.
package com.google.firebase.database;

import java.util.List;

public class Query {

    final FirebaseDatabase database;
    final List<String> percorso;
    final String ordine;

    Query(FirebaseDatabase database, List<String> percorso, String ordine) {
        this.database = database;
        this.percorso = percorso;
        this.ordine = ordine;
    }

    public Query orderByChild(String figlio) {
        return new Query(database, percorso, figlio);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, percorso);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.aggiungi(this, listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.unaVolta(this, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.togli(percorso, listener);
    }
}
