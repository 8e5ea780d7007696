// Stand-in for the realtime database's DatabaseError (see FirebaseDatabase); the in-memory
// database never cancels a listener, so none is made.
package com.google.firebase.database;

public class DatabaseError {
}
