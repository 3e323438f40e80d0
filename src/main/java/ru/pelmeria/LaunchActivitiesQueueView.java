/*
 * TnsCounter.trackBrowser calls show with an activity, and show gives the view a fresh id and adds
 * it to that activity's content root. Each time the view's window becomes visible, showNextBrowser
 * finds the activities that handle ACTION_VIEW for the url. It launches the first one whose
 * package:activity tag is not yet in shownBrowsers and records that tag. The url and shownBrowsers
 * are carried in SavedState, so the queue survives the activity being recreated; the framework
 * saves view state only for views with an id, which is why show assigns one.
 */
package ru.pelmeria;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

/**
 * Invisible view that opens the URL in each browser able to handle it, one at a time: every time the view becomes
 * visible again the next browser not yet shown is started, and when none is left the view removes itself.
 * 
 */
public class LaunchActivitiesQueueView extends View {

	private String url;
	private ArrayList<String> shownBrowsers = new ArrayList<String>();
	private static final AtomicInteger viewIdCounter = new AtomicInteger(0x00003783);

	/**
	 * Returns the current counter value and then advances it, wrapping to 1 after 0x00ffffff. For
	 * example, 0x00ffffff is returned and the counter becomes 1. compareAndSet is not retried, so
	 * the counter advances only if no other call changed it in between.
	 */
	private static int nextViewId() {
		final int result = viewIdCounter.get();
		int newValue = result + 1;
		if (newValue > 0x00ffffff)
			newValue = 0x00000001;
		viewIdCounter.compareAndSet(result, newValue);
		return result;
	}

	public static void show(Activity context, String url) {
		LaunchActivitiesQueueView view = new LaunchActivitiesQueueView(context);
		view.setId(nextViewId());
		view.url = url;
		ViewGroup root = (ViewGroup) context.getWindow().findViewById(android.R.id.content);
		root.addView(view);
	}

	public LaunchActivitiesQueueView(Context context) {
		super(context);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState savedState = new SavedState(superState);
		savedState.url = this.url;
		savedState.shownBrowsers = this.shownBrowsers;
		return savedState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable in) {
		if (!(in instanceof SavedState)) {
			super.onRestoreInstanceState(in);
		} else {
			SavedState ss = (SavedState) in;
			super.onRestoreInstanceState(ss.getSuperState());
			this.url = ss.url;
			this.shownBrowsers = ss.shownBrowsers;
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Only VISIBLE starts a launch. A launched browser hides the activity's window, and
		// returning to the activity makes the window visible again, which starts the next browser.
		if (visibility == View.VISIBLE) {
			showNextBrowser();
		}
	}

	private void showNextBrowser() {
		TnsLogger.debug("Attempting to show next browser");
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.url));
		List<ResolveInfo> browsers = getContext().getPackageManager().queryIntentActivities(browserIntent, 0);
		for (ResolveInfo browser : browsers) {
			ActivityInfo activity = browser.activityInfo;
			// The tag combines package and activity name, so two browser activities from one
			// package are treated as separate entries.
			String browserTag = activity.applicationInfo.packageName + ":" + activity.name;
			if (this.shownBrowsers.contains(browserTag)) {
				continue;
			}
			this.shownBrowsers.add(browserTag);

			TnsLogger.debug("Showing browser " + browserTag);
			Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.url));
			ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
			launchIntent.setComponent(name);
			getContext().startActivity(launchIntent);
			return; // show next browser later, when this view becomes visible again
		}
		// no more browsers to show
		TnsLogger.debug("No more browsers to show");
		((ViewGroup) getParent()).removeView(this);
	}

	private static class SavedState extends BaseSavedState {

		String url;
		ArrayList<String> shownBrowsers;

		SavedState(Parcelable superState) {
			super(superState);
		}

		/**
		 * Fields must be read in the same order writeToParcel writes them: superclass state, then
		 * url, then the list.
		 */
		private SavedState(Parcel in) throws JSONException {
			super(in);
			this.url = in.readString();
			this.shownBrowsers = new ArrayList<String>();
			in.readList(this.shownBrowsers, String.class.getClassLoader());

		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeString(this.url);
			dest.writeList(this.shownBrowsers);
		}

		/**
		 * The framework uses CREATOR to rebuild SavedState from a parcel. A JSONException from the
		 * constructor is turned into an unchecked exception.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return parseParcel(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return newSavedStateArray(size);
			}

			public SavedState parseParcel(Parcel in) {
				try {
					return new SavedState(in);
				} catch (JSONException e) {
					throw new RuntimeException("Cannot deserialize");
				}
			}

			public SavedState[] newSavedStateArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
