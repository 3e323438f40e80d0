/*
 * Collects a sleep time and a wake time through two buttons that open time-picker dialogs, then
 * hands both to the TouchpointsManager singleton and moves on to the half-hour diaries screen. The
 * button labels double as state: the placeholder text means unset, and any other text is parsed
 * back into a Calendar when a picker reopens or the form is submitted. Two set flags gate the
 * submit button. On the panel's first day, or the day after its last day, the matching row is
 * hidden and counted as already set, so that time is submitted as null.
 */
package com.cynobex.usagemonitor.android.ui.surveys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.cynobex.usagemonitor.android.R;
import com.quavatix.usagemonitor.android.touchpoints.TouchpointsManager;

import java.util.Calendar;
import java.util.Locale;

public class SleepWakeActivity extends ActionBarActivity implements TimePickerDialogFragment.TimePickerListener {

	private View sleepContainer;
	private View wakeContainer;
	private Button sleepButton;
	private Button wakeButton;
	private Button submitButton;
	
	/**
	 * True once a time has been picked or its row is hidden; both must be true for submit to be
	 * enabled.
	 */
	private boolean sleepTimeSet;
	private boolean wakeTimeSet;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sleep_wake_activity);
 
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        
        setTitle(R.string.half_hour_diary_entries_title);
        
		            
        sleepButton = (Button) findViewById(R.id.sleepButton); 
        wakeButton = (Button) findViewById(R.id.wakeButton);
        
        sleepContainer = findViewById(R.id.sleepContainer);
        wakeContainer = findViewById(R.id.wakeContainer);
        
        // Hidden rows are pre-marked as set so submit does not wait on a time the user cannot
        // enter.
        if (TouchpointsManager.getInstance().isFirstDayOfPanel()){
        	sleepContainer.setVisibility(View.GONE);
        	sleepTimeSet = true;
        }
        if (TouchpointsManager.getInstance().isDayAfterLastDayOfPanel()){
        	wakeContainer.setVisibility(View.GONE);
        	wakeTimeSet = true;
        }
        
    	submitButton = (Button)findViewById(R.id.submitButton);
        // Runs before any pick, so unset buttons show the placeholder and submit starts disabled
        // unless both rows are hidden.
        updateSubmitButton();
    }

	 
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            result = true;
            break;
      
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    /**
     * Handler for when to click on the sleep set button
     * Creates a new dialog in which the user can select a sleep time
     * @param v
     */
    public void onSleepTimeClicked(View v) {
    	Calendar c;

    	// The placeholder label means nothing has been picked yet, so the dialog opens at 23:00;
    	// otherwise it opens at the time currently shown.
    	if (sleepButton.getText().toString().equals(getString(R.string.set_time_button))) {
    		c = TimeFormatUtils.parseDefaultTime("23:00", this);
    	} else {
    		c = TimeFormatUtils.parseUserTime(sleepButton.getText().toString(), this);
    	}

    	DialogFragment timePickerDialog = TimePickerDialogFragment.newInstance(
    			getString(R.string.sleep_time_picker_title), c);
    	// The tag tells onTimeChosen which button the result belongs to.
    	timePickerDialog.show(getSupportFragmentManager(),
    			"SLEEP_TIME_PICKER_DIALOG_FRAGMENT");
    }
    
    /**
     * Handler for when to click on the wake set button
     * 
     * Creates a new dialog in which the user can select a wake time
     * @param v
     */
    public void onWakeTimeClicked(View v) {
    	Calendar c;

    	if (wakeButton.getText().toString().equals(getString(R.string.set_time_button))) {
    		c = TimeFormatUtils.parseDefaultTime("07:00", this);
    	} else {
    		c = TimeFormatUtils.parseUserTime(wakeButton.getText().toString(), this);
    	}
    	DialogFragment timePickerDialog = TimePickerDialogFragment.newInstance(
    			getString(R.string.wake_time_picker_title), c);
    	timePickerDialog.show(getSupportFragmentManager(),
    			"WAKE_TIME_PICKER_DIALOG_FRAGMENT");
    }
    

	 public void onSubmitButtonClicked(View v) {
		 

			Calendar wakeTime = null;			
			// A hidden row yields null for its time. The wake time may lie up to one hour ahead of
			// now, and the sleep time not at all, before it is moved back a day.
			if (wakeContainer.getVisibility() != View.GONE){
				wakeTime = parseTimeValue(wakeButton.getText().toString(), 1);
			}
		
			Calendar sleepTime = null;
			if (sleepContainer.getVisibility() != View.GONE){
				sleepTime = parseTimeValue(sleepButton.getText().toString(), 0);
			}
			
			TouchpointsManager.getInstance().setWakeAndSleepTimes(wakeTime, sleepTime);
			
	        Intent i = new Intent(this, HalfHourDiariesActivity.class);
	        startActivity(i);
	        finish();
		 
	 }
	 
	
	/**
	 * Parses a button label and moves it back one day if it lies after now plus the given hours.
	 * For example, at 06:30 with an allowance of 1 the limit is 07:30. A parsed 07:00 on today's
	 * date is kept, while a parsed 23:00 on today's date falls after the limit and becomes 23:00
	 * the day before.
	 */
	private Calendar parseTimeValue(String value, int hoursAllowedIntoFuture) {
		Calendar time = TimeFormatUtils.parseUserTime(value, this);
		Calendar timenowPlusOffset = Calendar.getInstance(Locale.US);
		timenowPlusOffset.add(Calendar.HOUR_OF_DAY, hoursAllowedIntoFuture);
		
		if (time.after(timenowPlusOffset)){
			time.add(Calendar.DAY_OF_YEAR, -1);
		}
		// Seconds and milliseconds are zeroed so the stored time falls on a whole minute.
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);
		return time;
	}

	
    @Override
    public void onTimeChosen(Fragment fragment, Calendar timeCal) {
        // Both tags are tested independently. A result from a dialog with any other tag changes
        // neither button but still refreshes submit.
        if (fragment.getTag().equals("SLEEP_TIME_PICKER_DIALOG_FRAGMENT")) {
        	sleepButton.setText(
        			TimeFormatUtils.formatTime(timeCal, this));
        	sleepTimeSet = true;
        }
        if (fragment.getTag().equals("WAKE_TIME_PICKER_DIALOG_FRAGMENT")) {
        	wakeButton.setText(
        			TimeFormatUtils.formatTime(timeCal, this));
        	wakeTimeSet = true;
        }
        updateSubmitButton();
    }
    
    /**
     * Ensure the submit button validates against whether the wake and sleep
     * times have been set or not
     */
    private void updateSubmitButton(){
    	
    	// Resetting unset labels keeps the placeholder comparison in the click handlers valid.
    	if (!sleepTimeSet) {
    		sleepButton.setText(R.string.set_time_button);
    	}
    	
    	if (!wakeTimeSet) {
    		wakeButton.setText(R.string.set_time_button);
    	}  	
        
    	if (sleepTimeSet && wakeTimeSet) {
    		submitButton.setEnabled(true);
    	    // A disabled submit is drawn at alpha 80 of 255 so it looks greyed out; enabling
    	    // restores full opacity.
    	    submitButton.setTextColor(submitButton.getTextColors().withAlpha(255));
    	} else {
    		submitButton.setEnabled(false);
    	    submitButton.setTextColor(submitButton.getTextColors().withAlpha(80));
    	} 
    }

}
