/*
 * Realm-persisted grouping found by path or keyword, both indexed for lookups, that holds an
 * ordered list of DBCMSAsset records and an integer nextstart. It declares no primary key, unlike
 * DBCMSAsset.
 */
package com.ixtadex.SportsStatsMobile.College;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Index;

public class DBCMSSection extends RealmObject {
	@Index
	private String path;
	@Index
	private String keyword;
	private int nextstart;
	/**
	 * As a RealmList of RealmObjects, this stores links to asset records rather than embedded
	 * copies.
	 */
	private RealmList<DBCMSAsset> assets;

	public DBCMSSection() {}
	
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getKeyword() {
		return keyword;
	}
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
	public int getNextstart() {
		return nextstart;
	}
	public void setNextstart(int nextstart) {
		this.nextstart = nextstart;
	}
	public RealmList<DBCMSAsset> getAssets() {
		return assets;
	}
	public void setAssets(RealmList<DBCMSAsset> assets) {
		this.assets = assets;
	}
}
