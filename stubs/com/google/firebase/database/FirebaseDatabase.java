// Stand-in for the Firebase realtime database and its server (not served by any registry here):
// one in-memory tree per process, shared by every getInstance(). Leaves are Strings, nodes are
// sorted maps; empty nodes vanish, as on the real service. Value listeners hear the snapshot at
// their path on attach and after every change of it; every callback runs on the main looper.
// Reads under a path that the host's rules refuse (nega) are cancelled and writes there fail, as
// the server does.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase istanza;

    private TreeMap<String, Object> radice = new TreeMap<>();
    private final List<Ascolto> ascolti = new ArrayList<>();
    private final List<List<String>> negati = new ArrayList<>();
    private final Handler principale = new Handler(Looper.getMainLooper());

    /** One listener attached to one query; ultimo is the value it last heard. */
    private static class Ascolto {
        final Query query;
        final ValueEventListener listener;
        Object ultimo;

        Ascolto(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (istanza == null) {
            istanza = new FirebaseDatabase();
        }
        return istanza;
    }

    /** For the host (tests): an empty database with no listeners, as on a new install. */
    public static synchronized void reset() {
        istanza = null;
    }

    /** For the host (tests): the rules refuse every read and write at or under this path from now on. */
    public synchronized void nega(String percorso) {
        negati.add(new ArrayList<>(Arrays.asList(percorso.split("/"))));
    }

    private boolean negato(List<String> percorso) {
        for (List<String> n : negati) {
            if (percorso.size() >= n.size() && percorso.subList(0, n.size()).equals(n)) {
                return true;
            }
        }
        return false;
    }

    private void annulla(final ValueEventListener listener) {
        principale.post(new Runnable() {
            @Override
            public void run() {
                listener.onCancelled(new DatabaseError("Permission denied"));
            }
        });
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    synchronized Object leggi(List<String> percorso) {
        Object nodo = radice;
        for (String parte : percorso) {
            if (!(nodo instanceof Map)) {
                return null;
            }
            nodo = ((Map<?, ?>) nodo).get(parte);
        }
        return copia(nodo);
    }

    /** Writes (or, with null, removes) the value at the path, then tells the listeners. */
    synchronized Task<Void> scrivi(List<String> percorso, Object valore) {
        if (negato(percorso)) {
            return Tasks.forException(new Exception("Permission denied"));
        }
        Object nuovo = converti(valore);
        if (percorso.isEmpty()) {
            radice = nuovo instanceof TreeMap ? castMappa(nuovo) : new TreeMap<String, Object>();
        } else {
            scriviIn(radice, percorso, 0, nuovo);
        }
        for (final Ascolto a : new ArrayList<>(ascolti)) {
            Object adesso = leggi(a.query.percorso);
            if (!Objects.equals(adesso, a.ultimo)) {
                a.ultimo = adesso;
                consegna(a, adesso);
            }
        }
        return Tasks.forResult(null);
    }

    synchronized void aggiungi(Query query, ValueEventListener listener) {
        if (negato(query.percorso)) {
            annulla(listener);
            return;
        }
        Ascolto a = new Ascolto(query, listener);
        a.ultimo = leggi(query.percorso);
        ascolti.add(a);
        consegna(a, a.ultimo);
    }

    synchronized void unaVolta(final Query query, final ValueEventListener listener) {
        if (negato(query.percorso)) {
            annulla(listener);
            return;
        }
        final Object valore = leggi(query.percorso);
        principale.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(query, valore));
            }
        });
    }

    synchronized void togli(List<String> percorso, ValueEventListener listener) {
        for (Ascolto a : new ArrayList<>(ascolti)) {
            if (a.listener == listener && a.query.percorso.equals(percorso)) {
                ascolti.remove(a);
            }
        }
    }

    private void consegna(final Ascolto a, final Object valore) {
        principale.post(new Runnable() {
            @Override
            public void run() {
                boolean attivo;
                synchronized (FirebaseDatabase.this) {
                    attivo = ascolti.contains(a);
                }
                if (attivo) {
                    a.listener.onDataChange(new DataSnapshot(a.query, valore));
                }
            }
        });
    }

    private static void scriviIn(TreeMap<String, Object> nodo, List<String> percorso, int i, Object valore) {
        String chiave = percorso.get(i);
        if (i == percorso.size() - 1) {
            if (valore == null) {
                nodo.remove(chiave);
            } else {
                nodo.put(chiave, valore);
            }
            return;
        }
        Object figlio = nodo.get(chiave);
        if (!(figlio instanceof TreeMap)) {
            if (valore == null) {
                return;
            }
            figlio = new TreeMap<String, Object>();
            nodo.put(chiave, figlio);
        }
        TreeMap<String, Object> sotto = castMappa(figlio);
        scriviIn(sotto, percorso, i + 1, valore);
        if (sotto.isEmpty()) {
            nodo.remove(chiave);
        }
    }

    /** A Map becomes a node of its non-null entries (none: no node); anything else a String. */
    private static Object converti(Object valore) {
        if (valore instanceof Map) {
            TreeMap<String, Object> nodo = new TreeMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) valore).entrySet()) {
                Object figlio = converti(e.getValue());
                if (figlio != null) {
                    nodo.put(String.valueOf(e.getKey()), figlio);
                }
            }
            return nodo.isEmpty() ? null : nodo;
        }
        return valore == null ? null : String.valueOf(valore);
    }

    private static Object copia(Object nodo) {
        if (nodo instanceof TreeMap) {
            TreeMap<String, Object> c = new TreeMap<>();
            for (Map.Entry<String, Object> e : castMappa(nodo).entrySet()) {
                c.put(e.getKey(), copia(e.getValue()));
            }
            return c;
        }
        return nodo;
    }

    @SuppressWarnings("unchecked")
    static TreeMap<String, Object> castMappa(Object nodo) {
        return (TreeMap<String, Object>) nodo;
    }
}
