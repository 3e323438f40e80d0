/*
 * Base fragment for choosing a reminder time. It shows the chosen time on its own button and
 * enables or dims the host activity's confirm button. While resumed it is registered with
 * EventHub, so PickedTime events reach onTimeSet. onTimeSet refreshes the display, trims the time
 * to whole minutes and passes it to the subclass.
 */
package com.cynobex.usagemonitor.android.ui.surveys;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cynobex.usagemonitor.android.R;
import com.cynobex.usagemonitor.android.EventHub;
import com.google.common.eventbus.Subscribe;

import java.util.Calendar;

public abstract class ReminderTimeFragment extends Fragment 
{
	protected Calendar selectedTime;
	protected Button timeButton;
	protected Button positiveButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The confirm button is in the host activity's layout, not this fragment's view, so it is
		// found through getActivity().
		positiveButton = (Button) getActivity().findViewById(R.id.positiveButton);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.reminder_time_fragment, container, false);
		
		timeButton = (Button) v.findViewById(R.id.timeButton);
		
		return v;
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		EventHub.getInstance().register(this);
	}

	@Override
	public void onPause() 
	{
		EventHub.getInstance().unregister(this);
		super.onPause();
	}

    @Subscribe
	public void onTimeSet(ReminderTimesActivity.PickedTime event) 
    {
		Calendar timeSet = event.getTime();

		updateTimeDisplay(timeSet);

		// Seconds and milliseconds are cleared after the display update, so subclasses get a
		// whole-minute time: 07:30:42.517 becomes 07:30:00.000.
		timeSet.set(Calendar.SECOND, 0);
		timeSet.set(Calendar.MILLISECOND, 0);
		
		onTimeSelected(timeSet);
	}

    protected abstract void onTimeSelected(Calendar time);
    
	protected void updateTimeDisplay(Calendar time) 
	{
		if (time != null) 
		{
			timeButton.setText(TimeFormatUtils.formatTime(time, getActivity()));

			positiveButton.setEnabled(true);
			positiveButton.setTextColor(positiveButton.getTextColors().withAlpha(255));
		}
		else 
		{
			timeButton.setText(R.string.set_time_button);

			positiveButton.setEnabled(false);
			// Alpha 80 of 255 leaves the text at about 31% opacity to show the disabled state; the
			// 255 above restores full opacity.
			positiveButton.setTextColor(positiveButton.getTextColors().withAlpha(80));
		}
	}
}
