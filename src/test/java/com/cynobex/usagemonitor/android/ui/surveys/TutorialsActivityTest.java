/*
 * Checks TutorialsActivity's entry list under Robolectric: which entries appear for the current
 * survey settings, what each tap starts, and that a practice diary can be answered without leaving
 * anything to upload. Settings are written before the screen is built or restarted, because the
 * entries follow them. The tap helper follows each entry through the next intent the activity
 * shadow recorded.
 */
package com.cynobex.usagemonitor.android.ui.surveys;

import static com.cynobex.usagemonitor.android.ui.surveys.SurveyTestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.cynobex.usagemonitor.android.R;
import com.cynobex.usagemonitor.android.ui.VideoActivity;
import com.quavatix.usagemonitor.android.UMApplication;
import com.quavatix.usagemonitor.android.surveys.ImageFileStore;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TutorialsActivityTest {

    /**
     * The shipping video plays; a practice diary (with its downloaded answer image) can be answered
     * and leaves nothing to upload.
     */
    @Test
    public void playsVideosAndRunsPracticeSurveys() throws Exception {
        // The two video URLs, the loan-device flag and both diary definitions together give four
        // entries.
        SurveyTestSupport.start("tpHalfHour", "tpLateInDay");
        SurveyTestSupport.settings("touchpointsTutorialVideoUrl", "https://localhost/tutorial.mp4",
                "touchpointsLoanDevice", "true", "touchpointsShippingInstructionsUrl", "https://localhost/shipping.mp4",
                "touchpointsLatestHalfHourSurveyDef", "tpHalfHour", "touchpointsLatestLateInDaySurveyDef", "tpLateInDay");
        Activity tutorials = Robolectric.buildActivity(TutorialsActivity.class).setup().get();
        ListView items = (ListView) tutorials.findViewById(R.id.TutorialsNavList);
        assertEquals(4, items.getAdapter().getCount());

        // Entry 1 plays the shipping video: VideoActivity gets the URL as its data and video/mp4
        // as its type.
        Intent video = tap(tutorials, items, 1);
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("https://localhost/shipping.mp4", video.getDataString());
        assertEquals("video/mp4", video.getType());
        // Entry 3 opens the late-in-day practice survey under its fixed instance id.
        assertEquals("PracticeLateInDay", tap(tutorials, items, 3).getStringExtra("surveyInstanceId"));

        // The image is stored under the answer id tv before the practice screen is built, so the
        // TV answer can show it as a thumbnail.
        new ImageFileStore().saveImage("tv", Files.readAllBytes(Paths.get(
                "stubs/server/data/www/static/survey/touchpoints/usa/images/tv.png")));
        Activity practice = Robolectric.buildActivity(SurveyInstanceActivity.class, tap(tutorials, items, 2)).setup()
                .get();
        CheckedTextView tv = (CheckedTextView) SurveyTestSupport.answerRow(practice, 0)
                .findViewById(R.id.answerCheckedTextView);
        assertTrue(tv.getCompoundDrawables()[0] instanceof BitmapDrawable); // its thumbnail
        // One answer and one press of Next are enough to complete the practice diary.
        click(tv);
        click(practice.findViewById(R.id.nextButton));

        assertTrue(practice.isFinishing());
        // The practice instance is gone and the survey file store is empty, so practice answers
        // leave no data file.
        assertNull(SurveyManager.getInstance().getSurveyInstance("PracticeHalfHour"));
        assertEquals(0, UMApplication.getEnvironment().getSurveyFileStore().count());
    }

    /** Started again after a setting changed, the list shows the entries that now apply. */
    @Test
    public void listFollowsTheSettingsWhenTheScreenStartsAgain() throws Exception {
        // No definitions and no settings, so the list starts with no entries.
        SurveyTestSupport.start();
        ActivityController<TutorialsActivity> tutorials = Robolectric.buildActivity(TutorialsActivity.class).setup();
        ListView items = (ListView) tutorials.get().findViewById(R.id.TutorialsNavList);
        // getChildCount counts the rows laid out on screen, not the adapter's entries.
        assertEquals(0, items.getChildCount());

        SurveyTestSupport.settings("touchpointsTutorialVideoUrl", "https://localhost/tutorial.mp4");
        // The controller walks through the lifecycle the way returning to the screen does. The new
        // entry only appears after the main looper has run, hence the one-second idle.
        tutorials.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, items.getChildCount());
    }

    /**
     * Clicks an entry and returns the intent the activity started in response.
     */
    private static Intent tap(Activity activity, ListView list, int position) {
        list.performItemClick(null, position, 0);
        return shadowOf(activity).getNextStartedActivity();
    }
}
