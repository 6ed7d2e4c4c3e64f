// Stand-in for Realm's query (see Realm.java): conditions on the objects' fields.
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class RealmQuery<E> {
    private final Realm realm;
    private final Realm.Store store;
    private final Supplier<List<E>> source;
    private final List<Predicate<Object>> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Realm.Store store, Supplier<List<E>> source) {
        this.realm = realm;
        this.store = store;
        this.source = source;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        conditions.add(o -> Objects.equals(Realm.Store.value(o, field), value));
        return this;
    }

    public RealmQuery<E> equalTo(String field, int value) {
        conditions.add(o -> ((Number) Realm.Store.value(o, field)).intValue() == value);
        return this;
    }

    public RealmQuery<E> lessThan(String field, int value) {
        conditions.add(o -> ((Number) Realm.Store.value(o, field)).intValue() < value);
        return this;
    }

    /** Live results: the query runs again each time they are read. */
    public RealmResults<E> findAll() {
        // Nothing here checks the calling thread, unlike Realm, whose queries and results throw
        // IllegalStateException when used off their Realm's thread.
        List<Predicate<Object>> all = new ArrayList<>(conditions);
        return new RealmResults<>(realm, store, () -> {
            List<E> found = new ArrayList<>();
            for (E object : source.get()) {
                if (all.stream().allMatch(c -> c.test(object))) {
                    found.add(object);
                }
            }
            return found;
        });
    }
}
