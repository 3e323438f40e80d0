package com.cynobex.usagemonitor.android.ui.surveys;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.cynobex.usagemonitor.android.R;
import com.cynobex.usagemonitor.android.settings.SettingsEditor;
import com.quavatix.usagemonitor.android.UMApplication;
import com.quavatix.usagemonitor.android.surveys.SurveyDefinitionFileStore;
import com.quavatix.usagemonitor.android.surveys.SurveyInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;

/**
 * Set-up and steps for the survey screen tests, which run on the panel server stand-in's survey
 * definitions put in the survey store.
 */
final class SurveyTestSupport {

    private SurveyTestSupport() {
    }

    /** Stores definitions from stubs/server/data/surveys/ and loads them as the app does at start. */
    static void start(String... definitionIds) throws Exception {
        for (String id : definitionIds) {
            byte[] json = Files.readAllBytes(Paths.get("stubs/server/data/surveys", id + ".json"));
            new SurveyDefinitionFileStore().saveSurveyDefinition(id, new String(json, StandardCharsets.UTF_8));
        }
        SurveyManager.getInstance().initialise();
    }

    /** Writes survey settings, as a settings download does: key, value, key, value... */
    static void settings(String... keysAndValues) {
        SettingsEditor editor = UMApplication.getEnvironment().getSurveySettings().edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            editor.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        editor.commit();
    }

    /** Adds a pending instance of a stored definition, as the managers do. */
    static SurveyInstance add(String instanceId, String definitionId) {
        SurveyInstance instance = SurveyManager.getInstance().makeSurveyInstance(instanceId, definitionId,
                Calendar.getInstance(), false);
        SurveyManager.getInstance().addSurveyInstance(instance);
        return instance;
    }

    /** Taps a view and lets the screen settle. */
    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fresh view of a row of the shown question's answer list, below its header. */
    static View answerRow(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.answersList);
        return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
    }
}
