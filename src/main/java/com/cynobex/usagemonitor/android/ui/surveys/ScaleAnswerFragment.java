/*
 * Builds a survey question page whose slider positions 0..(max - min) stand for the integer range
 * read from the question's presentation parameters. inflateView reads the range and labels, puts
 * the thumb at the midpoint, and then lets restorePreviousAnswer move it to an earlier stored
 * answer. The shared answered flag becomes true only when the user releases the thumb or an
 * in-range earlier answer is restored. Until then getAnswers returns an empty list. Releasing the
 * thumb also reports the answer to the listener straight away.
 */
package com.cynobex.usagemonitor.android.ui.surveys;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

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
import java.util.List;

// Shows a scale view, where the user selects between given minimum/maximum values.
public class ScaleAnswerFragment extends SurveyQuestionFragment {
	/**
	 * Both views are assigned only in inflateView, so they stay null when onCreateView returns the
	 * blank view.
	 */
	private SeekBar scaleSeekBar;
	private TextView currentValueLabel;

	/**
	 * The slider cannot start below zero, so every shown or stored value is progress + minValue;
	 * for example min 1 and max 7 give progress 0..6, and progress 3 means 4.
	 */
	private int minValue;
	private int maxValue;
	/**
	 * Stays false at the default midpoint, so an untouched slider gives no answer.
	 */
	private boolean answered;

	public static ScaleAnswerFragment newInstance(String surveyInstanceId) {
		ScaleAnswerFragment fragment = new ScaleAnswerFragment();
		fragment.setSurveyInstanceId(surveyInstanceId);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Without a current question there is nothing to show, and inflateView would dereference
		// currentQuestion, so a blank View is returned instead.
		return (this.currentQuestion != null) ? inflateView(inflater, container) : new View(getActivity());
	}

	public View inflateView(LayoutInflater inflater, ViewGroup container) {
		final View v = inflater.inflate(R.layout.scale_answers_fragment, container, false);

		this.currentValueLabel = (TextView) v.findViewById(R.id.currentScaleValue);
		this.scaleSeekBar = (SeekBar) v.findViewById(R.id.scaleBar);
		TextView minLabel = (TextView) v.findViewById(R.id.minTextView);
		TextView midLabel = (TextView) v.findViewById(R.id.midTextView);
		TextView maxLabel = (TextView) v.findViewById(R.id.maxTextView);

		// The survey instance is passed to each presentation-parameter getter, so range and labels
		// are resolved against it.
		SurveyInstance instance = SurveyManager.getInstance().getSurveyInstance(this.surveyId);

		minValue = this.currentQuestion.getPresentationParams().getMinValue(instance);
		maxValue = this.currentQuestion.getPresentationParams().getMaxValue(instance);
		
		minLabel.setText(this.currentQuestion.getPresentationParams().getMinLabel(instance).getText(this.surveyId));
		midLabel.setText(this.currentQuestion.getPresentationParams().getMidLabel(instance).getText(this.surveyId));
		maxLabel.setText(this.currentQuestion.getPresentationParams().getMaxLabel(instance).getText(this.surveyId));
		
		// The listener refreshes the label only for user moves, so the programmatic setProgress
		// calls below do not touch the label.
		this.scaleSeekBar.setOnSeekBarChangeListener(seekBarListener);
		
		int seekBarRange = maxValue - minValue;
		// The default position is seekBarRange / 2 in integer division; for example min 0 and max
		// 5 give range 5 and progress 2, shown as value 2.
		this.scaleSeekBar.setMax(seekBarRange);

		// Value of mid value
		this.scaleSeekBar.setProgress((int) Math.floor(seekBarRange / 2));

		TextView questionTextView = (TextView) v.findViewById(R.id.questionTextView);
		questionTextView.setText(this.currentQuestion.getTitle().getText(this.surveyId));

		TextView instructionText = (TextView) v.findViewById(R.id.hintTextView);
		LocalisedString localisedInstruction = this.currentQuestion.getInstruction();
		if (localisedInstruction != null) {
			instructionText.setText(localisedInstruction.getText(this.surveyId));
		} else {
			instructionText.setVisibility(View.GONE);
		}
				
		// Hide the large/small text at the top if it is INFO
		if (this.currentQuestion.getQuestionType().equals(SurveyTypes.QuestionType.INFO)) {
			v.findViewById(R.id.questionTextContainer).setVisibility(View.GONE);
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


	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
	
		@Override		
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Programmatic moves skip this, and restorePreviousAnswer sets the label itself.
			if(fromUser) {
				updateValueLabel();
			}
		}
	
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
	
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Releasing the thumb counts as an answer even if it never moved from the midpoint.
			answered = true;
			updateValueLabel();
			
			SurveyAnswerInstance answerSelected = new SurveyAnswerInstance(currentQuestion);
			answerSelected.setIntegerValue(seekBar.getProgress() + minValue);
			// The answer is reported on every release, not only when getAnswers is called later.
			listener.onAnswerSaved(currentQuestion, answerSelected);
		}

		private void updateValueLabel()
		{
			int translatedValue = scaleSeekBar.getProgress() + minValue;
			currentValueLabel.setText("" + translatedValue);
		}
	};

	@Override
	public List<SurveyAnswerInstance> getAnswers() {
		List<SurveyAnswerInstance> answers;
		
		if(this.isAnswerValid()) {
			SurveyAnswerInstance answerInstance = new SurveyAnswerInstance(currentQuestion);

			answerInstance.setIntegerValue(scaleSeekBar.getProgress() + minValue);
			// The answer is wrapped in a one-element fixed-size list.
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
	 * Looks up the stored answers through the survey's current question id, then moves the thumb
	 * to each answer inside [minValue, maxValue], so the last in-range answer wins. Out-of-range
	 * answers are skipped, which leaves the midpoint and answered false. It must run after the
	 * range and views are set in inflateView.
	 */
	protected void restorePreviousAnswer() {
		SurveyInstance surveyInstance = SurveyManager.getInstance().getSurveyInstance(this.surveyId);
		SurveyQuestionInstance questionInstance = surveyInstance.getQuestionInstance(surveyInstance.getCurrentQuestionId());
		
		List<SurveyAnswerInstance> previousAnswers = questionInstance.getAnswers();
		for (SurveyAnswerInstance answer : previousAnswers) {
			int val = answer.getIntegerValue();
			
			// Only restore a previous answer that lies within the current question's range
			if (val >= minValue && val <= maxValue) {
				// Turns the stored value back into a position; for example 5 with min 1 gives
				// progress 4.
				this.scaleSeekBar.setProgress(answer.getIntegerValue() - minValue);
				
				// Update label
				int translatedValue = this.scaleSeekBar.getProgress() + this.minValue;
				this.currentValueLabel.setText("" + translatedValue);
				
				// Mark answer provided as previously given
				this.answered = true;
			}
		}
	}
}
