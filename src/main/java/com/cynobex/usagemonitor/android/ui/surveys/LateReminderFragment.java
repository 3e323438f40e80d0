/*
 * Adapts the reminder-time screen for the late-in-day reminder. It swaps in its own texts, opens
 * its own time picker from the time button, and stores the chosen time with the touchpoints
 * manager. The stored time and the shown time are two hours apart. For example, picking 23:00
 * stores 21:00, and a stored 21:00 is shown again as 23:00.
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

public class LateReminderFragment extends ReminderTimeFragment implements View.OnClickListener {

    @Override
    protected void onTimeSelected(Calendar time)
    {
        //
        // We receive the selected time from the time picker but set the
        // reminder time to be two hours earlier
        //
        if (null != time)
        {
            // Changes the passed Calendar in place. A null time skips the shift but is still
            // handed to the manager.
            time.add(Calendar.HOUR_OF_DAY, -2);
        }
        TouchpointsManager.getInstance().setTouchpointsLateInDayReminderTime(time);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Relies on the superclass view having these ids, and on timeButton and positiveButton
        // being set by the time it returns.
        View v = super.onCreateView (inflater, container, savedInstanceState);

        TextView reminderText = (TextView)v.findViewById(R.id.reminderBlurb);
        reminderText.setText (R.string.late_reminder_purpose_text);

        TextView timetext = (TextView)v.findViewById(R.id.timeText);
        timetext.setText (R.string.late_reminder_time_label);

        TextView timeNote = (TextView)v.findViewById(R.id.timeNote);
        timeNote.setText(R.string.late_reminder_purpose_note);

        // Replaces the button's click handling with onClick below, which opens the late-reminder
        // picker.
        timeButton.setOnClickListener (this);

        positiveButton.setText (R.string.late_reminder_done_button);

        selectedTime = TouchpointsManager.getInstance().getTouchpointsLateInDayReminderTime();
        if (null != selectedTime)
        {
            //
            // We store the reminder time but pass back a value two hours later to set the UI to
            //
            selectedTime.add (Calendar.HOUR_OF_DAY, 2);
        }
        updateTimeDisplay(selectedTime);
        
        return v;
    }

    // Opens the time picker, defaulting to 23:00 when no time has been set yet
    @Override
    public void onClick (View v)
    {
        if (v.getId() == R.id.timeButton)
        {
            Calendar defaultTime;
            // The button keeps the set-time label until a time exists. Matching that label selects
            // the 23:00 default; otherwise the shown time is parsed back into a Calendar.
            if (timeButton.getText().toString().equals(getText(R.string.set_time_button)))
            {
                defaultTime = TimeFormatUtils.parseDefaultTime("23:00", getActivity());
            }
            else
            {
                defaultTime = TimeFormatUtils.parseUserTime(timeButton.getText().toString(), getActivity());
            }
            DialogFragment timePickerDialog = TimePickerDialogFragment.newInstance(getString(R.string.late_reminder_picker_title), defaultTime);
            // The tag names this dialog within the activity's fragment manager.
            timePickerDialog.show(getActivity().getSupportFragmentManager(), "LATE_TIME_PICKER_DIALOG_FRAGMENT");
        }
    }
}
