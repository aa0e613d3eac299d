// Stand-in for Realm's RealmObject: base class of stored rows.
package io.realm;

public abstract class RealmObject {

    /** Deletes this object's row (by primary key); only inside a write transaction. */
    public void removeFromRealm() {
        Realm.remove(this);
    }
}
