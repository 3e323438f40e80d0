/*
 * Steps the user through one survey instance, fetched from SurveyManager by the surveyInstanceId
 * intent extra, showing one question at a time in a container fragment tagged answersFragment. The
 * fragment class is chosen from the question's question type and presentation type. Every handler
 * looks the fragment up by that tag to read its answers, its validity and its filter. Next and
 * previous first copy the fragment's answers into the question instance, then move the survey
 * cursor and swap in a new fragment; clickPending blocks further clicks until the fragment calls
 * onQuestionReady. A search action filters long list questions, and a single modal dialog reports
 * a missing or expired survey and closes the activity.
 */
package com.cynobex.usagemonitor.android.ui.surveys;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynobex.usagemonitor.android.R;
import com.cynobex.usagemonitor.android.ui.MainHelpActivity;
import com.cynobex.usagemonitor.android.ui.UsageMonitorApplication;
import com.cynobex.usagemonitor.android.ui.Utils;
import com.quavatix.usagemonitor.android.surveys.SurveyAnswerDefinition;
import com.quavatix.usagemonitor.android.surveys.SurveyAnswerInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;
import com.quavatix.usagemonitor.android.surveys.SurveyQuestionDefinition;
import com.quavatix.usagemonitor.android.surveys.SurveyQuestionInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyTypes;
import com.quavatix.usagemonitor.android.surveys.SurveyTypes.PresentationType;
import com.quavatix.usagemonitor.android.surveys.SurveyTypes.QuestionType;

import java.util.List;

