// Stand-in for Firebase Cloud Messaging's RemoteMessage (see FirebaseMessagingService): a message
// with a notification title and body, or of data alone, built by the host.
package com.google.firebase.messaging;

public class RemoteMessage {

    private final Notification notifica;

    /** For the host: the message that the push service would deliver. */
    public RemoteMessage(String titolo, String testo) {
        notifica = new Notification(titolo, testo);
    }

    /** For the host: a message of data alone, with no notification part. */
    public RemoteMessage() {
        notifica = null;
    }

    public Notification getNotification() {
        return notifica;
    }

    public static class Notification {

        private final String titolo;
        private final String testo;

        Notification(String titolo, String testo) {
            this.titolo = titolo;
            this.testo = testo;
        }

        public String getTitle() {
            return titolo;
        }

        public String getBody() {
            return testo;
        }
    }
}
