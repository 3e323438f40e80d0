/*
 * Shows a time picker inside an alert dialog and hands the chosen time to the hosting activity
 * only when the positive button is pressed. newInstance puts the title and default time into the
 * fragment arguments, onCreate reads them back, and onCreateDialog builds the picker from them.
 * onAttach requires the activity to implement TimePickerListener, because the result is delivered
 * through that reference.
 */
package com.cynobex.usagemonitor.android.ui.surveys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.widget.TimePicker;

import com.cynobex.usagemonitor.android.R;

import java.util.Calendar;
import java.util.Locale;

public class TimePickerDialogFragment extends DialogFragment {
	/**
	 * Set only by the positive button; onTimeSelected checks it before calling back.
	 */
	private boolean confirmed;
	private String title;
	private Calendar defaultTime;
	
	private TimePickerListener listener;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// A host that does not implement the interface fails at attach time with a message naming
		// the activity, not later at delivery.
		try {
			this.listener = (TimePickerListener) activity;
		}
		catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + " must implement TimePickerListener");
		}
	}
	
	public static TimePickerDialogFragment newInstance(String title, Calendar defaultTime) {
		TimePickerDialogFragment fragment = new TimePickerDialogFragment();
	    Bundle args = new Bundle();
	    // Calendar is Serializable; the title is a String, so onCreate can read it back with
	    // getString.
	    args.putSerializable("title", title);
	    args.putSerializable("defaultTime", defaultTime);
	    fragment.setArguments(args);
	    return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        if (getArguments() != null) {
        	this.title = getArguments().getString("title");
        	this.defaultTime = (Calendar) getArguments().getSerializable("defaultTime");
        }
    }

	// Receives the time chosen in the picker dialog
	interface TimePickerListener {
		public void onTimeChosen(Fragment fragment, Calendar chosenTime);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// With no default time in the arguments, the picker opens at the current time.
		if (defaultTime == null)
			this.defaultTime = Calendar.getInstance(Locale.US);
		
		int hour = this.defaultTime.get(Calendar.HOUR_OF_DAY);
		int minute = this.defaultTime.get(Calendar.MINUTE);
		
		// The themed context is used for both the picker and the dialog builder, so both share the
		// dialog theme.
		Context context = new ContextThemeWrapper(getActivity(), R.style.time_picker_dialog_theme);
		final IntervalTimePicker timePicker = new IntervalTimePicker(context, 15);
		timePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
		
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		
		AlertDialog alertTimePickerDialog = new AlertDialog.Builder(context)
				.setView(timePicker)
				.setPositiveButton(R.string.time_picker_set_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						confirmed = true;
						// The picker's current hour and minute are read when the button is
						// pressed.
						onTimeSelected(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
					}
				})
				.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
					// Cancel leaves confirmed false, so no time is delivered.
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
					}
				}).create();
		       
		if (title != null)
			alertTimePickerDialog.setTitle(title);
		
		return alertTimePickerDialog;
	}
	
	// Time is only confirmed when OK button is pressed (not Cancel)
	public void onTimeSelected(TimePicker view, int hourOfDay, int minute) {
		if (confirmed) {
			// Only hour and minute come from the picker; the date is today, and seconds and
			// milliseconds are zeroed so times compare exactly.
			Calendar chosenTime = Calendar.getInstance(Locale.US);
			chosenTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
			chosenTime.set(Calendar.MINUTE, minute);
			chosenTime.set(Calendar.SECOND, 0);
			chosenTime.set(Calendar.MILLISECOND, 0);
			
			this.listener.onTimeChosen(this, chosenTime);
		}
	}
}
