/*
 * Tracks one respondent's progress through a survey definition: per-question answer state, the
 * current question, loop iteration texts and read/complete/expired flags. New instances come from
 * createNewInstance and saved ones from createFromJson. buildJson writes the same keys back, so
 * the file store can save and reload an instance, while buildDgpJson builds the upload payload
 * instead. Navigation walks the definition's node tree of conditions, questions and loops
 * recursively. moveToNextQuestion prunes answers under unmet conditions and deselected loop
 * sources, and records a back link that moveToPreviousQuestion follows. Navigation, read marking
 * and answer changes call persist, which writes only while the survey is neither complete nor
 * expired.
 */
package com.quavatix.usagemonitor.android.surveys;

import com.cynobex.usagemonitor.android.DeviceEnvironment;
import com.cynobex.usagemonitor.android.ReportBuilder;
import com.cynobex.usagemonitor.android.TimeCorrectionManager;
import com.cynobex.usagemonitor.android.Timestamp;
import com.cynobex.usagemonitor.android.settings.SurveySettings;
import com.cynobex.usagemonitor.android.util.TimestampFormatter;
import com.quavatix.usagemonitor.android.UMApplication;
import com.quavatix.usagemonitor.android.touchpoints.TouchpointsConditionParser;
import com.quavatix.usagemonitor.android.touchpoints.TouchpointsManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SurveyInstance  {

    // survey instance
    private final String instanceId;

    // Reference to the parent survey definition
    private final SurveyDefinition surveyDefinition;

    // The date it was created
    private final Calendar createdDate;

    // Environment
    private final DeviceEnvironment environment;

    // Practice survey flag
    private final boolean practiceSurvey;

    // Title / Subtitle
    private String title;
    private String subtitle;

    // Expiry date
    private Calendar expiryDate;

    // Touchpoints survey start date
    private Calendar surveyStartDate;

    // Touchpoints panel start/end dates
    private String panelStartDate;
    /**
     * The panel dates are kept as the strings held in the survey settings, unparsed, and are
     * copied unchanged into both JSON forms.
     */
    private String panelEndDate;
    private int panelDay;

    // Whether the survey has been opened / marked as read
    private boolean read;

    // Completed
    private boolean complete;

    // Expired
    private boolean expired;

    // The current question
    private String currentQuestionId;

    // Map of question instances
    private HashMap<String, SurveyQuestionInstance> questionInstances;

    // Map loop selected texts
    private HashMap<String,String> loopTexts;

    /**
     * Only this path stamps the touchpoints panel fields, and only when touchpointsEnabled is on
     * in the settings. The start and end come from the settings and the panel day is derived from
     * the created date. createFromJson instead restores the panel dates from the stored JSON.
     */
    public static SurveyInstance createNewInstance(String instanceId, SurveyDefinition surveyDefinition, Calendar createdDate, boolean practiceSurvey) {
        SurveyInstance surveyInstance = new SurveyInstance(instanceId, surveyDefinition, createdDate, practiceSurvey);

        // if touch points - we need to set the start/end dates
        SurveySettings settings = UMApplication.getEnvironment().getSurveySettings();
        if (settings.getBoolean("touchpointsEnabled")) {
            surveyInstance.panelStartDate = settings.getString("touchpointsStartDate");
            surveyInstance.panelEndDate = settings.getString("touchpointsEndDate");
            surveyInstance.panelDay = TouchpointsManager.getInstance().getDayOfPanel(createdDate);
        }

        return surveyInstance;
    }

    /**
     * The two maps are created before the title and subtitle lookups, because those lookups
     * receive this instance. The definition's title, subtitle and expiry are the starting values,
     * and createFromJson overwrites the first two with the saved text.
     */
    private SurveyInstance(String instanceId, SurveyDefinition surveyDefinition, Calendar createdDate, boolean practiceSurvey) {

        this.instanceId = instanceId;
        this.surveyDefinition = surveyDefinition;
        this.createdDate = createdDate;
        this.environment = UMApplication.getEnvironment();
        this.practiceSurvey = practiceSurvey;
        this.questionInstances = new HashMap<String,SurveyQuestionInstance>();
        this.loopTexts = new HashMap<String,String>();

        this.title = this.surveyDefinition.getTitle().getText(this);
        this.subtitle = this.surveyDefinition.getSubTitle().getText(this);
        this.expiryDate = this.surveyDefinition.getExpiryDate();
    }

    /**
     * Reverses buildJson. The keys instanceId, createdDate, surveyDefinitionId, practice, title,
     * subtitle, read, complete, expired, questions and loopIterations are required. A missing one
     * throws JSONException, which is caught and logged, and the method returns null. expiryDate,
     * surveyStartDate, the panel dates and currentQuestionId are optional. An unknown definition
     * id also yields null, and the file store skips any null result.
     */
    public static SurveyInstance createFromJson(String encoded) {
        try {
            JSONObject obj = (JSONObject)new JSONTokener(encoded).nextValue();

            String instanceId = obj.getString("instanceId");

            // Only the saved millisecond instant is restored. The calendar takes the device's
            // default time zone.
            Calendar createdDate = Calendar.getInstance(Locale.US);
            createdDate.setTimeInMillis(obj.getLong("createdDate"));

            String surveyDefinitionId = obj.getString("surveyDefinitionId");

            SurveyManager surveyManager = SurveyManager.getInstance();
            SurveyDefinition surveyDefinition = surveyManager.getSurveyDefinition(surveyDefinitionId);
            if(surveyDefinition == null)
            {
                UMApplication.getEnvironment().logError("SurveyInstance createFromJson - failed to get survey definition " + surveyDefinitionId);
                return null;
            }

            //
            // Note: using constructor because this is called from
            // static method only
            //
            boolean practiceSurvey = obj.getBoolean("practice");
            // The constructor resolves the title and subtitle from the definition, and the lines
            // below replace them with the saved values.
            SurveyInstance surveyInstance = new SurveyInstance(instanceId, surveyDefinition, createdDate, practiceSurvey);

            surveyInstance.title = obj.getString("title");
            surveyInstance.subtitle = obj.getString("subtitle");

            surveyInstance.read = obj.getBoolean("read");

            surveyInstance.complete = obj.getBoolean("complete");

            surveyInstance.expired = obj.getBoolean("expired");

            if(obj.has("expiryDate"))
            {
                surveyInstance.expiryDate = Calendar.getInstance(Locale.US);
                surveyInstance.expiryDate.setTimeInMillis(obj.getLong("expiryDate"));
            }

            if(obj.has("surveyStartDate"))
            {
                surveyInstance.surveyStartDate = Calendar.getInstance(Locale.US);
                surveyInstance.surveyStartDate.setTimeInMillis(obj.getLong("surveyStartDate"));
            }

            if(obj.has("panelStartDate"))
                surveyInstance.panelStartDate = obj.getString("panelStartDate");

            if(obj.has("panelEndDate"))
                surveyInstance.panelEndDate = obj.getString("panelEndDate");

            JSONArray questionsArray = obj.getJSONArray("questions");

            for(int i=0; i< questionsArray.length(); i++) {

                JSONObject jsonQuestionInstance = questionsArray.getJSONObject(i);

                SurveyQuestionInstance questionInstance = SurveyQuestionInstance.createFromJson(jsonQuestionInstance);
                if(questionInstance == null)
                {
                    UMApplication.getEnvironment().logError("SurveyInstance createFromJson - failed to create SurveyQuestionInstance");
                    // A question that fails to load is turned into a JSONException, so the shared
                    // catch below drops the whole instance instead of returning it with answers
                    // missing.
                    throw new JSONException("SurveyInstance createFromJson - failed to create SurveyQuestionInstance");
                }

                // Entries are keyed by the id the loaded instance reports, so a duplicate id in
                // the array keeps the last one.
                surveyInstance.questionInstances.put(questionInstance.getQuestionId(), questionInstance);
            }

            // Load current question id
            if(obj.has("currentQuestionId"))
                surveyInstance.currentQuestionId = obj.getString("currentQuestionId");

            // Loop iterations
            JSONArray loopIterationsArray = obj.getJSONArray("loopIterations");

            for(int i=0; i< loopIterationsArray.length(); i++) {

                JSONObject jsonLoopIteration = loopIterationsArray.getJSONObject(i);
                String loopId = jsonLoopIteration.getString("loopId");
                String loopText = jsonLoopIteration.getString("loopText");

                // A repeated loopId keeps the last text in the array.
                surveyInstance.loopTexts.put(loopId, loopText);
            }

            return surveyInstance;

        } catch (JSONException e) {
            UMApplication.getEnvironment().logError("SurveyInstance createFromJson - exception " + e.getMessage());
            return null;
        }
    }

    /**
     * forDgp selects the upload format, and filename is used only there. The file store calls this
     * with false and null.
     */
    protected JSONObject serialiseToJson(boolean forDgp, String filename) throws JSONException {

        if(forDgp)
            return buildDgpJson(filename);
        else
            return buildJson();
    }

    /**
     * Writes every question instance, whether answered or not, and leaves out null optional fields
     * so the has() checks in createFromJson skip them. HashMap iteration gives the arrays no
     * stable order, which does not matter because loading keys both of them by id.
     */
    private JSONObject buildJson() throws JSONException {

        JSONObject obj =  new JSONObject();

        obj.put("surveyDefinitionId", surveyDefinition.getId());
        obj.put("createdDate", createdDate.getTimeInMillis());
        obj.put("complete", complete);
        obj.put("expired", expired);
        obj.put("title", title);
        obj.put("subtitle", subtitle);
        obj.put("instanceId", instanceId);
        obj.put("read", read);
        obj.put("practice", practiceSurvey);

        if(expiryDate != null) {
            obj.put("expiryDate", expiryDate.getTimeInMillis());
        }

        if(surveyStartDate != null) {
            obj.put("surveyStartDate", surveyStartDate.getTimeInMillis());
        }

        if(panelStartDate != null) {
            obj.put("panelStartDate", panelStartDate);
        }

        if(panelEndDate != null) {
            obj.put("panelEndDate", panelEndDate);
        }

        if(currentQuestionId != null)
            obj.put("currentQuestionId", currentQuestionId);

        // Loop iterations
        JSONArray loopIterationsArray = new JSONArray();

        for(String loopId : loopTexts.keySet()) {
            JSONObject loopIterationObj = new JSONObject();
            loopIterationObj.put("loopId", loopId);
            loopIterationObj.put("loopText", loopTexts.get(loopId));
            loopIterationsArray.put(loopIterationObj);
        }

        obj.put("loopIterations", loopIterationsArray);

        //
        // save all the question instances (including iterations)
        //
        JSONArray questionInstancesArray = new JSONArray();

        // Save all of the question instances
        for(String questionId : questionInstances.keySet())
        {
            SurveyQuestionInstance instance = questionInstances.get(questionId);
            JSONObject instanceObj = instance.serialiseToJson(false);
            questionInstancesArray.put(instanceObj);
        }

        obj.put("questions", questionInstancesArray);

        return obj;
    }

    /**
     * Produces {global: report, dgp: {surveyInstance, startTime, endTime}}. status is "Completed"
     * when complete and "Expired" in every other case. Only completed question instances are
     * included. The earliest first-display time and latest last-display time among them become
     * startTime and endTime, and each is omitted when no completed question has that time.
     */
    private JSONObject buildDgpJson(String filename) throws JSONException {

        JSONObject obj =  new JSONObject();

        SurveyDefinition.SurveyType surveyType = surveyDefinition.getType();

        SurveySettings settings = UMApplication.getEnvironment().getSurveySettings();

        obj.put("surveyDefinitionId", surveyDefinition.getId());
        obj.put("status", complete ? "Completed" : "Expired" );

        //
        // Half hour diary specifics
        //
        if(surveyType == SurveyDefinition.SurveyType.TOUCHPOINTS_HALF_HOUR) {
            // For half-hour diaries the touchpoints start date must already be set. The diary runs
            // from that date to the creation date.
            obj.put("diaryStartTime", TimestampFormatter.formatTimestamp(surveyStartDate.getTime()));
            obj.put("diaryEndTime", TimestampFormatter.formatTimestamp(createdDate.getTime()));
        }

        // panel start/end
        if(settings.getBoolean("touchpointsEnabled") &&
                (surveyType == SurveyDefinition.SurveyType.TOUCHPOINTS_HALF_HOUR || surveyType == SurveyDefinition.SurveyType.TOUCHPOINTS_LATE_IN_DAY)) {

            if(panelStartDate != null) {
                obj.put("panelStartDate", panelStartDate);
            }

            if(panelEndDate != null) {
                obj.put("panelEndDate", panelEndDate);
            }

            // Half-hour diaries count the panel day from their start date when one is set. Every
            // other case, including a late-in-day survey, counts it from the creation date.
            if(surveyType == SurveyDefinition.SurveyType.TOUCHPOINTS_HALF_HOUR && surveyStartDate!=null)
                obj.put("panelDay", TouchpointsManager.getInstance().getDayOfPanel(surveyStartDate));
            else
                obj.put("panelDay", TouchpointsManager.getInstance().getDayOfPanel(createdDate));
        }

        // Set earliest and latest question times
        Timestamp earliestTime = null;
        Timestamp latestTime = null;

        JSONArray questionInstancesArray = new JSONArray();

        // Survey Instance question answers
        for(String questionId : questionInstances.keySet())
        {
            SurveyQuestionInstance instance = questionInstances.get(questionId);
            if(instance.isCompleted()) {
                JSONObject instanceObj = instance.serialiseToJson(true);
                questionInstancesArray.put(instanceObj);

                Timestamp questionEarliestTime = instance.getFirstDisplayTime();
                // Comparison uses virtual time, and null display times are skipped. For example,
                // completed questions first shown at 10:02, 10:00 and 10:05 leave 10:00 as the
                // earliest.
                if(questionEarliestTime != null && (earliestTime == null || questionEarliestTime.getVirtualTime().before(earliestTime.getVirtualTime())))
                    earliestTime = questionEarliestTime;

                Timestamp questionLatestTime = instance.getLastDisplayTime();
                if(questionLatestTime != null && (latestTime == null  || questionLatestTime.getVirtualTime().after(latestTime.getVirtualTime())))
                    latestTime = questionLatestTime;
            }
        }

        obj.put("questions", questionInstancesArray);

        //
        // Add the global
        // Standard boiler plate global object
        // Start/end time are added below
        //
        JSONObject objMaster = new JSONObject();
        // The global block is built from the settings' revision and surveyClientId, together with
        // the upload filename.
        JSONObject objGlobal = ReportBuilder.buildReport(settings.getInteger("revision"), settings.getString("surveyClientId"), filename);
        objMaster.put("global", objGlobal);

        //
        // Add the DGP
        //
        JSONObject dgpObj = new JSONObject();
        dgpObj.put("surveyInstance", obj);

        if(earliestTime != null) {
            // The chosen question timestamps are passed through
            // TimeCorrectionManager.cloneTimestamp before being written. The start and end calls
            // differ only in their numeric argument and key.
            Timestamp startTimestamp = TimeCorrectionManager.getInstance().cloneTimestamp(earliestTime, 200, false);
            startTimestamp.writeTo(dgpObj, "startTime");
        }

        if(latestTime != null) {
            Timestamp endTimestamp = TimeCorrectionManager.getInstance().cloneTimestamp(latestTime, 201, false);
            endTimestamp.writeTo(dgpObj, "endTime");
        }

        objMaster.put("dgp", dgpObj);

        return objMaster;
    }

    //------------------------------------------------------------------------
    // Accessors
    //------------------------------------------------------------------------

    public String getId() {
        return instanceId;
    }

    public SurveyDefinition.SurveyType getType()
    {
        return surveyDefinition.getType();
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * This returns the stored Calendar itself, so the caller holds the same object the instance
     * keeps.
     */
    public Calendar getExpiryDate() {
        return expiryDate;
    }

    //------------------------------------------------------------------------
    // Setters for some of the meta data
    //------------------------------------------------------------------------

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * The setters here do not persist. Their values reach disk on the next call that persists.
     */
    public void setExpiryDate(Calendar expiryDate) {
        this.expiryDate = expiryDate;
    }

    /**
     * This date is the day base for getEnteredWakeTime, the diary start in the upload and the
     * half-hour panel day.
     */
    public void setTouchpointsSurveyStartDate(Calendar calendar) {
        surveyStartDate = calendar;
    }

    public Calendar getTouchpointsSurveyStartDate() {
        return surveyStartDate;
    }

    //------------------------------------------------------------------------
    // Created date accessor
    //------------------------------------------------------------------------

    public Calendar getCreatedDate() {
        return createdDate;
    }

    //------------------------------------------------------------------------
    // Mark as read
    //------------------------------------------------------------------------

    public boolean hasBeenRead() { return read; }

    //------------------------------------------------------------------------
    // Is a practice survey
    //------------------------------------------------------------------------

    public boolean isPracticeSurvey() { return practiceSurvey; }

    /**
     * persist skips finished surveys, so marking a complete or expired survey as read is not saved
     * by this call.
     */
    public void markAsRead() {
        // Mark as read
        read = true;

        // Persist updated value
        persist();
    }

    /**
     * Complete and expired exclude each other: whichever is set first wins, and later calls return
     * early. This also means the manager is notified at most once. The flag itself is not
     * persisted here.
     */
    public void setExpired() {

        if(complete || expired)
            return;

        expired = true;

        SurveyManager surveyManager = SurveyManager.getInstance();
        surveyManager.onSurveyExpired(this);
    }

    /**
     * This follows the same one-way rule as setExpired, so an expired survey can never become
     * complete.
     */
    public void setComplete() {
        if(complete || expired)
            return;

        complete = true;

        SurveyManager surveyManager = SurveyManager.getInstance();
        surveyManager.onSurveyCompleted(this);
    }

    //------------------------------------------------------------------------
    // Notifies the survey instance that answers have changed
    // This persists the answers
    //------------------------------------------------------------------------
    
    public void onAnswersChanged() {
        // Callers invoke this after editing a question instance, since changes made through
        // getQuestionInstance are not saved on their own.
        persist();
    }

    //------------------------------------------------------------------------
    // Question/Answer accessors
    //------------------------------------------------------------------------

    public String getCurrentQuestionId() {
        return currentQuestionId;
    }

    public SurveyQuestionDefinition getCurrentQuestion() {

        // Resolving a current question inside a loop also refreshes that loop's stored text (see
        // findQuestion).
        return currentQuestionId != null ? getQuestion(currentQuestionId) : null;
    }

    /**
     * The search covers the whole tree and ignores whether conditions are true, so a question
     * under a false condition is still found.
     */
    public SurveyQuestionDefinition getQuestion(String questionId) {

        //
        // Recursively search for the question definition
        //

        SurveyNode[] nodes = surveyDefinition.getNodes();

        return findQuestion(questionId, nodes);
    }

    /**
     * A depth-first search in document order, returning the first question whose id matches.
     * Question ids are compared with equals, so questionId must not be null.
     */
    private SurveyQuestionDefinition findQuestion(String questionId, SurveyNode[] nodes) {

        for (int i=0; i < nodes.length; i++)
        {
            SurveyNode node = nodes[i];

            // Condition => process nodes
            if(node.getNodeType() == SurveyNode.NodeType.CONDITION) {
                SurveyCondition condition = (SurveyCondition) node;
                SurveyNode[] conditionNodes = condition.getNodes();

                SurveyQuestionDefinition questionDefinition = findQuestion(questionId, conditionNodes);
                if(questionDefinition != null)
                    return questionDefinition;
            }

            // Question node => compare question id
            else if(node.getNodeType() == SurveyNode.NodeType.QUESTION) {

                SurveyQuestionDefinition questionDefinition = (SurveyQuestionDefinition) node;
                if (questionDefinition.getQuestionId().equals(questionId)) {
                    return questionDefinition;
                }
            }

            // Loop node => process nodes
            else if(node.getNodeType() == SurveyNode.NodeType.LOOP) {
                SurveyLoopDefinition loop = (SurveyLoopDefinition) node;

                // A loop's children are taken from a SurveyLoopInstance built against this survey,
                // not from the definition's own node array.
                SurveyLoopInstance loopInstance = new SurveyLoopInstance(loop, this);
                SurveyNode[] loopNodes = loopInstance.getNodes();

                SurveyQuestionDefinition questionDefinition = findQuestion(questionId, loopNodes);
                if(questionDefinition != null) {
                    
                    // The loop text is refreshed only when the question looked up is the current
                    // one. Lookups of other questions, such as a loop's source question during
                    // pruning, leave the displayed text unchanged.
                    if(questionId.equals(currentQuestionId)) {
                        // update the loop text - which is used in the display / upload
                        String loopText = loopInstance.popIterationTextFromQuestion(questionDefinition);
                        loopTexts.put(loop.getLoopId(), loopText);
                    }
                    
                    return questionDefinition;
                }
            }
        }

        return null;
    }

    /**
     * The steps run in this order: notify the question being left, search the tree, link the back
     * pointer, switch the current id, notify the new question, persist. A null current id means
     * "before the first question", so the search returns the first one. A null result means the
     * survey has ended.
     */
    public void moveToNextQuestion() {

        // End of question for current question
        if(currentQuestionId != null) {
            // getQuestionInstance creates the entry if it is missing, so this never receives null.
            SurveyQuestionInstance questionInstance = getQuestionInstance(currentQuestionId);
            questionInstance.onMovedForwardFromQuestion();
        }

        environment.logDebug("-------------------------------------------------------");
        environment.logDebug("moveToNextQuestion - moving from " + currentQuestionId + "...");

        String initialQuestionId = currentQuestionId;

        SurveyNode[] nodes = surveyDefinition.getNodes();

        // One flag object is shared across every recursion level. Passing the current question
        // deep inside a condition or loop therefore makes the next question found anywhere later
        // in the tree the result.
        FoundFlag flag = new FoundFlag();
        SurveyQuestionDefinition nextQuestion = findNextQuestion(flag, nodes);

        // Set previous question
        if(nextQuestion != null && initialQuestionId != null) {
            SurveyQuestionInstance nextQuestionInstance = getQuestionInstance(nextQuestion.getQuestionId());
            nextQuestionInstance.setPreviousQuestionId(initialQuestionId);
        }

        // Match found
        if(nextQuestion != null) {
            currentQuestionId = nextQuestion.getQuestionId();
        }

        // No match => must be end of survey
        else {
            // After the end, calling this again starts over from the first question, because null
            // is treated as the starting position.
            currentQuestionId = null;
        }

        environment.logDebug("moveToNextQuestion - moved from " + initialQuestionId + " to " + currentQuestionId);
        environment.logDebug("-------------------------------------------------------");

        // Call on moved to question
        if(currentQuestionId != null) {
            SurveyQuestionInstance nextQuestionInstance = getQuestionInstance(currentQuestionId);
            nextQuestionInstance.onMovedForwardToQuestion();
        }

        persist();
    }

    /**
     * Steps back by the stored link, not by walking the tree. A null link sets the current id to
     * null, the same state as the end. previousQuestionExists lets callers avoid that.
     */
    public void moveToPreviousQuestion() {

        environment.logDebug("moveToPreviousQuestion - from " + currentQuestionId);

        if(currentQuestionId != null) {

            String previousQuestionId = getPreviousQuestionId();
            currentQuestionId = previousQuestionId;
        }

        environment.logDebug("moveToPreviousQuestion - to " + currentQuestionId);

        persist();
    }

    public boolean previousQuestionExists() {
        if(currentQuestionId != null) {
            String previousQuestionId = getPreviousQuestionId();
            if(previousQuestionId != null)
                return true;
        }

        return  false;
    }

    /**
     * Lookups create and store an empty instance when none exists. Merely reading a question
     * therefore adds an entry, which buildJson then saves.
     */
    public SurveyQuestionInstance getQuestionInstance(String questionId) {

        SurveyQuestionInstance questionInstance = questionInstances.get(questionId);

        if(questionInstance == null) {

            questionInstance = new SurveyQuestionInstance(questionId);

            questionInstances.put(questionId, questionInstance);
        }

        return questionInstance;
    }

    public void deleteQuestionInstance(String questionId) {
        questionInstances.remove(questionId);
    }

    public String getLoopText(String loopId) {
        return loopTexts.get(loopId);
    }

    public int getIndexOfLastQuestion() {
        return surveyDefinition.getIndexOfLastQuestion();
    }

    public int getIndexOfCurrentQuestion() {
        SurveyQuestionDefinition currentQuestion = getCurrentQuestion();
        // Returns -1 when no question is current, for example before the start or after the end.
        return currentQuestion == null ? -1 : currentQuestion.getQuestionIndex();
    }

    // Tracks whether the current question has been passed during the search for the next one
    private static class FoundFlag {
        public boolean found;
    }
    
    /**
     * Requires a non-null current id, and both callers check for that. Like every
     * getQuestionInstance call, it may create an empty entry.
     */
    private String getPreviousQuestionId() {

        SurveyQuestionInstance questionInstance = getQuestionInstance(currentQuestionId);

        String previousQuestionId = questionInstance.getPreviousQuestionId();

        environment.logDebug("getPreviousQuestion: question before " + currentQuestionId + " is " + previousQuestionId);

        return previousQuestionId;
    }

    /**
     * Besides returning the next question, this prunes answers. Example: for nodes Q1, Cond(Q2),
     * Q3 with Q1 current, visiting Q1 sets the flag. If the condition holds, Q2 is returned. If
     * not, Q2's answers are deleted and Q3 is returned.
     */
    private SurveyQuestionDefinition findNextQuestion(FoundFlag foundCurrentQuestion, SurveyNode[] nodes) {

        for(int i=0; i< nodes.length; i++) {

            SurveyNode node = nodes[i];

            // Condition => process nodes
            if(node.getNodeType() == SurveyNode.NodeType.CONDITION) {
                SurveyCondition condition = (SurveyCondition) node;

                // if we meet the condition, continue processing from this point
                boolean conditionMet = evaluateCondition(condition);
                if(conditionMet) {
                    // Found a condition - process nodes
                    SurveyNode[] conditionNodes = condition.getNodes();

                    SurveyQuestionDefinition questionDefinition = findNextQuestion(foundCurrentQuestion, conditionNodes);
                    if(questionDefinition != null)
                        return questionDefinition;
                } else {
                    // remove the conditional answers if the condition is not met
                    deleteConditionalAnswers(condition);
                }
            }
            
            // Question node => get next question
            else if(node.getNodeType() == SurveyNode.NodeType.QUESTION) {

                SurveyQuestionDefinition questionDefinition = (SurveyQuestionDefinition) node;

                environment.logDebug("getNextQuestionRecursive - at question " + questionDefinition.getQuestionId() + " found previous = " + foundCurrentQuestion.found);

                // Question may be inside a condition node =>
                // conditions may already be met before this question is met
                // So we must continue processing
                if(foundCurrentQuestion.found) {
                    // The flag is checked before the id comparison, so the question after the
                    // current one is returned and never the current question itself.
                    return questionDefinition;
                }

                // No current question => this is the first one
                if(currentQuestionId == null) {
                    return questionDefinition;
                }

                // If we are on the current question - the following question is the next one
                if(currentQuestionId != null && questionDefinition.getQuestionId().equals(currentQuestionId)) {
                    foundCurrentQuestion.found = true;
                }
            }
            
            // Loop node => process nodes
            else if(node.getNodeType() == SurveyNode.NodeType.LOOP) {

                SurveyLoopDefinition loop = (SurveyLoopDefinition) node;

                String loopId = loop.getLoopId();

                environment.logDebug("getNextQuestionRecursive - at loop node " + loopId);

                // Found loop => process nodes
                SurveyLoopInstance loopInstance = new SurveyLoopInstance(loop, this);

                // Delete loop answers for source answers that are no longer selected
                deleteLoopAnswers(loop, loopInstance, false);

                SurveyNode[] loopNodes = loopInstance.getNodes();

                SurveyQuestionDefinition questionDefinition = findNextQuestion(foundCurrentQuestion, loopNodes);
                if(questionDefinition != null) {
                    environment.logDebug("getNextQuestionRecursive - loop node; found question " + questionDefinition.getQuestionId());
                    String loopText = loopInstance.popIterationTextFromQuestion(questionDefinition);
                    // The stored text is what getLoopText returns for this loop id until the next
                    // refresh.
                    this.loopTexts.put(loopId, loopText);

                    environment.logDebug("getNextQuestionRecursive - loopId = " + loopId + " text " + loopText);

                    return questionDefinition;
                } else {
                    environment.logDebug("getNextQuestionRecursive - loop node; did not find question");
                }
            }
        }

        return null;
    }

    /**
     * Nested conditions are cleared whether or not they would hold on their own, since their
     * parent is false. Loops inside are cleared completely, using delete=true.
     */
    private void deleteConditionalAnswers(SurveyCondition condition)
    {
        // process nodes
        SurveyNode[] conditionNodes = condition.getNodes();

        for(SurveyNode node : conditionNodes) {

            // Condition => process nodes
            if(node.getNodeType() == SurveyNode.NodeType.CONDITION) {
                SurveyCondition subCondition = (SurveyCondition) node;

                deleteConditionalAnswers(subCondition);
            }

            // Question node => delete answer if present
            else if(node.getNodeType() == SurveyNode.NodeType.QUESTION) {

                SurveyQuestionDefinition questionDefinition = (SurveyQuestionDefinition) node;

                environment.logDebug("deleteConditionalAnswersResursive - deleting answers for question " + questionDefinition.getQuestionId());

                deleteQuestionInstance(questionDefinition.getQuestionId());
            }

            // Loop node => delete answer if present
            else if(node.getNodeType() == SurveyNode.NodeType.LOOP) {

                SurveyLoopDefinition loop = (SurveyLoopDefinition) node;

                // Found loop => delete all answers asociated with this loop
                SurveyLoopInstance loopInstance = new SurveyLoopInstance(loop, this);

                // Delete iteration answers associated with this loop
                deleteLoopAnswers(loop, loopInstance, true);
            }
        }
    }

    /**
     * Builds the list of all answer ids on the source question. When delete is false, the ids
     * selected in the source question's instance are removed from the list, and iteration answers
     * for the ids left over are deleted. Example: source options A, B, C with B selected deletes
     * the A and C iterations. With delete=true, all three are deleted.
     */
    private void deleteLoopAnswers(SurveyLoopDefinition loopNode, SurveyLoopInstance loopInstance, boolean delete)
    {
        String sourceQuestionId = loopNode.getSourceQuestionId();

        List<String> answerIds = new ArrayList<String>();

        SurveyQuestionDefinition sourceQuestionDefinition = getQuestion(sourceQuestionId);
        
        // add all of the source answers
        SurveyAnswerDefinition[] sourceQuestionAnswers = sourceQuestionDefinition.getAnswers();
        for(int i=0; i< sourceQuestionAnswers.length; i++) {
            SurveyAnswerDefinition answerDefinition = sourceQuestionAnswers[i];
            answerIds.add(answerDefinition.getAnswerId());
        }

        // Keep the answers that are selected in the source question
        if(!delete) {
            // If the source question has no instance yet, an empty one is created, so no option
            // counts as selected and every iteration answer is deleted.
            SurveyQuestionInstance surveyQuestionInstance = getQuestionInstance(sourceQuestionId);
            List<SurveyAnswerInstance> answerInstances = surveyQuestionInstance.getAnswers();

            for (int i = 0; i < answerInstances.size(); i++) {

                SurveyAnswerInstance answerInstance = answerInstances.get(i);
                // List.remove(Object) removes the first equal id, and ids that are not in the list
                // are ignored.
                answerIds.remove(answerInstance.getAnswerId());
            }
        }

        // Delete the loop answers for the remaining source answers
        loopInstance.deleteAnswerInstances(answerIds);
    }

    private boolean evaluateCondition(SurveyCondition condition) {

        ConditionParser parser;

        // touchpoints surveys use their own condition parser
        SurveySettings settings = environment.getSurveySettings();

        // The parser is chosen by the global touchpoints setting, not by this survey's type.
        if(settings.getBoolean("touchpointsEnabled"))
            parser = new TouchpointsConditionParser(this, condition.getExpression());
        else
            parser = new ConditionParser(this, condition.getExpression());

        return parser.conditionIsTrue();
    }

    //------------------------------------------------------------------------
    // Persistence
    //------------------------------------------------------------------------

    private void persist() {

        // we only save active surveys
        if(!complete && !expired) {

            // A new file store is built for every save. Because of the check above, no save
            // happens here once a survey is finished.
            SurveyInstanceFileStore fileStore = new SurveyInstanceFileStore();
            fileStore.saveSurveyInstance(this);
        }
    }

    //------------------------------------------------------------------------
    // Survey options
    //------------------------------------------------------------------------

    public SurveyDefinition getSurveyDefinition() {
        return surveyDefinition;
    }

    /**
     * A wake time is built only when the definition names a wake-time question that has exactly
     * one answer. Otherwise the result is null.
     */
    public Calendar getEnteredWakeTime() {

        Calendar wakeTime = null;

        String wakeTimeQuestionId = surveyDefinition.getWakeTimeQuestionId();
        if(wakeTimeQuestionId != null) {

            SurveyQuestionInstance wakeQuestionInstance = getQuestionInstance(wakeTimeQuestionId);

            List<SurveyAnswerInstance> answers = wakeQuestionInstance.getAnswers();
            if(answers.size() == 1) {

                SurveyAnswerInstance wakeAnswerInstance = answers.get(0);

                Calendar wakeTimeOnly = wakeAnswerInstance.getTimeValue(SurveyTypes.PresentationType.TIME);

                Calendar startDate;

                if(surveyStartDate != null)
                    startDate = surveyStartDate;
                else
                    startDate = Calendar.getInstance();

                // Create the date based on entered wake time and start date
                wakeTime = (Calendar)startDate.clone();
                wakeTime.set(Calendar.HOUR_OF_DAY, wakeTimeOnly.get(Calendar.HOUR_OF_DAY));
                wakeTime.set(Calendar.MINUTE, wakeTimeOnly.get(Calendar.MINUTE));
                wakeTime.set(Calendar.SECOND, 0);
                wakeTime.set(Calendar.MILLISECOND, 0);

                // Wake time must be after start date
                // If it isn't then add on 1 day
                if(!startDate.before(wakeTime))
                    wakeTime.add(Calendar.DAY_OF_YEAR, 1);
            }
        }

        return wakeTime;
    }
}
