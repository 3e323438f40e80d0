/*
 * A condition node in a survey tree, holding an expression string and the child nodes under it.
 * createFromJson builds the children recursively through SurveyNode.createFromJson and passes the
 * owning SurveyDefinition down to each one.
 */
package com.quavatix.usagemonitor.android.surveys;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyCondition extends SurveyNode{

    private final String expression;
    private final SurveyNode[] nodes;

    protected SurveyCondition(String expression, SurveyNode[] nodes){
        super(NodeType.CONDITION);
        this.expression = expression;
        this.nodes = nodes;
    }

    /**
     * Throws JSONException if "expression" or "nodes" is missing or has the wrong type. The
     * children keep the order of the JSON array, and an empty array gives an empty child list.
     */
    public static SurveyCondition createFromJson(SurveyDefinition surveyDefinition, JSONObject json) throws JSONException {
        String expression = json.getString( "expression" );

        JSONArray jsonArray = json.getJSONArray( "nodes" );
        SurveyNode[] nodes = new SurveyNode[jsonArray.length()];
        for( int i = 0; i < jsonArray.length(); i ++ ){
            JSONObject jsonNode = jsonArray.getJSONObject( i );
            SurveyNode node = SurveyNode.createFromJson( surveyDefinition, jsonNode );
            nodes[i] = node;
        }

        return new SurveyCondition( expression, nodes );
    }

    public SurveyNode[] getNodes(){
        return nodes;
    }

    public String getExpression() {
        return expression;
    }
}
