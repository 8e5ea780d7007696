// Stand-in for the realtime database's DatabaseReference (see FirebaseDatabase).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> percorso) {
        super(database, percorso, null);
    }

    public DatabaseReference child(String figlio) {
        List<String> sotto = new ArrayList<>(percorso);
        sotto.addAll(Arrays.asList(figlio.split("/")));
        return new DatabaseReference(database, sotto);
    }

    public String getKey() {
        return percorso.isEmpty() ? null : percorso.get(percorso.size() - 1);
    }

    /** A String, or a Map whose entries become the children, replacing the node. */
    public Task<Void> setValue(Object valore) {
        return database.scrivi(percorso, valore);
    }

    public Task<Void> removeValue() {
        return database.scrivi(percorso, null);
    }
}
