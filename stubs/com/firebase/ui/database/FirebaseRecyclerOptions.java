// Stand-in for FirebaseUI's FirebaseRecyclerOptions (FirebaseUI for the Support Library is not
// served here): the query a FirebaseRecyclerAdapter lists and the model class of its rows.
package com.firebase.ui.database;

import com.google.firebase.database.Query;

public class FirebaseRecyclerOptions<T> {

    final Query query;
    final Class<T> classe;

    private FirebaseRecyclerOptions(Query query, Class<T> classe) {
        this.query = query;
        this.classe = classe;
    }

    public static class Builder<T> {

        private Query query;
        private Class<T> classe;

        public Builder<T> setQuery(Query query, Class<T> classe) {
            this.query = query;
            this.classe = classe;
            return this;
        }

        public FirebaseRecyclerOptions<T> build() {
            return new FirebaseRecyclerOptions<>(query, classe);
        }
    }
}
