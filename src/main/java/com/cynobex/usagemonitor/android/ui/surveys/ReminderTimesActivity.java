/*
 * Runs a two-step setup screen in one container. A wake reminder fragment is shown first, and the
 * positive button swaps in a late reminder fragment on the back stack. A further press while that
 * step shows closes the activity. Whether the late step was showing is saved as the "wake" flag
 * and replayed on recreation. Times picked in time-picker dialogs are wrapped in PickedTime and
 * posted on the EventHub singleton, so the activity itself keeps no reminder data.
 */
package com.cynobex.usagemonitor.android.ui.surveys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.cynobex.usagemonitor.android.R;
import com.cynobex.usagemonitor.android.EventHub;
import com.cynobex.usagemonitor.android.ui.MainHelpActivity;
import com.cynobex.usagemonitor.android.ui.UsageMonitorApplication;

import java.util.Calendar;

public class ReminderTimesActivity extends ActionBarActivity implements View.OnClickListener,TimePickerDialogFragment.TimePickerListener{
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wake_late_reminder_activity);

    	Intent data = getIntent();
    	
        // The up arrow is shown unless the caller passes displayHomeAsUp as false; an absent extra
        // counts as true.
        if (data.getBooleanExtra("displayHomeAsUp",true)){
        	ActionBar actionBar = getSupportActionBar();
        	actionBar.setDisplayHomeAsUpEnabled(true);
        	actionBar.setHomeButtonEnabled(true);
        }
        
        setTitle(R.string.diary_setup_title);
		
		if (savedInstanceState == null) {
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.wakeLateFragmentContainer,
							new WakeReminderFragment(),
							"WAKE_REMINDER_FRAGMENT").commit();
		} else{
			// On recreation the wake fragment is put back first. When the late step is then
			// re-added with addToBackStack, pressing back returns to the wake step.
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.wakeLateFragmentContainer,
							new WakeReminderFragment(),
							"WAKE_REMINDER_FRAGMENT").commit();

			boolean wake = savedInstanceState.getBoolean("wake");
			
			if(!wake){
				getSupportFragmentManager()
					.beginTransaction()
						.replace(R.id.wakeLateFragmentContainer, new LateReminderFragment(), "LATE_REMINDER_FRAGMENT")
							.addToBackStack(null).commit();
			}
		}

		findViewById(R.id.positiveButton).setOnClickListener(this);
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Fragment lateFragment = getSupportFragmentManager().findFragmentByTag(
				"LATE_REMINDER_FRAGMENT");

		boolean showingWake = true;

		// isVisible is false once the late fragment has been popped or is not attached, so the
		// flag stays true and recreation shows the wake step.
		if (lateFragment != null && lateFragment.isVisible()) {
			showingWake = false;
		}
		outState.putBoolean("wake", showingWake);
	}
    
    /**
     * Event object carrying the chosen Calendar; the reference is kept as given.
     */
    public class PickedTime {
	    private Calendar time;
	    public PickedTime(Calendar time) {
	        this.time = time;
	    }
	    public Calendar getTime() {
	        return time;
	    }
	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.help_menu, menu);

		UsageMonitorApplication umApplication = (UsageMonitorApplication) getApplication();
		// The help item is inflated every time and hidden here when the application reports help
		// as disabled.
		if (!umApplication.helpEnabled()){
			menu.findItem(R.id.action_help).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up simply finishes, returning to whatever activity lies below on the task stack.
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_help:
			Intent helpLite = new Intent(this, MainHelpActivity.class);
			helpLite.putExtra("displayHomeAsUp", true);
			helpLite.putExtra("hideSupportInfo", true);
			startActivity(helpLite);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

    @Override
    public void onTimeChosen(Fragment fragment, Calendar timeCal) {
       // Forwards the pick to EventHub subscribers instead of handling it here; the fragment
       // argument is not used.
       EventHub.getInstance().post(new PickedTime(timeCal));
    }

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.positiveButton) {	
			Fragment wakeFragment = getSupportFragmentManager().findFragmentByTag("WAKE_REMINDER_FRAGMENT");
			
			// The first press moves from the wake step to the late step; addToBackStack lets back
			// return to the wake step.
			if (wakeFragment != null && wakeFragment.isVisible()) {
				Fragment newFragment = new LateReminderFragment();
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.wakeLateFragmentContainer, newFragment, "LATE_REMINDER_FRAGMENT");
				transaction.addToBackStack(null);
				transaction.commit();
			}
			
			// commit() is applied asynchronously, so the late fragment committed just above is not
			// yet found as visible in this same click. Only a later press made while the late step
			// shows reaches finish().
			Fragment lateFragment = getSupportFragmentManager().findFragmentByTag("LATE_REMINDER_FRAGMENT");
			
			if(lateFragment != null && lateFragment.isVisible()) {
				finish();	
			}
		}
	}
	
}
