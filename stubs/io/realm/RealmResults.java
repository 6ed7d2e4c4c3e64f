// Stand-in for Realm's results (see Realm.java): live, read from the store on each call.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

public class RealmResults<E> extends AbstractList<E> {
    private final Realm realm;
    private final Realm.Store store;
    private final Supplier<List<E>> source;

    RealmResults(Realm realm, Realm.Store store, Supplier<List<E>> source) {
        this.realm = realm;
        this.store = store;
        this.source = source;
    }

    @Override
    public E get(int index) {
        // No thread check here, unlike Realm, whose results throw IllegalStateException when read
        // from a thread other than their Realm's.
        return source.get().get(index);
    }

    @Override
    public int size() {
        return source.get().size();
    }

    public RealmResults<E> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(String field, Sort order) {
        Comparator<E> comparator = Comparator.comparing(o -> (Comparable) Realm.Store.value(o, field));
        Comparator<E> sorted = order == Sort.ASCENDING ? comparator : comparator.reversed();
        return new RealmResults<>(realm, store, () -> {
            List<E> list = new ArrayList<>(source.get());
            list.sort(sorted);
            return list;
        });
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(realm, store, source);
    }

    public boolean deleteAllFromRealm() {
        List<E> objects = source.get();
        for (E object : objects) {
            store.delete(object);
        }
        return !objects.isEmpty();
    }

    /** Called on this thread's looper after a transaction that changed these objects or their links. */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        // A null listener is stored here, unlike Realm, which throws IllegalArgumentException for
        // a null listener.
        store.listeners.add(new Listener(listener));
    }

    public void removeAllChangeListeners() {
        store.listeners.removeIf(l -> l.results == this);
    }

    class Listener {
        final Realm owner = realm;
        final RealmResults<E> results = RealmResults.this;
        private final RealmChangeListener<RealmResults<E>> listener;
        private final Handler handler = new Handler(Looper.myLooper());
        private List<Object> state = Realm.Store.state(source.get(), true);

        Listener(RealmChangeListener<RealmResults<E>> listener) {
            this.listener = listener;
        }

        void post() {
            handler.post(() -> {
                List<Object> now = Realm.Store.state(source.get(), true);
                if (!now.equals(state) && store.listeners.contains(this)) {
                    state = now;
                    listener.onChange(RealmResults.this);
                }
            });
        }
    }
}
