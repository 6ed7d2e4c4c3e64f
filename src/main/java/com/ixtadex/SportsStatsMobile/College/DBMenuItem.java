/*
 * Realm-persisted menu entry keyed by its name. FCMReceiver reads these to route push
 * notifications: entries with pos below 1000 are scanned in pos order, push marks an entry as
 * eligible, and type chooses how data is matched, "cms" as a section prefix and "keyword" as an
 * exact keyword.
 */
package com.ixtadex.SportsStatsMobile.College;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class DBMenuItem extends RealmObject {
	/**
	 * The name also forms the preference key showsection|name that hides an entry, and becomes the
	 * notification title.
	 */
	@PrimaryKey
	private String name;
	private int pos;
	private String type;
	private String data;
	private boolean free;
	private boolean push;
	private int refresh;
	
	public DBMenuItem() {}
	
	public String getName() {
		return name;
	}
	public int getPos() {
		return pos;
	}
	public void setPos(int pos) {
		this.pos = pos;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
	public boolean isFree() {
		return free;
	}
	public void setFree(boolean free) {
		this.free = free;
	}
	public boolean isPush() {
		return push;
	}
	public void setPush(boolean push) {
		this.push = push;
	}
	public int getRefresh() {
		return refresh;
	}
	public void setRefresh(int refresh) {
		this.refresh = refresh;
	}
}
