/*
 * Persists survey definitions as one file per id under the "surveyDefs" directory and reloads them
 * all as parsed objects. It relies on the SurveyFileStore helpers for naming, byte conversion and
 * deletion.
 */
package com.quavatix.usagemonitor.android.surveys;

import java.util.ArrayList;
import java.util.List;

public class SurveyDefinitionFileStore extends SurveyFileStore {

    public void saveSurveyDefinition(String id, String serialisedSurveyDefinition) {
        saveSurveyObject( "surveyDefs", id, serialisedSurveyDefinition );
    }

    public List<SurveyDefinition> loadSurveyDefinitions(){
        List<String> serialisedSurveyDefinitions = loadSerialisedSurveyObjects("surveyDefs" );

        List<SurveyDefinition> surveyDefinitions = new ArrayList<>(serialisedSurveyDefinitions.size() );
        for(String serialisedSurveyDefinition : serialisedSurveyDefinitions){
            SurveyDefinition surveyDefinition = SurveyDefinition.createFromJson(serialisedSurveyDefinition);
            // A file whose content fails to parse gives null and is skipped; createFromJson has
            // already logged it, so the list can be shorter than the number of stored files.
            if( surveyDefinition != null )
                surveyDefinitions.add(surveyDefinition);
        }
        return surveyDefinitions;
    }

    public void deleteAllSurveyDefinitions() {
        deleteAllSurveyObjects( "surveyDefs" );
    }

}
