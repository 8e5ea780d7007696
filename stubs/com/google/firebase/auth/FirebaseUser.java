// Stand-in for Firebase Authentication's FirebaseUser (see FirebaseAuth).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final String uid;
    private final String email;
    private String password;
    private String nome;

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return nome;
    }

    public synchronized Task<Void> updateProfile(UserProfileChangeRequest richiesta) {
        nome = richiesta.nome;
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> reauthenticate(AuthCredential credenziali) {
        if (!email.equals(credenziali.email) || !verifica(credenziali.password)) {
            return FirebaseAuth.fallito("The password is invalid or the user does not have a password.");
        }
        return Tasks.forResult(null);
    }

    /**
     * Any new password is accepted here, whereas Firebase Authentication rejects one shorter than
     * six characters.
     */
    public synchronized Task<Void> updatePassword(String nuova) {
        password = nuova;
        return Tasks.forResult(null);
    }

    synchronized boolean verifica(String prova) {
        return password.equals(prova);
    }
}
