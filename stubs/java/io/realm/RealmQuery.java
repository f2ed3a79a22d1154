package io.realm;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Realm's query (Realm's native library does not load here): the stored objects of
 * one class that match every condition given.
 */
public class RealmQuery<E> {
    private final Class<E> clazz;
    private List<Object> matches;

    RealmQuery(Class<E> clazz, List<Object> objects) {
        this.clazz = clazz;
        this.matches = new ArrayList<>(objects);
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        Method getter = Realm.getter(clazz, fieldName);
        List<Object> kept = new ArrayList<>();
        for (Object object : matches) {
            Object field = Realm.get(getter, object);
            if (value == null ? field == null : value.equals(field)) {
                kept.add(object);
            }
        }
        matches = kept;
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        return new RealmResults<>(clazz, (List<E>) matches);
    }
}
