// Stand-in for Realm's list of links to stored objects (see Realm.java).
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
    private final Realm.Store store;

    RealmList(Realm.Store store) {
        this.store = store;
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(null, store, () -> new ArrayList<>(this));
    }

    public RealmResults<E> sort(String field, Sort order) {
        return where().findAll().sort(field, order);
    }
}
