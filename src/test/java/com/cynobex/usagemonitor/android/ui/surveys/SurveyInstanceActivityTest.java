/*
 * Runs SurveyInstanceActivity under Robolectric through whole surveys built from stored
 * definitions. Answers are given by tapping answer rows, buttons and pickers. The tests then check
 * the enabled state of Next, the question texts, the dialogs shown, and the response written to
 * the survey file store. The open helper builds the activity for a survey instance id and keeps
 * it, with its Next button, in two fields that the other helpers read, so open must run before any
 * tap or lookup. Answer rows are fresh adapter views offset past the list header, and answers
 * flattens a saved response into short strings that the tests compare.
 */
package com.cynobex.usagemonitor.android.ui.surveys;

import static com.cynobex.usagemonitor.android.ui.surveys.SurveyTestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cynobex.usagemonitor.android.Host;
import com.cynobex.usagemonitor.android.DgpFile;
import com.cynobex.usagemonitor.android.R;
import com.quavatix.usagemonitor.android.UMApplication;
import com.quavatix.usagemonitor.android.surveys.ImageFileStore;
import com.quavatix.usagemonitor.android.surveys.SurveyInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class SurveyInstanceActivityTest {

    /**
     * The screen under test. Each call to open replaces it, and the helpers read it instead of
     * taking it as a parameter.
     */
    private SurveyInstanceActivity activity;
    private Button next;

    /**
     * One survey with every question type, a condition taken and one skipped, a loop over the
     * chosen media, Previous, and search in the long list; completing it leaves its response as a
     * data file and removes the survey.
     */
    @Test
    public void answersEveryQuestionTypeToCompletion() throws Exception {
        SurveyTestSupport.start("allTypes");
        SurveyTestSupport.settings("surveyScrollIndicator", "true");
        // The instance shares its id with its definition; open looks it up by that id.
        SurveyTestSupport.add("allTypes", "allTypes");
        open("allTypes");

        assertEquals("Every kind of question", text(R.id.subtitleTextView));
        tapNext(); // info

        // Multiple choice: the exclusive answer clears the others; the follow-up takes text.
        assertFalse(next.isEnabled());
        tapAnswer(0); // TV
        tapAnswer(14); // None of these
        // Choosing the exclusive answer at index 14 cleared TV, and choosing TV again must clear
        // the exclusive answer in turn.
        assertFalse(((CheckedTextView) answer(0)).isChecked());
        tapAnswer(0);
        assertFalse(((CheckedTextView) answer(14)).isChecked());
        // No action bar builds the menu here, so it is built by hand. Create and then prepare is
        // the order the framework uses, and the search item must end up visible for this 15-answer
        // list.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        MenuItem search = menu.findItem(R.id.action_search);
        assertTrue(search.isVisible());
        // Setting the query with submit false only filters the list. The filter runs off the main
        // thread, hence the wait that follows.
        MenuItemCompat.expandActionView(search);
        ((SearchView) MenuItemCompat.getActionView(search)).setQuery("oth", false);
        // With the query "oth" a single row remains, so index 0 now refers to Other rather than
        // TV.
        awaitAnswerCount(1);
        tapAnswer(0); // Other
        ((EditText) row(0).findViewById(R.id.edittext)).setText("Comics");
        // Collapsing the search must restore all 15 answers; the choices made while filtering stay
        // in the response.
        MenuItemCompat.collapseActionView(search);
        awaitAnswerCount(15);
        tapNext();

        // Grid, shown because TV was chosen.
        assertEquals("Where did you watch TV?", text(R.id.questionTextView));
        // The grid question needs a cell chosen before Next is enabled.
        assertFalse(next.isEnabled());
        ((ViewGroup) row(0)).getChildAt(1).performClick(); // TV set
        tapNext();

        // The loop asks once per chosen medium; Previous goes back with the answer kept.
        String first = text(R.id.questionTextView);
        // The loop repeats its question for each medium chosen earlier, here TV and Other, in an
        // order the test does not fix.
        tapAnswer(0); // Yes
        tapNext();
        String second = text(R.id.questionTextView);
        assertTrue(first + " / " + second, (first + second).contains("TV") && (first + second).contains("Other"));
        // Previous must show the first loop question again, with its Yes answer still ticked.
        click(activity.findViewById(R.id.previousButton));
        assertEquals(first, text(R.id.questionTextView));
        assertTrue(((CheckedTextView) answer(0)).isChecked());
        tapNext();
        tapAnswer(1); // No
        tapNext();

        // setProgress does not call the stop-tracking callback, so the test calls the listener
        // itself; the value 7 becomes hours=7 in the response.
        SeekBar scale = (SeekBar) activity.findViewById(R.id.scaleBar);
        assertFalse(next.isEnabled());
        scale.setProgress(7);
        shadowOf(scale).getOnSeekBarChangeListener().onStopTrackingTouch(scale);
        tapNext();

        ((DatePicker) activity.findViewById(R.id.datePicker)).updateDate(2020, 0, 15);
        tapNext();

        ((EditText) activity.findViewById(R.id.edittext)).setText("Mostly evenings");
        tapNext();

        IntervalTimePicker time = (IntervalTimePicker) activity.findViewById(R.id.timePicker);
        // Next starts disabled, and only a change of time is recorded, hence the two minute
        // settings below.
        assertFalse(next.isEnabled());
        time.setCurrentHour(22);
        time.setCurrentMinute(45); // so that 40 below is a change, which records the time
        time.setCurrentMinute(40); // on the 15-minute steps: 30
        tapNext();

        // The "no TV" branch is skipped, so the end comes next.
        assertEquals(activity.getString(R.string.survey_end_button), next.getText().toString());
        tapNext();

        // Completing must finish the screen, drop the instance from the manager, and write exactly
        // one data file.
        assertTrue(activity.isFinishing());
        assertNull(SurveyManager.getInstance().getSurveyInstance("allTypes"));
        List<DgpFile> files = UMApplication.getEnvironment().getSurveyFileStore().listFiles();
        assertEquals(1, files.size());
        // The response lies under dgp, then surveyInstance, in the saved JSON.
        JSONObject response = new JSONObject(Host.readDataFile(files.get(0))).getJSONObject("dgp")
                .getJSONObject("surveyInstance");
        assertEquals("Completed", response.getString("status"));
        List<String> answers = answers(response.getJSONArray("questions"));
        for (String expected : new String[] { "media=tv", "media=other:Comics", "screen=tvSet", "daily=yes",
                "daily=no", "hours=7", "since=:2020/01/15", "comments=:Mostly evenings", "bedtime=:22:30:00" }) {
            assertTrue(expected + " in " + answers, answers.contains(expected));
        }
        // Exactly nine entries means the info page and the skipped branch added no answers.
        assertEquals(answers.toString(), 9, answers.size());
    }

    /** The not-found dialog for an unknown id; the expired one when a survey expires while open. */
    @Test
    public void unknownOrExpiredSurveyShowsItsDialog() throws Exception {
        SurveyTestSupport.start("welcome");
        // The welcome definition is stored, but no instance has this id, so the not-found dialog
        // is expected.
        SurveyInstanceActivity unknown = open("noSuchSurvey");
        // The OK press in dismissDialog is what finishes the screen; open has already pointed
        // activity at this screen.
        assertEquals(activity.getString(R.string.survey_not_found_dialog_title), dismissDialog());
        assertTrue(unknown.isFinishing());

        SurveyInstance welcome = SurveyTestSupport.add("welcome", "welcome");
        open("welcome");
        tapAnswer(0);
        // The expiry is set to yesterday only after the survey is open, and refresh makes the
        // manager see it before the next tap.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        welcome.setExpiryDate(yesterday);
        SurveyManager.getInstance().refresh();
        tapNext();
        assertEquals(activity.getString(R.string.survey_expired_dialog_title), dismissDialog());
        assertTrue(activity.isFinishing());
    }

    /** In a multiple-choice grid, tapping a chosen exclusive answer again clears it. */
    @Test
    public void chosenExclusiveGridAnswerCanBeCleared() throws Exception {
        SurveyTestSupport.start("mediaHabits");
        SurveyTestSupport.add("mediaHabits", "mediaHabits");
        open("mediaHabits");

        // A first tap on the exclusive cell enables Next. A second tap must clear it and disable
        // Next again.
        click(gridCell("None of these"));
        assertTrue(next.isEnabled());
        click(gridCell("None of these"));
        assertFalse(((CheckedTextView) gridCell("None of these")).isChecked());
        assertFalse(next.isEnabled());
    }

    /** A stored answer image that cannot be decoded leaves the grid answerable. */
    @Test
    public void gridWithAnUndecodableStoredImageCanBeAnswered() throws Exception {
        // The image bytes are stored under the answer id tv, so building the grid tries to decode
        // them for the TV cell.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no bitmap
        SurveyTestSupport.start("mediaHabits");
        SurveyTestSupport.add("mediaHabits", "mediaHabits");
        new ImageFileStore().saveImage("tv", "not a picture".getBytes("UTF-8"));
        open("mediaHabits");

        click(gridCell("TV"));
        assertTrue(next.isEnabled());
    }

    /**
     * Scans rows from the top and returns the first cell whose text equals the label. The outer
     * loop has no bound of its own, so the label must be present.
     */
    private View gridCell(String label) {
        for (int row = 0;; row++) {
            ViewGroup cells = (ViewGroup) row(row);
            for (int i = 0; i < cells.getChildCount(); i++) {
                if (((TextView) cells.getChildAt(i)).getText().toString().equals(label)) {
                    return cells.getChildAt(i);
                }
            }
        }
    }

    /**
     * The instance id travels as the surveyInstanceId extra. An unknown id still gives a built
     * activity, which then shows its dialog.
     */
    private SurveyInstanceActivity open(String surveyInstanceId) {
        activity = Robolectric.buildActivity(SurveyInstanceActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                SurveyInstanceActivity.class).putExtra("surveyInstanceId", surveyInstanceId)).setup().get();
        next = (Button) activity.findViewById(R.id.nextButton);
        return activity;
    }

    /** Presses OK on the dialog shown and returns its title. */
    private static String dismissDialog() {
        // Takes the most recent alert dialog shown in the run and returns its title before
        // pressing OK.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String title = shadowOf(dialog).getTitle().toString();
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        return title;
    }

    private void tapNext() {
        // Asserting first means each step's answers must have satisfied the question before moving
        // on.
        assertTrue(next.isEnabled());
        click(next);
    }

    private void tapAnswer(int position) {
        click(answer(position));
    }

    private View answer(int position) {
        // The checked text view inside the row is what takes taps and holds the checked state.
        return row(position).findViewById(R.id.answerCheckedTextView);
    }

    private View row(int position) {
        // Positions count from the first answer, since answerRow adds the header count.
        return SurveyTestSupport.answerRow(activity, position);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The answer list filters on a worker thread. */
    private void awaitAnswerCount(int count) throws InterruptedException {
        // Polls up to 200 times, sleeping 10 ms and then running the main looper, so that results
        // posted back from the filter thread are applied. After about 2 seconds the final assert
        // reports the actual count. Header rows are subtracted, so only answers are counted.
        ListView list = (ListView) activity.findViewById(R.id.answersList);
        for (int i = 0; i < 200 && list.getAdapter().getCount() - list.getHeaderViewsCount() != count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, list.getAdapter().getCount() - list.getHeaderViewsCount());
    }

    /** "question=answerId", "question=answerId:text", "question=value" or "question=:text". */
    private static List<String> answers(JSONArray questions) throws Exception {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.getJSONObject(i);
            JSONArray answers = question.getJSONArray("answers");
            for (int j = 0; j < answers.length(); j++) {
                JSONObject answer = answers.getJSONObject(j);
                // An info page saves an empty answer object, which is skipped.
                if (answer.length() == 0) {
                    continue; // info
                }
                // valueInt is preferred over id, and optString gives an empty string when there is
                // no id. A text-only answer therefore reads like comments=:Mostly evenings, with
                // valueText appended after the colon.
                String value = answer.has("valueInt") ? answer.getString("valueInt") : answer.optString("id");
                if (answer.has("valueText")) {
                    value += ":" + answer.getString("valueText");
                }
                result.add(question.getString("id") + "=" + value);
            }
        }
        return result;
    }
}
