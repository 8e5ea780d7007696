// Stand-in for Firebase Authentication (a sign-in service, not served by any registry here): the
// accounts are kept in memory, one set per process. Results come as Tasks completed at once,
// whose listeners run on the main looper.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    private static FirebaseAuth istanza;

    private final Map<String, FirebaseUser> account = new HashMap<>();
    private FirebaseUser corrente;

    public static synchronized FirebaseAuth getInstance() {
        if (istanza == null) {
            istanza = new FirebaseAuth();
        }
        return istanza;
    }

    /** For the host (tests): no accounts and nobody signed in, as on a new install. */
    public static synchronized void reset() {
        istanza = null;
    }

    public FirebaseUser getCurrentUser() {
        return corrente;
    }

    /** Makes the account and signs it in, as the real service does. */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (account.containsKey(email)) {
            return fallito("The email address is already in use by another account.");
        }
        FirebaseUser nuovo = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email, password);
        account.put(email, nuovo);
        corrente = nuovo;
        return Tasks.<AuthResult>forResult(new AuthResult() {
        });
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser utente = account.get(email);
        if (utente == null) {
            return fallito("There is no user record corresponding to this identifier. The user may have been deleted.");
        }
        if (!utente.verifica(password)) {
            return fallito("The password is invalid or the user does not have a password.");
        }
        corrente = utente;
        return Tasks.<AuthResult>forResult(new AuthResult() {
        });
    }

    public synchronized void signOut() {
        corrente = null;
    }

    static <T> Task<T> fallito(String messaggio) {
        return Tasks.forException(new Exception(messaggio));
    }
}
