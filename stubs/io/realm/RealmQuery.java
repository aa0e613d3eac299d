// Stand-in for Realm's RealmQuery: conditions on fields (read by reflection) over the shared store.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {

    private final Realm mRealm;
    private final Class<E> mClass;
    /** Each {field, value, null} for equality or {field, from, to} for an inclusive range. */
    private final List<Object[]> mConditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        mRealm = realm;
        mClass = clazz;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return add(field, value, null);
    }

    public RealmQuery<E> equalTo(String field, int value) {
        return add(field, value, null);
    }

    public RealmQuery<E> equalTo(String field, boolean value) {
        return add(field, value, null);
    }

    public RealmQuery<E> between(String field, int from, int to) {
        return add(field, from, to);
    }

    public E findFirst() {
        List<E> rows = run();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>(mRealm, this);
        // These rows are filled once and never refreshed, unlike Realm, whose findAll results
        // update themselves after later commits.
        results.mRows = run();
        return results;
    }

    /** Empty at first; filled on the main thread, which then tells the listeners. */
    public RealmResults<E> findAllAsync() {
        RealmResults<E> results = new RealmResults<>(mRealm, this);
        Realm.sAsync.add(results);
        results.reload();
        return results;
    }

    public double average(String field) {
        Field f = Realm.field(mClass, field);
        List<E> rows = run();
        double sum = 0;
        for (E row : rows) {
            sum += ((Number) Realm.read(row, f)).doubleValue();
        }
        return rows.isEmpty() ? 0 : sum / rows.size();
    }

    private RealmQuery<E> add(String field, Object value, Integer to) {
        mConditions.add(new Object[]{Realm.field(mClass, field), value, to});
        return this;
    }

    List<E> run() {
        List<E> found = new ArrayList<>();
        for (E row : Realm.rows(mClass)) {
            if (matches(row)) {
                found.add(row);
            }
        }
        return found;
    }

    private boolean matches(E row) {
        for (Object[] c : mConditions) {
            Object value = Realm.read(row, (Field) c[0]);
            if (c[2] == null ? !Objects.equals(c[1], value)
                    : (Integer) value < (Integer) c[1] || (Integer) value > (Integer) c[2]) {
                return false;
            }
        }
        return true;
    }
}
