// Stand-in for the realtime database's DatabaseError (see FirebaseDatabase): why a read was
// cancelled.
package com.google.firebase.database;

public class DatabaseError {

    private final String messaggio;

    DatabaseError(String messaggio) {
        this.messaggio = messaggio;
    }

    public String getMessage() {
        return messaggio;
    }
}
