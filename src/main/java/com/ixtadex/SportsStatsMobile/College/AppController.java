/*
 * Application subclass that owns objects shared across the process: a lock around Realm database
 * work, one Volley request queue built at startup and an analytics tracker built on first use.
 * FCMReceiver casts the application context to this class to reach the queue and the lock.
 */
package com.ixtadex.SportsStatsMobile.College;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.concurrent.locks.ReentrantLock;

public class AppController extends Application {
	public ReentrantLock dblock; // Guards Realm database access
	private Tracker tracker;
	private RequestQueue volleyqueue;

	@Override
	public void onCreate() {
		super.onCreate();
		dblock = new ReentrantLock();
		volleyqueue = Volley.newRequestQueue(this);
	}

	@SuppressWarnings("deprecation")
	synchronized public Tracker GetTracker() {
		// Because the method is synchronized, two concurrent first calls cannot build two
		// trackers; every later call returns the cached one.
		if (tracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			tracker = analytics.newTracker("UA-00000000-0");
		}
		return tracker;
	}
	
	synchronized public RequestQueue GetVolleyQueue() {
		return volleyqueue;
	}
}