public class SurveyInstanceActivity extends ActionBarActivity implements
		SurveyQuestionFragment.SurveyAnswersListener {

	/**
	 * Null when the extra is missing or SurveyManager returns no instance; onCreate and onResume
	 * then show a dialog instead of a question.
	 */
	private SurveyInstance surveyInstance;
	private ProgressBar progressBar;
	/**
	 * Both search fields are set together in onCreateOptionsMenu and stay null until the menu
	 * exists.
	 */
	private MenuItem searchMenuItem;
	private SearchView searchView;
	/**
	 * True from a navigation click or a question swap until onQuestionReady; while it is set, next
	 * and previous clicks are logged and ignored.
	 */
	private boolean clickPending;
	/**
	 * At most one message dialog is held; showMessageDialog does nothing while this is non-null.
	 */
	private Dialog dialog = null;
	/**
	 * Tracks whether the search action view is expanded, so back can collapse it instead of
	 * leaving.
	 */
	private boolean searchExpanded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.survey_question);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		Intent intent = getIntent();
		if ((intent != null) && (intent.hasExtra("surveyInstanceId"))) {
			surveyInstance = SurveyManager.getInstance().getSurveyInstance(
					intent.getStringExtra("surveyInstanceId"));
		}

		if (surveyInstance != null) {
			setTitle(surveyInstance.getTitle());
			((TextView) findViewById(R.id.subtitleTextView))
					.setText(surveyInstance.getSubtitle());
			// An empty subtitle hides the whole title bar rather than leaving a blank strip.
			if (surveyInstance.getSubtitle().length() == 0) {
				findViewById(R.id.titleBar).setVisibility(View.GONE);
			} else {
				findViewById(R.id.titleBar).setVisibility(
						View.VISIBLE);
			}

			progressBar = (ProgressBar) findViewById(R.id.surveyProgressBar);
			// The bar's maximum is the last question's index and its progress is the current
			// index, so the last question shows a full bar.
			progressBar.setMax(surveyInstance.getIndexOfLastQuestion());
			// A fresh instance has no current question, so it is advanced once before the first
			// display; an instance already in progress keeps its current question.
			if (surveyInstance.getCurrentQuestionId() == null) {
				surveyInstance.moveToNextQuestion();
			}

			showCurrentQuestion();
		} else {
			showMessageDialog(
					getString(R.string.survey_not_found_dialog_title),
					getString(R.string.survey_not_found_dialog_message));
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (surveyInstance != null) {
			// Re-evaluates the navigation buttons against the fragment's current answer each time
			// the activity returns to the foreground.
			refreshQuestion();
		} else {
			// When onCreate already showed the not-found dialog, this call does nothing because
			// that dialog is still held.
			showMessageDialog(
					getString(R.string.survey_expired_dialog_title),
					getString(R.string.survey_expired_dialog_message));
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Clearing the field lets the next onResume show the expired dialog again if the survey is
		// still missing.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public void onSurveyNotFound() {
		showMessageDialog(
				getString(R.string.survey_expired_dialog_title),
				getString(R.string.survey_expired_dialog_message));
	}

	public void showMessageDialog(String title, String message) {
		if (dialog == null) {
			// Not cancelable, so back or an outside tap cannot dismiss it; OK is the only way out
			// and always finishes the activity.
			dialog = new AlertDialog.Builder(this)
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton(R.string.dialog_okay,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									SurveyInstanceActivity.this.dialog
											.dismiss();
									SurveyInstanceActivity.this.dialog = null;
									SurveyInstanceActivity.this.finish();
								}
							}).setCancelable(false).create();

			dialog.show();
		}
	}
	
	@Override
	 public boolean onPrepareOptionsMenu(Menu menu) {
		
		super.onPrepareOptionsMenu(menu);

		// Runs after each supportInvalidateOptionsMenu from showCurrentQuestion, so the search
		// action appears only for questions that pass isSearchEnabled.
		if (isSearchEnabled()) {
			searchMenuItem.setVisible(true);
		} else {
			searchMenuItem.setVisible(false);
		}
	    return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.search_menu, menu);

	    searchMenuItem = menu.findItem(R.id.action_search);
	    searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

	    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
	    	  @Override
	    	    public boolean onQueryTextSubmit(String filter) {
	    		  // Submitting applies the query typed so far and then hides the keyboard;
	    		  // returning false keeps the default submit handling.
	    		  SurveyQuestionFragment answersFragment = (SurveyQuestionFragment) getSupportFragmentManager().findFragmentByTag("answersFragment");
	    		  answersFragment.applyFilter(filter);

	    		   // Hide the keyboard and clear focus so the search field isnt highlighted
	    		   InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    		   inputManager.hideSoftInputFromWindow(searchView.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
	    		   searchView.clearFocus();
	    		
	    	        return false;
	    	    }

	    	    @Override
	    	    public boolean onQueryTextChange(String filter) {
	    			// The filter is applied on every keystroke, so the list narrows as the user
	    			// types.
	    			SurveyQuestionFragment answersFragment = (SurveyQuestionFragment) getSupportFragmentManager().findFragmentByTag("answersFragment");
	    			answersFragment.applyFilter(filter);

	    	        return false;
	    	    }
	    	});

	    	MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
	      @Override
	      public boolean onMenuItemActionExpand(MenuItem item) {
	    	// Returning true from both callbacks lets the expand or collapse go ahead.
	    	searchExpanded = true;
	        return true;
	      }
	      
	      @Override
	      public boolean onMenuItemActionCollapse(MenuItem item) {
	    	  searchExpanded = false;
		    	  
			  SurveyQuestionFragment answersFragment = (SurveyQuestionFragment) getSupportFragmentManager().findFragmentByTag("answersFragment");
			  // Collapsing clears the filter so the full answer list comes back.
			  answersFragment.applyFilter("");
		    
	        return true;
	      }
	    });
	    
		UsageMonitorApplication umApplication = (UsageMonitorApplication) getApplication();
		if (!umApplication.helpEnabled()){
			menu.findItem(R.id.action_help).setVisible(false);
		}
	    return true;
	}
	
	@Override
	public void onBackPressed() {
		if (searchView != null) {
			searchView.clearFocus();
		}
		
		SurveyQuestionFragment answersFragment = (SurveyQuestionFragment) getSupportFragmentManager().findFragmentByTag("answersFragment");
		// Back leaves the activity unless search is expanded over an answers fragment; in that
		// case it only clears the query and collapses search.
		if ((answersFragment == null) || (searchExpanded == false)) {
			super.onBackPressed();
		} else {
			if (searchMenuItem != null) {
				// There is a search view so collapse it
				searchView.setQuery("", false);
				MenuItemCompat.collapseActionView(searchMenuItem);
			} 
		}
	}

	private boolean isSearchEnabled() {

		// Search is offered only for a LIST question with at least 15 answers: a list of 14
		// answers gets no search action, while a list of 15 does. A missing instance or the
		// manager's global switch turns search off.
		if ((surveyInstance == null)
				|| SurveyManager.getInstance().disableSurveyAnswerSearch()) {
			return false;
		}

		SurveyQuestionDefinition question = surveyInstance.getCurrentQuestion();
		SurveyTypes.PresentationType type = question.getPresentationType();

		if ((type != null) && type.equals(PresentationType.LIST)) {

			SurveyAnswerDefinition answers[] = question.getAnswers();
			if ((answers != null) && answers.length >= 15) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_help:
			Intent helpLite = new Intent(this, MainHelpActivity.class);
			helpLite.putExtra("displayHomeAsUp", true);
			helpLite.putExtra("hideSupportInfo", true);
			startActivity(helpLite);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	public void onNextClicked(View v) {
		
		// Double taps, and taps made before the new question is ready, are dropped here.
		if (clickPending){
			Utils.logWarning("SurveyInstanceActivity ignoring unexpected button click");
		} else{
			clickPending = true;
			// The buttons stay disabled until updateNavigationButtons re-enables them once the
			// next fragment is ready.
			disableNavigationButtons();
			
			Utils.logDebug("SurveyInstanceActivity onNextClicked");
			// Answers must be saved before moving, since saveAnswers writes them to whatever
			// question is current.
			saveAnswers();
			surveyInstance.moveToNextQuestion();
	

			// A null current question id after moving means the last question has been passed, so
			// the survey is marked complete and the activity closes.
			if (surveyInstance.getCurrentQuestionId() != null) {
				showCurrentQuestion();
			} else {
				surveyInstance.setComplete();
				finish();
			}
		}
	}

	public void onPreviousClicked(View v) {
		
		if (clickPending){
			Utils.logWarning("SurveyInstanceActivity ignoring unexpected button click");
		} else{
			clickPending = true;
			disableNavigationButtons();
			
			Utils.logDebug("SurveyInstanceActivity onPreviousClicked");
			// Answers on the question being left are kept even when going back.
			saveAnswers();
			
			if (surveyInstance.previousQuestionExists()) {
				surveyInstance.moveToPreviousQuestion();
				showCurrentQuestion();
			}
		}
	}

	private void showCurrentQuestion() {

		SurveyQuestionDefinition question = surveyInstance
				.getCurrentQuestion();
		

		Fragment answerFragment = createAnswerFragment(question);
		 
		// We dont allow presses to the previous or next button while we are loading
		// the next question. We will receive the onQuestionReady() when ready
		clickPending = true;
		// Replacing under the same tag means every later lookup of answersFragment reaches the new
		// question's fragment.
		getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.QuestionContainer,
					answerFragment, "answersFragment").commit();

		progressBar.setProgress(surveyInstance.getIndexOfCurrentQuestion());
		
		// Clearing and collapsing search stops one question's filter from carrying over to the
		// next question.
		if (searchMenuItem != null) {
			// There is a search view so collapse it
			searchView.setQuery("", false);
			MenuItemCompat.collapseActionView(searchMenuItem);
		} 
		// Rebuilds the menu so onPrepareOptionsMenu re-checks whether this question gets search.
		supportInvalidateOptionsMenu();
	}

	private void updateNavigationButtons(SurveyQuestionDefinition question) {
		
		
		View previousButton = findViewById(R.id.previousButton);
		Button nextButton = (Button) findViewById(R.id.nextButton);

		// INVISIBLE keeps the button's space in the layout when there is no previous question.
		previousButton
				.setVisibility(surveyInstance.previousQuestionExists() ? View.VISIBLE
						: View.INVISIBLE);
		
		// Undoes disableNavigationButtons for the previous button. The next button is enabled only
		// while the fragment reports a valid answer.
		previousButton.setEnabled(true);

		SurveyQuestionFragment answersFragment = (SurveyQuestionFragment) getSupportFragmentManager().findFragmentByTag("answersFragment");

		if (answersFragment.isAnswerValid()) {
			nextButton.setEnabled(true);
		    nextButton.setTextColor(nextButton.getTextColors().withAlpha(255));
		    
		} else {
			nextButton.setEnabled(false);
		    // An invalid answer leaves next disabled and drawn at alpha 80 of 255.
		    nextButton.setTextColor(nextButton.getTextColors().withAlpha(80));
		}

		// An END question relabels next as the end button; pressing it still runs onNextClicked.
		if (question.getPresentationType() == PresentationType.END) {
			nextButton.setText(R.string.survey_end_button);
		} else {
			nextButton.setText(R.string.survey_question_next_button);
		}
	}

	private void disableNavigationButtons() {
	
		View previousButton = findViewById(R.id.previousButton);
		previousButton.setEnabled(false);
		
		View nextButton = findViewById(R.id.nextButton);
		nextButton.setEnabled(false);

	}
		
	private void saveAnswers() {
		

		String questionId = surveyInstance.getCurrentQuestionId();
		SurveyQuestionInstance questionInstance = surveyInstance
				.getQuestionInstance(questionId);
		// Answers are replaced, not merged: old answers are cleared and each answer from the
		// fragment is re-added, so an empty list leaves the question unanswered.
		questionInstance.resetAnswers();

		Utils.logDebug("submit results: question " + questionId);

		

		SurveyQuestionFragment answersFragment = (SurveyQuestionFragment) getSupportFragmentManager().findFragmentByTag("answersFragment");
		List<SurveyAnswerInstance> questionAnswers = answersFragment
				.getAnswers();

		for (SurveyAnswerInstance answer : questionAnswers) {
			Utils.logDebug("submit results: adding answer "
					+ answer.getAnswerId());
			questionInstance.addAnswerInstance(answer);
		}

		// The instance is notified only after the whole list has been added.
		surveyInstance.onAnswersChanged();
	}
	
	@Override
	public void onQuestionReady(SurveyQuestionFragment answersFragment) {
		refreshQuestion();
		// Cleared only after the buttons have been refreshed for the new question.
		clickPending = false;
	}
	
	@Override
	public void onAnswerSaved(SurveyQuestionDefinition question,SurveyAnswerInstance answerInstance) {
		// Clear focus so the search field isnt highlighted
		
		if (searchView != null) {
			searchView.clearFocus();
		}
		// Refreshing after each saved answer lets next become enabled as soon as the answer is
		// valid.
		refreshQuestion();
	}

	private void refreshQuestion() {
		SurveyQuestionDefinition question = surveyInstance.getCurrentQuestion();
		updateNavigationButtons(question);
	}

	private Fragment createAnswerFragment(SurveyQuestionDefinition question) {
		
		QuestionType questionType = question.getQuestionType();
		PresentationType presentationType = question.getPresentationType();

		SurveyQuestionFragment fragment;
	
		// Cases fall through when no presentation type matches, so later cases test the
		// presentation type alone. SINGLE with SCALE fails the SINGLE and MULTI tests and reaches
		// NUMERIC, giving a ScaleAnswerFragment. MULTI with YES_NO fails every test and reaches
		// the default, which throws.
		switch (questionType) {
		
		case INFO:
				// INFO questions get the info fragment whatever their presentation type.
				fragment = InfoAnswersFragment.newInstance(surveyInstance.getId());
				break;
		case SINGLE:
			if (presentationType == PresentationType.LIST) {
				fragment = ListAnswersFragment.newInstance(surveyInstance.getId());
				break;
			} 
			else if (presentationType == PresentationType.GRID) {
				fragment = GridAnswersFragment.newInstance(surveyInstance.getId());
				break;
			} 
			else if (presentationType == PresentationType.YES_NO) {
				// YES_NO uses the same list fragment as LIST.
				fragment = ListAnswersFragment.newInstance(surveyInstance.getId());
				break;
			} 
		case MULTI:
			if (presentationType == PresentationType.LIST) {
				fragment = ListAnswersFragment.newInstance(surveyInstance.getId());
				break;
			} 
			else if (presentationType == PresentationType.GRID) {
				fragment = GridAnswersFragment.newInstance(surveyInstance.getId());
				break;
			} 
		case NUMERIC:
			if (presentationType == PresentationType.SCALE) {
				fragment = ScaleAnswerFragment.newInstance(surveyInstance.getId());
				break;
			}
		case DATE:
			if (presentationType == PresentationType.DATE) {
				fragment = DateAnswersFragment.newInstance(surveyInstance.getId());
				break;
			}
		case TEXT:
			if (presentationType == PresentationType.TEXT) {
				fragment = OpenTextAnswerFragment.newInstance(surveyInstance.getId());
				break;
			}
		case TIME:
			if (presentationType == PresentationType.TIME) {
				fragment = TimeAnswerFragment.newInstance(surveyInstance.getId());
				break;
			}
			default:
				throw new IllegalArgumentException(
						"Invalid Question/Presentation Type");
		}
		
		return fragment;
	}

}
