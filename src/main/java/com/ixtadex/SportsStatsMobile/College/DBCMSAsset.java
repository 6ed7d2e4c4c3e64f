/*
 * Realm-persisted record with a string primary key, a type, integer start and last-updated values
 * and an info string, exposed through plain accessors; the empty constructor lets Realm create
 * instances.
 */
package com.ixtadex.SportsStatsMobile.College;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

public class DBCMSAsset extends RealmObject {
	/**
	 * The id has a getter but no setter here.
	 */
	@PrimaryKey
	private String id;
	private String type;
	/**
	 * Indexing starttime lets Realm queries that filter on it use the index.
	 */
	@Index
	private int starttime;
	private int lastupdated;
	private String info;

	public DBCMSAsset() {}
	
	public String getId() {
		return id;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public int getStarttime() {
		return starttime;
	}
	public void setStarttime(int starttime) {
		this.starttime = starttime;
	}
	public int getLastupdated() {
		return lastupdated;
	}
	public void setLastupdated(int lastupdated) {
		this.lastupdated = lastupdated;
	}
	public String getInfo() {
		return info;
	}
	public void setInfo(String info) {
		this.info = info;
	}
}
