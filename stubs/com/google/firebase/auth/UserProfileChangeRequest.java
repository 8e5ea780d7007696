// Stand-in for Firebase Authentication's UserProfileChangeRequest (see FirebaseAuth); only the
// display name is kept.
package com.google.firebase.auth;

import android.net.Uri;

public class UserProfileChangeRequest {

    final String nome;

    private UserProfileChangeRequest(String nome) {
        this.nome = nome;
    }

    public static class Builder {

        private String nome;

        public Builder setDisplayName(String nome) {
            this.nome = nome;
            return this;
        }

        public Builder setPhotoUri(Uri foto) {
            return this;
        }

        public UserProfileChangeRequest build() {
            return new UserProfileChangeRequest(nome);
        }
    }
}
