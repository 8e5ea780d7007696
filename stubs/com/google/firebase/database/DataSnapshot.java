// Stand-in for the realtime database's DataSnapshot (see FirebaseDatabase): a copy of the value
// at a path when it was read.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {

    private final Query query;
    private final Object valore;

    DataSnapshot(Query query, Object valore) {
        this.query = query;
        this.valore = valore;
    }

    public boolean exists() {
        return valore != null;
    }

    public String getKey() {
        return query.getRef().getKey();
    }

    public DatabaseReference getRef() {
        return query.getRef();
    }

    /** The String of a leaf, or a Map of a node. */
    public Object getValue() {
        return valore;
    }

    /** A model filled field by field from the children, through its no-argument constructor. */
    public <T> T getValue(Class<T> classe) {
        if (valore == null) {
            return null;
        }
        try {
            Constructor<T> costruttore = classe.getDeclaredConstructor();
            costruttore.setAccessible(true);
            T oggetto = costruttore.newInstance();
            if (valore instanceof Map) {
                for (Map.Entry<String, Object> e : FirebaseDatabase.castMappa(valore).entrySet()) {
                    Field campo = campo(classe, e.getKey());
                    // Only String children reach the model, through fields found by name up the
                    // superclass chain. The Firebase SDK also converts numbers, booleans, lists
                    // and nested objects, and uses setters and getters.
                    if (campo != null && e.getValue() instanceof String) {
                        campo.setAccessible(true);
                        campo.set(oggetto, e.getValue());
                    }
                }
            }
            return oggetto;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read " + classe.getName(), e);
        }
    }

    public long getChildrenCount() {
        return valore instanceof Map ? ((Map<?, ?>) valore).size() : 0;
    }

    /** By the query's child value (missing first, then as strings), ties by key; else by key. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> figli = new ArrayList<>();
        if (valore instanceof Map) {
            for (Map.Entry<String, Object> e : FirebaseDatabase.castMappa(valore).entrySet()) {
                figli.add(new DataSnapshot(query.getRef().child(e.getKey()), e.getValue()));
            }
        }
        final String ordine = query.ordine;
        if (ordine != null) {
            Collections.sort(figli, new Comparator<DataSnapshot>() {
                @Override
                public int compare(DataSnapshot a, DataSnapshot b) {
                    String va = a.figlio(ordine);
                    String vb = b.figlio(ordine);
                    // Only String child values are compared, so any other value sorts as missing.
                    // Firebase orders missing values first, then booleans, numbers, strings and
                    // objects.
                    if (va == null || vb == null) {
                        return va == null ? (vb == null ? 0 : -1) : 1;
                    }
                    return va.compareTo(vb);
                }
            });
        }
        return figli;
    }

    private String figlio(String nome) {
        Object v = valore instanceof TreeMap ? ((TreeMap<?, ?>) valore).get(nome) : null;
        return v instanceof String ? (String) v : null;
    }

    private static Field campo(Class<?> classe, String nome) {
        for (Class<?> c = classe; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(nome);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }
}
