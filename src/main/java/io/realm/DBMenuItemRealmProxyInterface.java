/*
 * Declares get and set methods for seven menu item fields: an int position, type, name and data
 * strings, two boolean flags and an int refresh.
 */
package io.realm;

public interface DBMenuItemRealmProxyInterface {

    public int realmGet$pos();
    public String realmGet$type();
    public String realmGet$name();
    public String realmGet$data();
    /**
     * push and free are the only boolean fields here; each setter takes its getter's type.
     */
    public boolean realmGet$push();
    public boolean realmGet$free();
    public int realmGet$refresh();
    public void realmSet$pos(int value);
    public void realmSet$type(String value);
    public void realmSet$name(String value);
    public void realmSet$data(String value);
    public void realmSet$push(boolean value);
    public void realmSet$free(boolean value);
    public void realmSet$refresh(int value);
}
