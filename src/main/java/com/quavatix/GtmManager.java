/*
 * Keeps one process-wide Tag Manager wrapper. The first getInstance call builds it and loads the
 * GTM container. syncPanelistId then pushes the panelist id and an openScreen event into that
 * container's data layer, both through the TagManager held since construction.
 */
package com.quavatix;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

/**
 * Utility class to syncronize the monitor id with Google GTM.
 ***/
public class GtmManager {

	private static String containerId = "GTM-XXXXXXX";

	private static GtmManager instance = null;

	private TagManager tagManager;

	// Return GtmManager singleton
	public static GtmManager getInstance(Context context, int defaultRelease) {
		// Lazy singleton: only the first call's context and defaultRelease are used, and later
		// arguments are ignored.
		if (GtmManager.instance == null) {
			GtmManager.instance = new GtmManager(context, defaultRelease);
		}
		return GtmManager.instance;
	}

	private GtmManager (Context context, int defaultRelease) {
		this.tagManager = TagManager.getInstance(context);
		this.tagManager.setVerboseLoggingEnabled(true);

		this.tagManager.loadContainerPreferNonDefault(GtmManager.containerId, defaultRelease);
	}


	// Sync the panelist id in the GTM data layer.
	public void syncPanelistId(Context context, String panelistId) {
		
		// A null or empty id pushes nothing and only logs a warning.
		if (!TextUtils.isEmpty(panelistId)) {
			Log.v("PanelMonitor", "GTM sync started:  container id = " + GtmManager.containerId + "; panelist id = " + panelistId);
			
			DataLayer dataLayer = this.tagManager.getDataLayer();			
			dataLayer.push("monitor_id", panelistId);

			// Pushed after monitor_id, so the id is already in the data layer when this event
			// arrives.
			dataLayer.push("openScreen", DataLayer.mapOf(new Object[]{"screenName", "MainActivity"}));

			Log.v("PanelMonitor", "GTM sync complete: container id = " + GtmManager.containerId + "; panelist id = " + panelistId);
		
		} else {
			Log.w("PanelMonitor", "Cannot perform GTM sync - missing panelist id");
		}
	}
}
