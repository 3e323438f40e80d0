package com.quavatix.usagemonitor.android.surveys;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Load and save survey instances from the file system.
 */
public class SurveyInstanceFileStore extends SurveyFileStore {

    public SurveyInstanceFileStore() {
    }

    // Public ------------------------------------------------------------------------------------

    /**
     * Save a survey instance to the file system.
     *
     * @param surveyInstance the instance to save (uses the surveyInstanceId).
     */
    public void saveSurveyInstance(SurveyInstance surveyInstance) {
        // Serialisation failures are only logged. The caller is not told, and nothing is written
        // for this attempt.
        try {
            JSONObject serialisedObj = surveyInstance.serialiseToJson(false, null);
            // Stored under "surveyInstances", keyed by the instance id.
            saveSurveyObject("surveyInstances", surveyInstance.getId(), serialisedObj.toString());
        } catch(JSONException ex) {
            mEnvironment.logError("saveSurveyInstance exception " + ex.getMessage());
            // Don't do anything
        }
    }

    /**
     * Load a list of survey instances from the file system. If no survey instances exist, this
     * will return an empty list.
     *
     * @return a list of survey instances.
     */
    public List<SurveyInstance> loadSurveyInstances() {

        // Get all of the survey instances serialsed json
        List<String> surveyInstanceStrings = loadSerialisedSurveyObjects("surveyInstances");

        List<SurveyInstance> surveyInstances = new ArrayList<SurveyInstance>(surveyInstanceStrings.size());

        // Records that fail to parse, or whose definition is gone, are skipped but left in place.
        // They are therefore parsed again, and skipped again, on every load.
        for(String surveyInstanceString : surveyInstanceStrings)
        {
            // Get the serialised instance as a SurveyInstance object
            SurveyInstance surveyInstance = SurveyInstance.createFromJson(surveyInstanceString);
            if(surveyInstance != null)
                surveyInstances.add(surveyInstance);
        }

        return surveyInstances;
    }

    /**
     * Delete a single survey instance from the file system.
     *
     * @param surveyInstance the survey instance to delete.
     */
    public void deleteSurveyInstance(SurveyInstance surveyInstance) {
        // Only the id is used to find the stored record.
        deleteSurveyObject("surveyInstances", surveyInstance.getId());
    }


    /**
     * Delete all the survey instance from the file system.
     */
    public void deleteAllSurveyInstances() {
        deleteAllSurveyObjects("surveyInstances");
    }
}
