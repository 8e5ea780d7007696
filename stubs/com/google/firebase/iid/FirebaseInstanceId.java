// Stand-in for Firebase Instance ID (not served by any registry here): one random token for this
// install, made on first use.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId ISTANZA = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return ISTANZA;
    }

    public String getToken() {
        return token;
    }
}
