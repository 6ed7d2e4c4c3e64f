/*
 * Declares get and set methods for a section record: path and keyword strings, a list of assets
 * and an int nextstart.
 */
package io.realm;

import com.ixtadex.SportsStatsMobile.College.DBCMSAsset;

public interface DBCMSSectionRealmProxyInterface {

    public String realmGet$path();
    public String realmGet$keyword();
    /**
     * The assets field is typed as Realm's RealmList of DBCMSAsset, for both getter and setter.
     */
    public RealmList<DBCMSAsset> realmGet$assets();
    public int realmGet$nextstart();
    public void realmSet$path(String value);
    public void realmSet$keyword(String value);
    public void realmSet$assets(RealmList<DBCMSAsset> value);
    public void realmSet$nextstart(int value);
}
