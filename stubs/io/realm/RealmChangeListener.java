// Stand-in for Realm's RealmChangeListener (old no-argument form).
package io.realm;

public interface RealmChangeListener {
    void onChange();
}
