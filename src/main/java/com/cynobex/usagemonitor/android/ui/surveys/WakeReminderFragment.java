/*
 * Screen that asks for a wake-up time and stores the wake-up reminder as two hours after the
 * chosen time. onCreateView reads the stored reminder, subtracts two hours and shows the result.
 * The time button opens a TimePickerDialogFragment that starts from 07:00, or from the time shown
 * on the button once one has been set.
 */
package com.cynobex.usagemonitor.android.ui.surveys;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynobex.usagemonitor.android.R;
import com.quavatix.usagemonitor.android.touchpoints.TouchpointsManager;

import java.util.Calendar;

public class WakeReminderFragment extends ReminderTimeFragment implements View.OnClickListener {
	@Override
	protected void onTimeSelected(Calendar time) {
		if(time != null) {
			// A chosen time of 06:30 is stored as 08:30, and a null is passed through unchanged.
			time.add(Calendar.HOUR_OF_DAY, 2);
		}
		
		TouchpointsManager.getInstance().setTouchpointsWakeUpReminderTime(time);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		TextView reminderText = (TextView) v.findViewById(R.id.reminderBlurb);
		reminderText.setText(R.string.wake_reminder_purpose_text);
		
		TextView timetext = (TextView) v.findViewById(R.id.timeText);
		timetext.setText(R.string.wake_reminder_time_label);
		
		TextView noteText = (TextView) v.findViewById(R.id.timeNote);
		noteText.setText(R.string.wake_reminder_note);

		this.timeButton.setOnClickListener(this);
		this.positiveButton.setText(R.string.wake_reminder_next_button);
		
		this.selectedTime = TouchpointsManager.getInstance().getTouchpointsWakeUpReminderTime();
		if(this.selectedTime != null) {
			// This reverses the offset from onTimeSelected, so a stored 08:30 shows as 06:30.
			this.selectedTime.add(Calendar.HOUR_OF_DAY, -2);
		}
		
		updateTimeDisplay(this.selectedTime);
		return v;
	}

	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.timeButton) {
			// Show the time picker with text displayed on the button
			Calendar time;
			// If the button still shows the set-time text, no time has been chosen yet, so 07:00
			// is offered.
			if(this.timeButton.getText().toString().equals(getString(R.string.set_time_button))) {
				time = TimeFormatUtils.parseDefaultTime("07:00", this.getActivity());
			}
			else {
				// The button text is in the user's locale format; if it fails to parse, parseTime
				// logs a warning and returns the current time.
				time = TimeFormatUtils.parseUserTime(this.timeButton.getText().toString(), this.getActivity());
			}
			
			DialogFragment timePickerDialog = TimePickerDialogFragment.newInstance(getString(R.string.wake_reminder_picker_title),
					time);
			timePickerDialog.show(getActivity().getSupportFragmentManager(), "WAKE_TIME_PICKER_DIALOG_FRAGMENT");
		}
	}
}
