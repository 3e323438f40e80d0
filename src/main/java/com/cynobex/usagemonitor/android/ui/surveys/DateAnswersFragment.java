/*
 * Shows a survey question as a date picker and reports the chosen date as a single date answer. A
 * view is built only when a current question exists: the picker starts at today, a change listener
 * and a touch listener on the picker's descendant views both record the date through saveDate, the
 * title and optional instruction are filled in, and any stored answer is put back. saveDate sends
 * a new answer instance to the listener and sets hasDateSelected. That flag decides isAnswerValid
 * and whether getAnswers, which reads the picker again, returns one answer or none.
 */
package com.cynobex.usagemonitor.android.ui.surveys;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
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
import java.util.Calendar;
import java.util.List;

public class DateAnswersFragment extends SurveyQuestionFragment {
	
  private DatePicker datePicker;

  /**
   * Stays false until a date is recorded by a change, a touch or a restored answer. Without it the
   * default date shown at start could never count as an answer.
   */
  private boolean hasDateSelected = false;
	
	public static DateAnswersFragment newInstance(String surveyInstanceId) {

		DateAnswersFragment fragment = new DateAnswersFragment();
		fragment.setSurveyInstanceId(surveyInstanceId);
		
		return fragment;
	}
	
	// Touch listener function for defaulting selected date, even if no wheel scrolling actually occurs:
	View.OnTouchListener touchListener = new View.OnTouchListener() {
	  @Override
	  public boolean onTouch(View v, MotionEvent event) {
	    // Only the first touch records the date. After that, real changes arrive through
	    // onDateChanged.
	    if (!hasDateSelected) {
	      saveDate(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
	    }
	    // Returning false leaves the event unconsumed, so the picker still scrolls and taps as
	    // usual.
	    return false;
	  }
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no current question an empty View is returned, so createContentView, which
		// dereferences currentQuestion, never runs.
		return (currentQuestion != null) ? createContentView(inflater, container) : new View(getActivity());
	}

  @Override
  public boolean isAnswerValid() {
    return hasDateSelected;
  }
	
	/**
	 * Month is zero-based, as both DatePicker and Calendar use it, so it passes through unchanged:
	 * month 0 means January.
	 */
	private void saveDate(int year, int month, int day) {
    SurveyAnswerInstance answerInstance = new SurveyAnswerInstance(currentQuestion);
    
    Calendar cal = Calendar.getInstance();
    // Only year, month and day are set. The time-of-day fields keep the current time from
    // getInstance.
    cal.set(year, month, day);
    
    answerInstance.setDateValue(cal, SurveyTypes.PresentationType.DATE);
    hasDateSelected = true;
    // The listener is told on every save, so each change produces a fresh answer instance.
    listener.onAnswerSaved(currentQuestion, answerInstance);
	}

	public View createContentView(LayoutInflater inflater, ViewGroup container) {

		View v = inflater.inflate(R.layout.date_answer_activity, container, 
	            false);
		
		datePicker = (DatePicker)v.findViewById(R.id.datePicker);
		
		Calendar cal = Calendar.getInstance();
		// onDateChanged fires only when the date changes, so leaving today's date as it is would
		// never be recorded without the touch listener.
		datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
			
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			  saveDate(year, monthOfYear, dayOfMonth);
			}
		});
		
		// With includeSelf false the picker itself gets no listener, only its descendants.
		setTouchListenerRecursive(datePicker, touchListener, false);
		
		TextView questionTextView = (TextView) v.findViewById(R.id.questionTextView);
		questionTextView.setText(currentQuestion.getTitle().getText(surveyId));
		
		// Instruction:
		TextView instructionText = (TextView)v.findViewById(R.id.hintTextView);
		LocalisedString localisedInstruction = currentQuestion.getInstruction();
		if (localisedInstruction != null) {
			instructionText.setText(localisedInstruction.getText(surveyId));
		}
		else {
			instructionText.setVisibility(View.GONE);
		}
		
		//Set up the scroll indicator, or hide it
		if (SurveyManager.getInstance().showSurveyAnswerScrollIndicator()) {
			IndicatedScrollView sv = (IndicatedScrollView)v.findViewById(R.id.scrollContainer);	    
			sv.setIconView(v.findViewById(R.id.scrollImage));
		}
		else {
			// INVISIBLE keeps the icon's layout space, unlike GONE used for the instruction.
			v.findViewById(R.id.scrollImage).setVisibility(View.INVISIBLE);
		}
		
		// Restore any previous answers
        restoreAnswers();
		
		return v;
	}
	
	/**
	 * Walks the tree depth-first. Leaf views get the listener, and nested groups get it too
	 * because the recursive call passes includeSelf as true.
	 */
	public void setTouchListenerRecursive(ViewGroup v, View.OnTouchListener listener, boolean includeSelf) {
		if (v.getChildCount() > 0) {
			for (int cnt = 0; cnt < v.getChildCount(); cnt++) {
				View view = v.getChildAt(cnt);
				if (view instanceof ViewGroup) {
					setTouchListenerRecursive((ViewGroup) view, listener, true);
				}
				else {
					view.setOnTouchListener(listener);
				}
			}
		}
		
		// Also attach to the group itself when requested
		if (includeSelf) {
			v.setOnTouchListener(listener);
		}
	}

  @Override
  public List<SurveyAnswerInstance> getAnswers() {
    
    List<SurveyAnswerInstance> answers;
    
    // When valid, one answer is built from the picker's current values rather than a stored copy.
    // Otherwise an empty list is returned.
    if (isAnswerValid()) {
      SurveyAnswerInstance answerInstance = new SurveyAnswerInstance(currentQuestion);
      Calendar cal = Calendar.getInstance();
      cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
      answerInstance.setDateValue(cal, SurveyTypes.PresentationType.DATE);
      // Arrays.asList gives a fixed-size list, so callers cannot add to it.
      answers = Arrays.asList(answerInstance);
    }
    else {
      answers = new ArrayList<SurveyAnswerInstance>();
    }
    
    return answers;
  }

  protected void restoreAnswers() {
    // Reads the stored answers of the survey's current question. Each one moves the picker, so if
    // there are several, the last one wins.
    SurveyInstance surveyInstance = SurveyManager.getInstance().getSurveyInstance(surveyId);
    SurveyQuestionInstance questionInstance = surveyInstance.getQuestionInstance(surveyInstance.getCurrentQuestionId());
    List<SurveyAnswerInstance> previousAnswers = questionInstance.getAnswers();

    for (SurveyAnswerInstance answer : previousAnswers) {
    	Calendar cal = answer.getDateValue(SurveyTypes.PresentationType.DATE);
    	datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
      // Marks the restored date as valid without needing a touch.
      hasDateSelected = true;
    }
  }
}
