package com.cynobex.usagemonitor.android.ui.surveys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.cynobex.usagemonitor.android.Host;
import com.cynobex.usagemonitor.android.R;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SurveyListsTest {

    /**
     * With the diary on, "My surveys" opens the hub: a row per survey type that has a definition,
     * badged with its pending count, or a dash while the day's wake and sleep times are owed.
     */
    @Test
    public void mySurveysOpensTheHubWithPendingCounts() throws Exception {
        SurveyTestSupport.start("welcome", "mediaHabits", "tpHalfHour");
        SurveyTestSupport.settings("touchpointsEnabled", "true", "touchpointsStartDate", Host.day(-1),
                "touchpointsEndDate", Host.day(6));
        SurveyTestSupport.add("welcome", "welcome");
        SurveyTestSupport.add("mediaHabits", "mediaHabits");

        Intent hub = openMySurveys();
        assertEquals(MySurveysActivity.class.getName(), hub.getComponent().getClassName());
        ListView rows = (ListView) Robolectric.buildActivity(MySurveysActivity.class, hub).setup().get()
                .findViewById(R.id.MySurveysNavList);

        assertEquals(2, rows.getAdapter().getCount()); // no late-in-day definition, so no row
        assertEquals("\u2013", badge(rows, 0)); // half-hour diary
        assertEquals("2", badge(rows, 1)); // registration + one-time
    }

    /**
     * Each list shows the pending surveys of its own types; a tap opens the survey and marks it
     * read. With the diary off, "My surveys" is the plain survey list.
     */
    @Test
    public void eachListShowsItsSurveysAndOpensThem() throws Exception {
        SurveyTestSupport.start("welcome", "mediaHabits", "tpHalfHour", "tpLateInDay");
        SurveyTestSupport.add("welcome", "welcome");
        SurveyTestSupport.add("mediaHabits", "mediaHabits");
        SurveyTestSupport.add("TP_HALF_HOUR_1", "tpHalfHour");
        SurveyTestSupport.add("TP_LATE_IN_DAY_1", "tpLateInDay");

        Intent surveys = openMySurveys();
        assertEquals(SurveysActivity.class.getName(), surveys.getComponent().getClassName());
        assertEquals(2, rowCount(Robolectric.buildActivity(SurveysActivity.class, surveys).setup().get()));
        assertEquals(1, rowCount(Robolectric.buildActivity(LateDayQuestionsActivity.class).setup().get()));
        Activity diaries = Robolectric.buildActivity(HalfHourDiariesActivity.class).setup().get();
        assertEquals(1, rowCount(diaries));

        ListView list = (ListView) diaries.findViewById(R.id.surveysList);
        list.performItemClick(null, 0, 0);
        Intent opened = shadowOf(diaries).getNextStartedActivity();
        assertEquals(SurveyInstanceActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("TP_HALF_HOUR_1", opened.getStringExtra("surveyInstanceId"));
        assertTrue(SurveyManager.getInstance().getSurveyInstance("TP_HALF_HOUR_1").hasBeenRead());
    }

    /** Opens "My surveys" as the drawer does and returns the screen it forwards to. */
    private static Intent openMySurveys() {
        Activity proxy = Robolectric.buildActivity(MySurveysProxyActivity.class,
                new Intent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).setup().get();
        assertTrue(proxy.isFinishing());
        Intent next = shadowOf(proxy).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
        return next;
    }

    private static String badge(ListView list, int position) {
        TextView badge = (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.surveysNavBadgeText);
        return badge.getText().toString();
    }

    private static int rowCount(Activity list) {
        return ((ListView) list.findViewById(R.id.surveysList)).getAdapter().getCount();
    }
}
