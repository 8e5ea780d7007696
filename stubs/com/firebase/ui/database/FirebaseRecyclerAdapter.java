// Stand-in for FirebaseUI's FirebaseRecyclerAdapter (see FirebaseRecyclerOptions): while
// listening, it keeps the children of its query, in the query's order, as the rows of a
// RecyclerView, and binds each row read as the model class.
package com.firebase.ui.database;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public abstract class FirebaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final FirebaseRecyclerOptions<T> opzioni;
    private final List<DataSnapshot> figli = new ArrayList<>();
    private boolean inAscolto;

    private final ValueEventListener ascolto = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            figli.clear();
            for (DataSnapshot figlio : dataSnapshot.getChildren()) {
                figli.add(figlio);
            }
            notifyDataSetChanged();
        }

        // A cancelled read is dropped here and the rows are left as they were, whereas
        // FirebaseUI's adapter passes the error to its onError method.
        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    public FirebaseRecyclerAdapter(FirebaseRecyclerOptions<T> options) {
        opzioni = options;
    }

    public void startListening() {
        if (!inAscolto) {
            inAscolto = true;
            opzioni.query.addValueEventListener(ascolto);
        }
    }

    public void stopListening() {
        inAscolto = false;
        opzioni.query.removeEventListener(ascolto);
        figli.clear();
        notifyDataSetChanged();
    }

    public DatabaseReference getRef(int position) {
        return figli.get(position).getRef();
    }

    @Override
    public int getItemCount() {
        return figli.size();
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        onBindViewHolder(holder, position, figli.get(position).getValue(opzioni.classe));
    }

    protected abstract void onBindViewHolder(@NonNull VH holder, int position, @NonNull T model);
}
