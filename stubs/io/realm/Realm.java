// Stand-in for Realm's Android library, whose native engine cannot load under Robolectric: an
// in-memory store with the members the app calls. Not Realm's code.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    private static final Map<String, Store> stores = new HashMap<>();
    private static String defaultPath;

    final Store store;
    private boolean closed;

    private Realm(Store store) {
        this.store = store;
    }

    /** Like Realm, the default store lives in the app's files folder, so a new app starts empty. */
    public static synchronized void init(Context context) {
        defaultPath = context.getFilesDir().getAbsolutePath();
    }

    /**
     * The configuration is ignored in this stub, unlike Realm, where it becomes the one
     * getDefaultInstance opens. Here the store is chosen only by the folder that init set.
     */
    public static void setDefaultConfiguration(RealmConfiguration configuration) {
    }

    /**
     * Without init, this stub keys the store under a null path and still returns an instance,
     * where Realm throws.
     */
    public static synchronized Realm getDefaultInstance() {
        Store store = stores.get(defaultPath);
        if (store == null) {
            store = new Store();
            stores.put(defaultPath, store);
        }
        return new Realm(store);
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    /**
     * A transaction that throws keeps the changes made before the throw and still notifies
     * listeners. Realm instead cancels the transaction, rolling its changes back, before
     * rethrowing.
     */
    public void executeTransaction(Transaction transaction) {
        try {
            transaction.execute(this);
        } finally {
            store.committed();
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, store, () -> store.table(clazz));
    }

    /**
     * This stub adds objects outside a transaction and for classes that have a primary key, where
     * Realm throws in both cases.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            for (Field field : Store.fields(clazz)) {
                if (field.getType() == RealmList.class) {
                    field.set(object, new RealmList<>(store));
                }
            }
            store.tables.computeIfAbsent(clazz, c -> new ArrayList<>()).add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKey) {
        for (Field field : Store.fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                for (E other : store.table(clazz)) {
                    if (primaryKey.equals(Store.value(other, field.getName()))) {
                        throw new IllegalArgumentException("Primary key value already exists: " + primaryKey);
                    }
                }
                E object = createObject(clazz);
                try {
                    field.set(object, primaryKey);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                return object;
            }
        }
        throw new IllegalArgumentException(clazz.getSimpleName() + " has no primary key");
    }

    /** Listeners added through this instance stop with it. */
    public void close() {
        closed = true;
        store.listeners.removeIf(l -> l.owner == this);
    }

    public boolean isClosed() {
        return closed;
    }

    /** All objects of every class, and the listeners told after each transaction. */
    static final class Store {
        final Map<Class<?>, List<Object>> tables = new HashMap<>();
        final List<RealmResults<?>.Listener> listeners = new ArrayList<>();

        @SuppressWarnings("unchecked")
        <E> List<E> table(Class<E> clazz) {
            return new ArrayList<>((List<E>) tables.getOrDefault(clazz, new ArrayList<>()));
        }

        void delete(Object object) {
            List<Object> table = tables.get(object.getClass());
            if (table != null) {
                table.removeIf(o -> o == object);
            }
            for (List<Object> objects : tables.values()) {
                for (Object holder : objects) {
                    for (Field field : fields(holder.getClass())) {
                        if (field.getType() == RealmList.class) {
                            ((RealmList<?>) value(holder, field.getName())).removeIf(o -> o == object);
                        }
                    }
                }
            }
        }

        void committed() {
            for (RealmResults<?>.Listener listener : new ArrayList<>(listeners)) {
                listener.post();
            }
        }

        static List<Field> fields(Class<?> clazz) {
            List<Field> fields = new ArrayList<>();
            for (Field field : clazz.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            return fields;
        }

        static Object value(Object object, String name) {
            try {
                Field field = object.getClass().getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("No field " + name, e);
            }
        }

        /** What a listener compares: each object, its fields and the fields of the objects it links to. */
        static List<Object> state(List<?> objects, boolean links) {
            List<Object> state = new ArrayList<>();
            for (Object object : objects) {
                state.add(System.identityHashCode(object));
                for (Field field : fields(object.getClass())) {
                    Object value = value(object, field.getName());
                    state.add(value instanceof RealmList ? (links ? state((RealmList<?>) value, false) : null) : value);
                }
            }
            return state;
        }
    }
}
