// Stand-in for Firebase Authentication's AuthCredential (see FirebaseAuth): an email and password.
package com.google.firebase.auth;

public class AuthCredential {

    final String email;
    final String password;

    AuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
