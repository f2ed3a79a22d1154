package io.realm;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for Realm, whose native library loads only on Android devices. It keeps the objects
 * in memory for the whole process, shared by every instance, one list per model class. A
 * property is read and written through the model's realmGet$NAME and realmSet$NAME methods.
 * Writes take a transaction, and one transaction runs at a time.
 */
public class Realm {
    private static final Map<Class<?>, List<Object>> store = new HashMap<>();
    private static final ReentrantLock writeLock = new ReentrantLock();

    public interface Transaction {
        void execute(Realm realm);
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz, objects(clazz));
    }

    public void beginTransaction() {
        writeLock.lock();
    }

    public void commitTransaction() {
        writeLock.unlock();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            commitTransaction();
        }
    }

    /**
     * Stores a copy of the object and returns the stored copy.
     */
    @SuppressWarnings("unchecked")
    public <E> E copyToRealm(E object) {
        checkInTransaction();
        try {
            E copy = (E) object.getClass().getDeclaredConstructor().newInstance();
            for (Method getter : object.getClass().getMethods()) {
                if (getter.getName().startsWith("realmGet$") && getter.getParameterCount() == 0) {
                    String name = getter.getName().substring("realmGet$".length());
                    object.getClass().getMethod("realmSet$" + name, getter.getReturnType())
                            .invoke(copy, getter.invoke(object));
                }
            }
            objects(object.getClass()).add(copy);
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot copy " + object.getClass().getName(), e);
        }
    }

    public void close() {
    }

    static void checkInTransaction() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Writes to Realm need a transaction");
        }
    }

    static List<Object> objects(Class<?> clazz) {
        synchronized (store) {
            List<Object> objects = store.get(clazz);
            if (objects == null) {
                objects = new ArrayList<>();
                store.put(clazz, objects);
            }
            return objects;
        }
    }

    static Method getter(Class<?> clazz, String fieldName) {
        try {
            return clazz.getMethod("realmGet$" + fieldName);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("No property '" + fieldName + "' in " + clazz.getSimpleName());
        }
    }

    static Object get(Method getter, Object object) {
        try {
            return getter.invoke(object);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
    }
}
