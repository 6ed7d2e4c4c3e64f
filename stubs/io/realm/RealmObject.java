// Stand-in for Realm's model base class (see Realm.java).
package io.realm;

public abstract class RealmObject {
}
