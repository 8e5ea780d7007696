// Stand-in for Firebase Cloud Messaging's topic subscriptions (see FirebaseMessagingService): the
// topics of this install are recorded in memory.
package com.google.firebase.messaging;

import java.util.Set;
import java.util.TreeSet;

public class FirebaseMessaging {

    private static final FirebaseMessaging ISTANZA = new FirebaseMessaging();

    private final Set<String> argomenti = new TreeSet<>();

    public static FirebaseMessaging getInstance() {
        return ISTANZA;
    }

    public synchronized void subscribeToTopic(String argomento) {
        argomenti.add(argomento);
    }

    /** For the host: the topics this install is subscribed to. */
    public synchronized Set<String> getTopics() {
        return new TreeSet<>(argomenti);
    }
}
