/*
 * Holds an immutable loop node: its id, the id of the question whose selected answers drive its
 * iterations, and its child nodes. The children are parsed recursively through
 * SurveyNode.createFromJson.
 */
package com.quavatix.usagemonitor.android.surveys;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a survey loop definition. This consists of a set of nodes and is used
 * for processing loops.
 */
public class SurveyLoopDefinition extends SurveyNode {

    private final SurveyNode[] nodes;
    private final String loopId;
    private final String sourceQuestionId;

    protected SurveyLoopDefinition(String loopId, String sourceQuestionId, SurveyNode[] nodes) {

        super(NodeType.LOOP);

        this.loopId = loopId;
        this.sourceQuestionId = sourceQuestionId;
        this.nodes = nodes;
    }

    //------------------------------------------------------------------------
    // Create the loop definition from json
    //------------------------------------------------------------------------

    public static SurveyLoopDefinition createFromJson(SurveyDefinition surveyDefinition, JSONObject json) throws JSONException {

        String loopId = json.getString("id");
        // SurveyInstance uses the sourceQuestion's options to prune iteration answers. A missing
        // id, sourceQuestion or nodes key throws JSONException to the caller.
        String sourceQuestionId = json.getString("sourceQuestion");

        //
        // Create the nodes recursively
        //
        JSONArray nodesArray = json.getJSONArray("nodes");
        // Child order follows the JSON array, which is the order navigation walks the loop.
        SurveyNode[] nodes = new SurveyNode[nodesArray.length()];

        for(int i=0; i < nodesArray.length(); i++) {
            JSONObject jsonNode = nodesArray.getJSONObject(i);
            SurveyNode node = SurveyNode.createFromJson(surveyDefinition, jsonNode);
            nodes[i] = node;
        }

        return new SurveyLoopDefinition(loopId, sourceQuestionId, nodes);
    }

    //------------------------------------------------------------------------
    // Accessors
    //------------------------------------------------------------------------

    public SurveyNode[] getNodes() {
        return nodes;
    }

    public String getLoopId() {
        return loopId;
    }

    public String getSourceQuestionId() {
        return sourceQuestionId;
    }
}
