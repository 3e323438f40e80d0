/*
 * Expands a survey loop into concrete copies of its child nodes, one set per answer id, and
 * deletes stored answers for iterations that are dropped. getNodes reads the answers given to the
 * loop's source question and passes their ids to buildNodesForAnswers, which clones every child
 * through instantiateNode, recursing into conditions and nested loops. Each cloned question gets
 * an id joined from its own id and the answer id, plus a list of answer ids in its extra info that
 * popIterationTextFromQuestion later consumes to label the iteration. deleteAnswerInstances
 * rebuilds the same clones so their ids match stored question instances.
 */
package com.quavatix.usagemonitor.android.surveys;

import com.quavatix.usagemonitor.android.UMApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SurveyLoopInstance {
    /**
     * Joins a question id to an answer id; splitting back only works if no part itself contains
     * this control character.
     */
    private static final String SEPARATOR = String.valueOf('\u001c');

    private final SurveyLoopDefinition loopDefinition;
    private final SurveyInstance surveyInstance;

    public SurveyLoopInstance(SurveyLoopDefinition loopDefinition, SurveyInstance surveyInstance) {
        this.loopDefinition = loopDefinition;
        this.surveyInstance = surveyInstance;
    }

    /**
     * Takes the first entry of the question's answer-id list and returns the label text of the
     * source-question answer with that id; if ids repeat, the last match wins.
     */
    public String popIterationTextFromQuestion(SurveyQuestionDefinition question) {
        List<String> extraAnswerInfo = (List<String>) question.getExtraInfo();

        String sourceAnswerId = extraAnswerInfo.get(0);
        // Removing the entry changes the list held by the question, so a second call reads the
        // next enclosing loop's answer id.
        extraAnswerInfo.remove(0);

        LocalisedString label = null;
        SurveyQuestionDefinition sourceQuestionDefinition = surveyInstance.getQuestion(loopDefinition.getSourceQuestionId());
        SurveyAnswerDefinition sourceAnswers[] = sourceQuestionDefinition.getAnswers();
        for (SurveyAnswerDefinition sourceAnswer : sourceAnswers) {
            if (sourceAnswer.getAnswerId().equals(sourceAnswerId)) {
                label = sourceAnswer.getLabel();
            }
        }

        return label.getText(surveyInstance);
    }
    /**
     * Uses only the answers actually given to the source question, not every defined answer.
     */
    public SurveyNode[] getNodes() {
        //we need to generate a bunch of question instances
        //that reflect the questions/conditions/loops in this loop node
        String sourceQuestionId = loopDefinition.getSourceQuestionId();

        SurveyQuestionInstance sourceQuestionInstance = surveyInstance.getQuestionInstance(sourceQuestionId);
        List<SurveyAnswerInstance> sourceAnswers = sourceQuestionInstance.getAnswers();

        List<String> allAnswerIds = new ArrayList<>(sourceAnswers.size());
        for (SurveyAnswerInstance sourceAnswer : sourceAnswers) {
            allAnswerIds.add(sourceAnswer.getAnswerId());
        }

        //for each of the answers build the question variant
        List<SurveyNode> nodes = buildNodesForAnswers(allAnswerIds);

        SurveyNode result[] = new SurveyNode[nodes.size()];
        nodes.toArray(result);
        return result;
    }

    /**
     * Output is ordered answer by answer: for answers A and B and children q1 and q2, it yields
     * q1·A, q2·A, q1·B, q2·B. An empty list gives no nodes.
     */
    private List<SurveyNode> buildNodesForAnswers(List<String> sourceAnswers) {
        List<SurveyNode> nodes = new ArrayList<>();
        for (String sourceAnswerId : sourceAnswers) {
            for (SurveyNode node : loopDefinition.getNodes()) {
                SurveyNode realisedNode = instantiateNode(sourceAnswerId, node);
                nodes.add(realisedNode);
            }
        }

        return nodes;
    }

    /**
     * Unlike getNodes, this covers every defined answer, so nested iterations are found whatever
     * the respondent chose.
     */
    private List<SurveyNode> buildNodesForAllAnswers() {
        //we need to generate a bunch of "real" nodes for all
        //the possible answers of the source question
        //so we can delete them later
        String sourceQuestionId = loopDefinition.getSourceQuestionId();
        SurveyQuestionDefinition sourceQuestionDefinition = surveyInstance.getQuestion(sourceQuestionId);
        SurveyAnswerDefinition sourceAnswers[] = sourceQuestionDefinition.getAnswers();

        List<String> allAnswers = new ArrayList<>();
        for (SurveyAnswerDefinition sourceAnswer : sourceAnswers) {
            String answerId = sourceAnswer.getAnswerId();
            allAnswers.add(answerId);
        }

        return buildNodesForAnswers(allAnswers);
    }

    /**
     * Rebuilding the clones reproduces the ids getNodes made for these answers, which is how the
     * stored instances are located.
     */
    public void deleteAnswerInstances(List<String> answerIdsToRemove) {
        List<SurveyNode> nodesToDelete = buildNodesForAnswers(answerIdsToRemove);
        for (SurveyNode nodeToDelete : nodesToDelete) {
            deleteNodeInstances(nodeToDelete);
        }
    }

    private String composeIterationId(String nodeId, String sourceAnswerId) {
        return nodeId + SEPARATOR + sourceAnswerId;
    }

    /**
     * Example: a question nested in two loops with id q1·A·B splits into q1, A and B.
     * Pattern.quote is needed because split takes a regex.
     */
    public static String[] decomposeQuestionIdIntoLoopInstanceIds(String questionId) {
        return questionId.split(Pattern.quote(SEPARATOR));
    }

    /**
     * Returns null for node types other than question, condition or loop.
     */
    private SurveyNode instantiateNode(String sourceAnswerId, SurveyNode node) {
        SurveyNode result = null;
        if (node.getNodeType() == SurveyNode.NodeType.QUESTION) {
            SurveyQuestionDefinition nodeAsQuestion = (SurveyQuestionDefinition)node;
            String iterationId = composeIterationId(nodeAsQuestion.getQuestionId(), sourceAnswerId);
            SurveyQuestionDefinition thisQ = new SurveyQuestionDefinition(nodeAsQuestion.getQuestionType(),
                    nodeAsQuestion.getPresentationType(),
                    iterationId, nodeAsQuestion.getTitle(),
                    nodeAsQuestion.getInstruction(),
                    nodeAsQuestion.isWakeTime(), nodeAsQuestion.getQuestionIndex(),
                    nodeAsQuestion.getAnswers());

            result = thisQ;
            // A fresh list per clone keeps the iterations for different answers from sharing one
            // list.
            List<String> extraAnswerInfo = copyAnswerStack(nodeAsQuestion.getExtraInfo());
            // Prepending puts the innermost loop's answer first: a question inside loops over A
            // then B ends with ids q1·A·B and list [B, A].
            extraAnswerInfo.add(0, sourceAnswerId);
            thisQ.setExtraInfo(extraAnswerInfo);
        } else if (node.getNodeType() == SurveyNode.NodeType.CONDITION) {
            //we need to do a deep copy of a condition
            SurveyCondition nodeAsCondition = (SurveyCondition)node;
            SurveyNode subNodes[] = nodeAsCondition.getNodes();
            SurveyNode copySubNodes[] = new SurveyNode[subNodes.length];

            for (int i = 0; i < subNodes.length; i++) {
                copySubNodes[i] = instantiateNode(sourceAnswerId, subNodes[i]);
            }

            // Only the child nodes are re-created; the same expression object is reused.
            SurveyCondition copyCondition = new SurveyCondition(nodeAsCondition.getExpression(), copySubNodes);
            result = copyCondition;
        } else if (node.getNodeType() == SurveyNode.NodeType.LOOP) {
            SurveyLoopDefinition nodeAsLoop = (SurveyLoopDefinition)node;
            SurveyNode subNodes[] = nodeAsLoop.getNodes();
            SurveyNode copySubNodes[] = new SurveyNode[subNodes.length];

            for (int i = 0; i < subNodes.length; i++) {
                copySubNodes[i] = instantiateNode(sourceAnswerId, subNodes[i]);
            }

            // The copied loop keeps its id and source question, but its children now carry the
            // outer answer; it is expanded again when its own nodes are requested.
            SurveyLoopDefinition copyLoopDefinition = new SurveyLoopDefinition(nodeAsLoop.getLoopId(), nodeAsLoop.getSourceQuestionId(), copySubNodes);
            result = copyLoopDefinition;
        }
        return result;
    }

    /**
     * A null extra info is treated as an empty list.
     */
    private List<String> copyAnswerStack(Object questionExtraInfo) {
        List<String> oldAnswerInfo;
        if (questionExtraInfo == null) {
            oldAnswerInfo = new ArrayList<>();
        } else {
            oldAnswerInfo = (List<String>) questionExtraInfo;
        }
        List<String> newAnswerInfo = new ArrayList<>(oldAnswerInfo.size());

        for (String item : oldAnswerInfo) {
            newAnswerInfo.add(item);
        }

        return newAnswerInfo;
    }

    /**
     * Walks the cloned tree and deletes the stored instance of each question it reaches.
     */
    private void deleteNodeInstances(SurveyNode node) {
        if (node.getNodeType() == SurveyNode.NodeType.QUESTION) {
            SurveyQuestionDefinition subQuestion = (SurveyQuestionDefinition) node;

            UMApplication.getEnvironment().logDebug("Deleting answers for obsolete loop question: " + subQuestion.getQuestionId());
            surveyInstance.deleteQuestionInstance(subQuestion.getQuestionId());
        } else if (node.getNodeType() == SurveyNode.NodeType.CONDITION) {
            SurveyCondition subCondition = (SurveyCondition) node;
            for (SurveyNode condSubNode : subCondition.getNodes()) {
                deleteNodeInstances(condSubNode);
            }
        } else if (node.getNodeType() == SurveyNode.NodeType.LOOP) {
            SurveyLoopDefinition subLoop = (SurveyLoopDefinition) node;

            //delete the sub nodes
            SurveyLoopInstance loopInstance = new SurveyLoopInstance(subLoop, surveyInstance);
            List<SurveyNode> actualSubNodes = loopInstance.buildNodesForAllAnswers();
            for (SurveyNode actualSubNode : actualSubNodes) {
                loopInstance.deleteNodeInstances(actualSubNode);
            }
        }
    }

}
