/*
 * Sends screen-view hits to Google Analytics through a single tracker that is created lazily. init
 * must run first so the context is stored. registerScreenView resolves the label resource, sets it
 * as the screen name, then sends the hit.
 */
package com.elnebex.android.client.utility;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.logging.JottaLog;

public class Analytics {

	private static Tracker tracker;
	private static Context context;

	public static void init(Context ctx) {
		context = ctx;

		// In developer mode, hits are dispatched every 5 seconds.
		if (MyApplicationAbstract.DEVELOPER_MODE) {
			GoogleAnalytics.getInstance(ctx).setLocalDispatchPeriod(5);
		}
	}

	/**
	 * Synchronized so that concurrent first calls create only one tracker.
	 */
	private synchronized static Tracker getDefaultTracker() {
		if (context == null) {
			throw new IllegalStateException("You must call Analytics.init() before using analytics tracking");
		}
		if (tracker == null) {
			tracker = GoogleAnalytics.getInstance(context).newTracker(context.getString(R.string.analytics_tracker));
		}
		return tracker;
	}

	public static void registerScreenView(int aLabelResourceId) {
		String label = context.getString(aLabelResourceId);
		JottaLog.d("Tracking screen view: " + label);
		Tracker tracker = Analytics.getDefaultTracker();
		tracker.setScreenName(label);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
