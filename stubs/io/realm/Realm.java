// Stand-in for Realm (io.realm, old 0.8x API): one in-process store shared by every instance and
// thread, in place of the native database file.
package io.realm;

import android.content.Context;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {

    /** Per class: primary key -> the stored object itself, in insertion order. */
    private static final Map<Class<?>, Map<Object, Object>> sStore = new HashMap<>();
    /** The single writer, as in Realm. */
    private static final ReentrantLock sWriteLock = new ReentrantLock();
    /** Async results of open instances; refreshed after every commit. */
    static final List<RealmResults<?>> sAsync = new CopyOnWriteArrayList<>();

    /** Transactions this instance has begun and not committed. */
    private int mDepth;

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public static Realm getInstance(Context context) {
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /** Blocks while another thread is writing. */
    public void beginTransaction() {
        // A second beginTransaction on the same thread just nests here, with mDepth counting the
        // holds; Realm throws on a nested transaction instead.
        sWriteLock.lock();
        mDepth++;
    }

    public void commitTransaction() {
        mDepth--;
        sWriteLock.unlock();
        for (RealmResults<?> results : sAsync) {
            results.reload();
        }
    }

    /** Ends the transaction; this store writes through, so what it wrote stays, as on a commit. */
    public void cancelTransaction() {
        // Realm rolls back the transaction's changes on cancel; this stub keeps them and also
        // reloads the async results.
        commitTransaction();
    }

    /** Stores the object itself, replacing any row with the same primary key, and returns it. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        // Realm stores a copy and returns a managed object; here the caller's object and the
        // stored row are one instance, so later changes to it change the row even outside a
        // transaction.
        Object key = read(object, primaryKey(object.getClass()));
        synchronized (sStore) {
            table(object.getClass()).put(key, object);
        }
        return object;
    }

    /** Gives up a transaction left open (its changes stay) and drops this instance's listeners. */
    public void close() {
        for (; mDepth > 0; mDepth--) {
            sWriteLock.unlock();
        }
        for (RealmResults<?> results : sAsync) {
            if (results.mRealm == this) {
                sAsync.remove(results);
                results.mListeners.clear();
            }
        }
    }

    static void remove(RealmObject object) {
        Object key = read(object, primaryKey(object.getClass()));
        synchronized (sStore) {
            table(object.getClass()).remove(key);
        }
    }

    /** A snapshot of the class's rows. */
    @SuppressWarnings("unchecked")
    static <E> List<E> rows(Class<E> clazz) {
        synchronized (sStore) {
            return new ArrayList<>((java.util.Collection<E>) table(clazz).values());
        }
    }

    /** A stored field by its declared name. */
    static Field field(Class<?> clazz, String name) {
        try {
            Field field = clazz.getDeclaredField(name);
            if (field.isAnnotationPresent(Ignore.class)) {
                throw new IllegalArgumentException(name + " is not stored");
            }
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static Object read(Object row, Field field) {
        try {
            return field.get(row);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Map<Object, Object> table(Class<?> clazz) {
        Map<Object, Object> table = sStore.get(clazz);
        if (table == null) {
            table = new LinkedHashMap<>();
            sStore.put(clazz, table);
        }
        return table;
    }

    /** Checks the writer first, as every write does. */
    private static Field primaryKey(Class<?> clazz) {
        if (!sWriteLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done inside a transaction");
        }
        for (Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                field.setAccessible(true);
                return field;
            }
        }
        throw new IllegalArgumentException(clazz.getName() + " has no @PrimaryKey");
    }
}
