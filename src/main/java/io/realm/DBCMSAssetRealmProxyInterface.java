/*
 * Declares matching get and set methods for an asset record's five fields: id, type and info as
 * strings, starttime and lastupdated as ints.
 */
package io.realm;

public interface DBCMSAssetRealmProxyInterface {

    public String realmGet$id();
    public String realmGet$type();
    public String realmGet$info();
    public int realmGet$starttime();
    public int realmGet$lastupdated();
    /**
     * Each setter takes the same type its getter returns.
     */
    public void realmSet$id(String value);
    public void realmSet$type(String value);
    public void realmSet$info(String value);
    public void realmSet$starttime(int value);
    public void realmSet$lastupdated(int value);
}
