// Stand-in for Realm's RealmResults: a list over a snapshot of matching rows; async results are
// queried afresh on the main thread after each commit.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    final Realm mRealm;
    final List<RealmChangeListener> mListeners = new CopyOnWriteArrayList<>();
    private final RealmQuery<E> mQuery;
    volatile List<E> mRows = new ArrayList<>();

    RealmResults(Realm realm, RealmQuery<E> query) {
        mRealm = realm;
        mQuery = query;
    }

    @Override
    public E get(int index) {
        return mRows.get(index);
    }

    @Override
    public int size() {
        return mRows.size();
    }

    public void addChangeListener(RealmChangeListener listener) {
        mListeners.add(listener);
    }

    void reload() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mRows = mQuery.run();
                for (RealmChangeListener listener : mListeners) {
                    listener.onChange();
                }
            }
        });
    }
}
