package io.realm;

import java.lang.reflect.Method;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for Realm's results (Realm's native library does not load here): the stored objects
 * themselves, so that a change to one is a change to the store.
 */
public class RealmResults<E> extends AbstractList<E> {
    private final Class<E> clazz;
    private final List<E> objects;

    RealmResults(Class<E> clazz, List<E> objects) {
        this.clazz = clazz;
        this.objects = new ArrayList<>(objects);
    }

    @Override
    public E get(int index) {
        return objects.get(index);
    }

    @Override
    public int size() {
        return objects.size();
    }

    /**
     * Sorted by the property, nulls first when ascending.
     */
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        final Method getter = Realm.getter(clazz, fieldName);
        Comparator<E> order = new Comparator<E>() {
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public int compare(E a, E b) {
                Comparable x = (Comparable) Realm.get(getter, a);
                Comparable y = (Comparable) Realm.get(getter, b);
                if (x == null || y == null) {
                    return x == y ? 0 : (x == null ? -1 : 1);
                }
                return x.compareTo(y);
            }
        };
        List<E> sorted = new ArrayList<>(objects);
        Collections.sort(sorted, sortOrder == Sort.DESCENDING ? Collections.reverseOrder(order) : order);
        return new RealmResults<>(clazz, sorted);
    }

    /**
     * Deletes these objects from the store; the results are empty after.
     */
    public boolean deleteAllFromRealm() {
        Realm.checkInTransaction();
        List<Object> stored = Realm.objects(clazz);
        for (E object : objects) {
            for (int i = 0; i < stored.size(); i++) {
                if (stored.get(i) == object) {
                    stored.remove(i);
                    break;
                }
            }
        }
        boolean deleted = !objects.isEmpty();
        objects.clear();
        return deleted;
    }
}
