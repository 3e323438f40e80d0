/*
 * Shows a question's answer options in a filterable list backed by SurveyAnswerAdapter, under a
 * non-selectable header that carries the title and optional instruction. createContentView builds
 * the header and adapter, manages the scroll indicator, and then restores stored answers into the
 * adapter's selection. A selection made in the adapter comes back through onAnswerSelected, which
 * forwards an answer instance to the listener. getAnswers turns the adapter's selected set and
 * entered texts into answer instances, and the question is valid once at least one answer is
 * selected.
 */
package com.cynobex.usagemonitor.android.ui.surveys;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynobex.usagemonitor.android.R;
import com.cynobex.usagemonitor.android.ui.Utils;
import com.quavatix.usagemonitor.android.surveys.LocalisedString;
import com.quavatix.usagemonitor.android.surveys.SurveyAnswerDefinition;
import com.quavatix.usagemonitor.android.surveys.SurveyAnswerInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;
import com.quavatix.usagemonitor.android.surveys.SurveyQuestionDefinition;
import com.quavatix.usagemonitor.android.surveys.SurveyQuestionInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Shows the answers of a question in a list, provides the selected answers as answer instances and
 * listens for answers being selected in the adapter.
 */
public class ListAnswersFragment extends SurveyQuestionFragment
                                 implements SurveyAnswerAdapter.AnswerSelectedListener {
  
  /**
   * Filled in createContentView. createAdapter and restoreAnswers both read it, so it must be set
   * before they run.
   */
  protected SurveyAnswerDefinition[] answerDefinitions;
  
  protected SurveyAnswerAdapter adapter;
  protected ListView listView;
	protected ImageView scrollImage;
	
	public static ListAnswersFragment newInstance(String surveyInstanceId) {

	  ListAnswersFragment fragment = new ListAnswersFragment();
    fragment.setSurveyInstanceId(surveyInstanceId);
    
    return fragment;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Without a current question an empty View is returned, and adapter stays null.
    return (currentQuestion != null) ? createContentView(inflater, container) : new View(getActivity());
  }
  
  // Creates the list, header and adaption of answers
  public View createContentView(LayoutInflater inflater, ViewGroup container) {

    View v = inflater.inflate(R.layout.filtered_list_fragment, container, 
              false);
    listView = (ListView) v.findViewById(R.id.answersList);
    
    // Added before setAdapter, as ListView requires on older platforms. The false flag makes the
    // header unselectable, but it still counts as a row in the list's positions and count.
    listView.addHeaderView(createHeaderView(inflater), null, false);
    
    scrollImage = (ImageView)v.findViewById(R.id.scrollImage);
    
    answerDefinitions = currentQuestion.getAnswers();
    
    // The adapter must exist before restoreAnswers, which checks answers in it.
    adapter = createAdapter();
    listView.setAdapter(adapter);
    
    //Set up the listener so that the indicator hides on scroll end
		if (SurveyManager.getInstance().showSurveyAnswerScrollIndicator()) {
			scrollImage.setVisibility(View.VISIBLE);
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

				}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// The last row is on screen when first plus visible equals total. For example,
					// 3 + 5 == 8 hides the indicator. The total includes the header row.
					if (firstVisibleItem + visibleItemCount == totalItemCount) {
						scrollImage.setVisibility(View.GONE);
					}
					else {
						scrollImage.setVisibility(View.VISIBLE);
					}
				}
			});
		}
		else {
			scrollImage.setVisibility(View.GONE);
		}
		
		// Restore any previous answers
        restoreAnswers();
    
    return v;
  }
  
  protected View createHeaderView(LayoutInflater inflater) {
    
    // Inflated with a null root, so the view is returned as is, ready for addHeaderView.
    View v = inflater.inflate(R.layout.question_header_item, null);
    
    TextView questionTextView = (TextView)v.findViewById(R.id.questionTextView);
    questionTextView.setText(currentQuestion.getTitle().getText(surveyId));
    
    //Only show the hint text view where required
    TextView instructionText = (TextView)v.findViewById(R.id.hintTextView);
    LocalisedString localisedInstruction = currentQuestion.getInstruction();
    if (localisedInstruction != null) {
    	instructionText.setText(localisedInstruction.getText(surveyId));
    }
    else {
    	instructionText.setVisibility(View.GONE);
    }
    
    return v;
  }

  @Override
  protected List<SurveyAnswerInstance> getAnswers() {
    Utils.logDebug("AbsListGridFragment getAnswers");

    List<SurveyAnswerInstance> answers = new ArrayList<SurveyAnswerInstance>();

    // These are the adapter's live collections, not copies.
    HashSet<SurveyAnswerDefinition> selectedDefinitions = adapter.getSelectedAnswers();
    HashMap<String, String> answersText = adapter.getAnswerTexts();
    
    // The order follows HashSet iteration, not display order. The text is null when nothing was
    // entered for that answer ID.
    for (SurveyAnswerDefinition def : selectedDefinitions) {
      SurveyAnswerInstance answerInstance = new SurveyAnswerInstance(currentQuestion);
      answerInstance.setAnswerId(def.getAnswerId());
      answerInstance.setTextValue(answersText.get(def.getAnswerId()));
      answers.add(answerInstance);
    }
    return answers;
  }
  
  @Override
  protected boolean isAnswerValid() {
    // The null check covers calls made when no view was built and adapter was never created.
    return adapter != null &&
           adapter.getSelectedAnswers().size() > 0;
  }
  
  /**
   * Matches stored answers to definitions by answer ID and skips disabled answers.
   * setAnswerChecked applies single-choice and exclusive rules, so restoring several answers into
   * a single-choice question keeps only the last. The stored text is put back as well, even when
   * it is null.
   */
  protected void restoreAnswers() {
    SurveyInstance surveyInstance = SurveyManager.getInstance().getSurveyInstance(surveyId);
    SurveyQuestionInstance questionInstance = surveyInstance.getQuestionInstance(surveyInstance.getCurrentQuestionId());
    List<SurveyAnswerInstance> previousAnswers = questionInstance.getAnswers();
    
    for (SurveyAnswerInstance answer : previousAnswers) {
      for (SurveyAnswerDefinition answerDefinition : answerDefinitions) {
    	
        if (answerDefinition.getAnswerId().equals(answer.getAnswerId())) {
        	if (!answerDefinition.getPresentationParams().getDisabled(surveyInstance)) {
        		adapter.setAnswerChecked(answerDefinition, true);
        		adapter.setAnswerText(answerDefinition.getAnswerId(), answer.getTextValue());
        	}
        }
      }
    }
  }
  
  @Override
  protected void applyFilter(String filter) {
    // Filter runs the matching off the UI thread and then swaps the adapter's visible list when
    // done.
    adapter.getFilter().filter(filter);
  }

  protected SurveyAnswerAdapter createAdapter() {
    // A separate list is passed because the adapter keeps it as its visible list and clears and
    // refills it when filtering.
    ArrayList<SurveyAnswerDefinition> answers = new ArrayList<SurveyAnswerDefinition>();
    
    for (SurveyAnswerDefinition answer : answerDefinitions) {
      answers.add(answer);
    }
    
	    SurveyInstance surveyInstance = SurveyManager.getInstance().getSurveyInstance(surveyId);
    // Resource ID 0 is harmless here, because the adapter's getView inflates its own row layout.
    return new SurveyAnswerAdapter(getActivity(), surveyInstance, 0, answers, currentQuestion, this);
  }

  /*
   * SurveyAnswerAdapter.AnswerSelectedListener method
   */
  @Override
  public void onAnswerSelected(SurveyQuestionDefinition question, SurveyAnswerDefinition answerDef) {
    // The instance carries only the answer ID. Any follow-up text reaches results through
    // getAnswers.
    SurveyAnswerInstance answerSelected = new SurveyAnswerInstance(currentQuestion);
    answerSelected.setAnswerId(answerDef.getAnswerId());
    
    listener.onAnswerSaved(question, answerSelected);
    
    // When the last answer is picked, the list jumps to its final row so that the row stays in
    // view. The list count includes the header, so count - 1 is the last answer row.
    if (adapter.getPosition(answerDef) == adapter.getCount() - 1) {
    	listView.setSelection(listView.getCount() - 1);
    }
    
    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
    // The keyboard is dismissed after each selection. HIDE_NOT_ALWAYS leaves it open if the user
    // opened it explicitly.
    inputManager.hideSoftInputFromWindow(listView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
  }
}
