/*
 * Parses a serialised survey into its type, id, titles, optional expiry and a tree of nodes
 * (questions, conditions and loops). createFromJson builds the definition first and then the
 * nodes, giving each node factory a reference to it. A package-visible counter hands out
 * sequential indices, and getIndexOfLastQuestion reports the last one given out. getAllImageIds
 * walks the whole tree to gather every image id used by answers.
 */
package com.quavatix.usagemonitor.android.surveys;

import android.text.TextUtils;

import com.quavatix.usagemonitor.android.UMApplication;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SurveyDefinition{
    /**
     * These strings are the accepted values of the JSON "type" field, matched exactly by
     * parseSurveyType.
     */
    public final static String SURVEY_TYPE_REGISTRATION = "registration";

    public final static String SURVEY_TYPE_ONE_TIME_SURVEY = "oneTimeSurvey";

    public final static String SURVEY_TYPE_TOUCHPOINTS_HALF_HOUR = "touchpointsHalfHour";

    public final static String SURVEY_TYPE_TOUCHPOINTS_LATE_IN_DAY = "touchpointsLateInDay";

    public enum SurveyType {
        REGISTRATION,
        ONE_TIME_SURVEY,
        TOUCHPOINTS_HALF_HOUR,
        TOUCHPOINTS_LATE_IN_DAY;
    }

    private final SurveyType type;
    private final String id;
    private final LocalisedString title;
    private final LocalisedString subTitle;
    private final Calendar expiryDate;
    /**
     * Not final: it stays null until createFromJson calls setNodes, because the definition must
     * exist before its nodes can be parsed.
     */
    private SurveyNode[] nodes;

    /**
     * After three calls to getAndIncrementNextQuestionIndex, which return 0, 1 and 2, this holds 3
     * and getIndexOfLastQuestion returns 2; before any call it returns -1.
     */
    private int nextQuestionIndex = 0;
    /**
     * Not read from the JSON here; it stays null until setWakeTimeQuestionId is called.
     */
    private String wakeTimeQuestionId;

    private SurveyDefinition( SurveyType type, String id, LocalisedString title, LocalisedString subtitle, Calendar expiryDate ){
        this.type = type;
        this.id = id;
        this.title = title;
        this.subTitle = subtitle;
        this.expiryDate = expiryDate;
        this.nodes = null;
    }

    private void setNodes(SurveyNode[] nodes) {
        this.nodes = nodes;
    }

    public String getId() {
        return id;
    }

    public SurveyType getType(){
        return type;
    }

    public LocalisedString getTitle() {
        return title;
    }

    public LocalisedString getSubTitle() {
        return subTitle;
    }

    public Calendar getExpiryDate(){
        return expiryDate;
    }

    public SurveyNode[] getNodes() {
        return nodes;
    }

    public int getIndexOfLastQuestion(){
        return nextQuestionIndex - 1;
    }

    /**
     * The post-increment returns the current value and then advances it, so indices start at 0.
     */
    protected int getAndIncrementNextQuestionIndex(){
        return nextQuestionIndex ++;
    }

    /**
     * Must only be called once nodes are set; a null node array would throw NullPointerException
     * in the walk.
     */
    public Set<String> getAllImageIds() {
        Set<String> imageIds = new HashSet<>();
        collectImageIds( imageIds, nodes );
        return imageIds;
    }

    /**
     * Depth-first walk: question nodes add their answers' image ids, and condition and loop nodes
     * recurse into their children. Any other node type contributes nothing, and the Set drops ids
     * repeated across answers.
     */
    private void collectImageIds(Set<String> imageIds, SurveyNode[] nodes) {
        for( int i = 0; i < nodes.length; i ++ ){
            SurveyNode node = nodes[i];
            if( node.getNodeType() == SurveyNode.NodeType.QUESTION ){
                SurveyQuestionDefinition questionNode = (SurveyQuestionDefinition)node;
                SurveyAnswerDefinition[] answers = questionNode.getAnswers();
                for(SurveyAnswerDefinition answer : answers){
                    String imageId = answer.getImageId();
                    // TextUtils.isEmpty rejects both null and "", so answers without an image add
                    // nothing.
                    if( ! TextUtils.isEmpty( imageId ))
                        imageIds.add( imageId );
                }
            }
            else if( node.getNodeType() == SurveyNode.NodeType.CONDITION ){
                SurveyCondition conditionNode = (SurveyCondition) node;

                SurveyNode [] childrenNodes = conditionNode.getNodes();
                collectImageIds( imageIds, childrenNodes );
            }
            else if( node.getNodeType() == SurveyNode.NodeType.LOOP ){
                SurveyLoopDefinition loopNode = (SurveyLoopDefinition) node;

                SurveyNode [] childrenNodes = loopNode.getNodes();
                collectImageIds( imageIds, childrenNodes );
            }
        }
    }

    public void setWakeTimeQuestionId(String waketimeQuestionId) {
        this.wakeTimeQuestionId = waketimeQuestionId;
    }

    public String getWakeTimeQuestionId(){ return wakeTimeQuestionId; }

    /**
     * Returns null on any JSONException, including a missing "type", "id", "title" or "nodes"
     * field, an unknown type, or a node that fails to parse. A half-built definition is never
     * returned.
     */
    public static SurveyDefinition createFromJson(String serialisedSurvey) {
        SurveyDefinition surveyDefinition;
        try{
            JSONTokener tokener = new JSONTokener( serialisedSurvey );
            JSONObject json = (JSONObject)tokener.nextValue();

            SurveyType type = parseSurveyType( json.getString( "type" ));
            String id = json.getString( "id" );
            LocalisedString title = LocalisedString.createFromJson( json.getJSONObject( "title" ));

            LocalisedString subTitle;
            // "subtitle" is optional; when absent an empty localised string stands in, so
            // getSubTitle is never null for a parsed survey.
            if( json.has( "subtitle" ))
                subTitle = LocalisedString.createFromJson( json.getJSONObject( "subtitle" ));
            else
                subTitle = LocalisedString.emptyString();

            // Stays null when "expiryDate" is absent, and also when it is present but does not
            // match the date-and-time pattern, because parseDateAndTime returns null.
            Calendar expiryDate = null;
            if( json.has( "expiryDate" ))
                expiryDate = SurveyDateUtils.parseDateAndTime(json.getString("expiryDate"));

            // Created before the nodes so each node factory can receive this instance; setNodes
            // completes it at the end of the loop.
            surveyDefinition = new SurveyDefinition( type, id, title, subTitle, expiryDate );

            JSONArray nodesJsonArray = json.getJSONArray( "nodes" );
            SurveyNode[] nodes = new SurveyNode[ nodesJsonArray.length() ];
            for( int i = 0; i < nodesJsonArray.length(); i ++ ){
                JSONObject nodeJson = nodesJsonArray.getJSONObject( i );
                SurveyNode node = SurveyNode.createFromJson( surveyDefinition, nodeJson );
                nodes[i] = node;
            }
            UMApplication.getEnvironment().logDebug( "SurveyDefinition createFromJson - success");
            surveyDefinition.setNodes( nodes );
        }
        catch( JSONException e ){
            UMApplication.getEnvironment().logError( "SurveyDefinition createFromJson - exception " + e.getMessage() );
            surveyDefinition = null;
        }

        return surveyDefinition;
    }

    /**
     * The match is case-sensitive. An unknown value is logged and then thrown as JSONException,
     * which makes createFromJson return null.
     */
    private static SurveyType parseSurveyType( String jsonValue ) throws JSONException {
        SurveyType surveyType;
        if( jsonValue.equals( SURVEY_TYPE_REGISTRATION )){
            surveyType = SurveyType.REGISTRATION;
        }
        else if( jsonValue.equals( SURVEY_TYPE_ONE_TIME_SURVEY )){
            surveyType = SurveyType.ONE_TIME_SURVEY;
        }
        else if( jsonValue.equals( SURVEY_TYPE_TOUCHPOINTS_HALF_HOUR )){
            surveyType = SurveyType.TOUCHPOINTS_HALF_HOUR;
        }
        else if( jsonValue.equals( SURVEY_TYPE_TOUCHPOINTS_LATE_IN_DAY )){
            surveyType = SurveyType.TOUCHPOINTS_LATE_IN_DAY;
        }
        else{
            UMApplication.getEnvironment().logError( "SurveyDefinition createFromJson - Illegal survey type " + jsonValue);

            throw new JSONException( "SurveyDefinition illegal survey type" );
        }
        return surveyType;
    }
}
