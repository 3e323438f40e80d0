package com.cynobex.usagemonitor.android.ui.surveys;

import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cynobex.usagemonitor.android.R;
import com.cynobex.usagemonitor.android.ui.views.IndicatedScrollView;
import com.quavatix.usagemonitor.android.surveys.LocalisedString;
import com.quavatix.usagemonitor.android.surveys.SurveyAnswerInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;
import com.quavatix.usagemonitor.android.surveys.SurveyQuestionInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Asks for a time of day. For wake-time questions, a time that would lie in the future counts as
 * no answer.
 */
public class TimeAnswerFragment extends SurveyQuestionFragment {
	private IntervalTimePicker timePicker;
	private boolean answered = false;
	
	/**
	 * The first touch records whatever the picker shows, so an initial value the user accepts
	 * without changing still counts as an answer.
	 */
	View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// If no interaction with TimePicker has been logged, do not use latent time from saved state, use what is on screen
			if ( ! answered) {
				saveTime(timePicker.getCurrentHour(), timePicker.getCurrentMinute());
			}
			
			// Returning false leaves the touch unconsumed, so the picker still handles it.
			return false;
		}
	};
	
	public static TimeAnswerFragment newInstance(String surveyInstanceId) {
		TimeAnswerFragment fragment = new TimeAnswerFragment();
		fragment.setSurveyInstanceId(surveyInstanceId);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	          Bundle savedInstanceState) {
		return (this.currentQuestion != null) ? inflateView(inflater, container) : new View(getActivity());
	}
	
	// For wake times, the chosen time (on the survey start date, or the day after) must not lie in the future
	private boolean isValidTime(int hour, int minute) {
		SurveyInstance instance = SurveyManager.getInstance().getSurveyInstance(surveyId);
		
		// Times are only checked for wake-time questions that have a start date. Every other time
		// is accepted.
		if(instance.getTouchpointsSurveyStartDate() != null && currentQuestion.isWakeTime()) {
			Calendar time = (Calendar) instance.getTouchpointsSurveyStartDate().clone();
			time.set(Calendar.HOUR_OF_DAY, hour);
			time.set(Calendar.MINUTE, minute);
			time.set(Calendar.SECOND, 0);
			time.set(Calendar.MILLISECOND, 0);
			
			// A time not after the start date falls on the next day
			if ( ! instance.getTouchpointsSurveyStartDate().before(time)) {
				time.add(Calendar.DAY_OF_YEAR, 1);
			}
			
			return !time.after(Calendar.getInstance());
		}
		
		return true;
	}
	
	private void saveTime(int hour, int minute) {
		// An invalid time clears the answered flag and reports a null answer, so the listener
		// drops any earlier selection.
		if (isValidTime(hour, minute)) {
			SurveyAnswerInstance answerInstance = new SurveyAnswerInstance(currentQuestion);
			
			// The answer carries today's date. Only the hour and minute matter.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, minute);
			cal.set(Calendar.SECOND, 0);

			answerInstance.setTimeValue(cal, SurveyTypes.PresentationType.TIME);
			answered = true;
			listener.onAnswerSaved(currentQuestion, answerInstance);
		}
		else
		{
			answered = false;
			listener.onAnswerSaved(currentQuestion, null);
		}
	}
	
	public View inflateView(LayoutInflater inflater, ViewGroup container) {
		final View v = inflater.inflate(R.layout.time_answer_activity, container, false);

		timePicker = (IntervalTimePicker) v.findViewById(R.id.timePicker);
		timePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
		
		// The interval is read first because wake-time questions also use it to offset the default
		// time.
		int minuteInterval = currentQuestion.getPresentationParams().getMinuteInterval(SurveyManager.getInstance().getSurveyInstance(surveyId));
		timePicker.setMinuteInterval(minuteInterval);
		
		// If it's a wake-time question, we must add the specified interval to the start date and set that as default initial time
		if (currentQuestion.isWakeTime()) {
			SurveyInstance surveyInstance = SurveyManager.getInstance().getSurveyInstance(surveyId);
			Calendar createdDate = surveyInstance.getTouchpointsSurveyStartDate();
			if (createdDate != null) {
				// The clone keeps add() from moving the survey's own start date. For example, a
				// start of 22:50 with a 15-minute interval gives 23:05, which the picker rounds down
				// to the step 23:00.
				Calendar defaultTime = (Calendar) createdDate.clone();
				defaultTime.add(Calendar.MINUTE, minuteInterval);
				timePicker.setCurrentHour(defaultTime.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(defaultTime.get(Calendar.MINUTE));
			}
		}
		
		// Save the current time when it is picked
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				saveTime(hourOfDay, timePicker.getCurrentMinute());
			}
		});
		
		// Touching the TimePicker does not fire the onTimeChangedListener event
		setTouchListenerRecursive(timePicker, touchListener, false);
		
		// Do not trust the timepicker to remember the state
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The picker is left out of its parent's saved view state, so it is not restored along
			// with the hierarchy.
			timePicker.setSaveFromParentEnabled(false);
			timePicker.setSaveEnabled(true);
		}
		
		TextView questionTextView = (TextView) v.findViewById(R.id.questionTextView);
		questionTextView.setText(this.currentQuestion.getTitle().getText(this.surveyId));

		TextView instructionText = (TextView) v.findViewById(R.id.hintTextView);
		LocalisedString localisedInstruction = this.currentQuestion.getInstruction();
		if (localisedInstruction != null) {
			instructionText.setText(localisedInstruction.getText(this.surveyId));
		} else {
			instructionText.setVisibility(View.GONE);
		}
		
		if(SurveyManager.getInstance().showSurveyAnswerScrollIndicator())
		{
			IndicatedScrollView sv = (IndicatedScrollView) v.findViewById(R.id.scrollContainer);
			sv.setIconView(v.findViewById(R.id.scrollImage));
		}
		else
		{
			// No scroll indicator wanted, so hide its image.
			v.findViewById(R.id.scrollImage).setVisibility(View.INVISIBLE);
		}
		
		// If this is the previous question and an answer exists show it.
		this.restorePreviousAnswer();
		
		return v;
	}
	
    // TimePicker does not fire OnTimeChangedListener when its touched, so touch events must be caught
	public void setTouchListenerRecursive(ViewGroup v, View.OnTouchListener listener, boolean includeSelf) {
		if ( v.getChildCount() > 0 ) {
			for ( int cnt = 0; cnt < v.getChildCount(); cnt++ ) {
				View view = v.getChildAt(cnt);
				if ( view instanceof ViewGroup ) {
					setTouchListenerRecursive((ViewGroup) view, listener, true);
				} else {
					view.setOnTouchListener(listener);
				}
			}
		}
		if ( includeSelf ) {
			v.setOnTouchListener(listener);
		}
	}
	
	@Override
	public List<SurveyAnswerInstance> getAnswers() {
		List<SurveyAnswerInstance> answers;
		
		// The time is checked again because restorePreviousAnswer sets answered without
		// validating, and "now" moves on after a time is picked.
		if(this.isAnswerValid() && isValidTime(timePicker.getCurrentHour(), timePicker.getCurrentMinute())) {
			SurveyAnswerInstance answerInstance = new SurveyAnswerInstance(this.currentQuestion);

			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
			cal.set(Calendar.MINUTE, timePicker.getCurrentMinute());
			cal.set(Calendar.SECOND, 0);
			
			answerInstance.setTimeValue(cal, SurveyTypes.PresentationType.TIME);
			
			answers = Arrays.asList(answerInstance);
		}
		else {
			answers = new ArrayList<SurveyAnswerInstance>();
		}
		
		return answers;
	}
	
	@Override
	public boolean isAnswerValid() {
		return answered;
	}

	/**
	 * Each stored answer is applied in turn, so the last one is shown, and answered is set without
	 * any validity check.
	 */
	protected void restorePreviousAnswer() {
		SurveyInstance surveyInstance = SurveyManager.getInstance().getSurveyInstance(this.surveyId);
		SurveyQuestionInstance questionInstance = surveyInstance.getQuestionInstance(surveyInstance.getCurrentQuestionId());
		
		List<SurveyAnswerInstance> previousAnswers = questionInstance.getAnswers();
		for (SurveyAnswerInstance answer : previousAnswers) {
			Calendar cal = answer.getTimeValue(SurveyTypes.PresentationType.TIME);
			this.timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
			this.timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
			
			// Mark answer provided as previously given
			this.answered = true;
		}
	}
}
