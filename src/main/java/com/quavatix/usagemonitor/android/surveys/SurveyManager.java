package com.quavatix.usagemonitor.android.surveys;

import android.text.TextUtils;

import com.cynobex.usagemonitor.android.DeviceEnvironment;
import com.cynobex.usagemonitor.android.DgpEncoder;
import com.cynobex.usagemonitor.android.DgpFileStore;
import com.cynobex.usagemonitor.android.EventHub;
import com.cynobex.usagemonitor.android.network.DefinitionRequest;
import com.cynobex.usagemonitor.android.network.DefinitionResponse;
import com.cynobex.usagemonitor.android.network.ImageRequest;
import com.cynobex.usagemonitor.android.network.ImageResponse;
import com.cynobex.usagemonitor.android.network.RegistrationRequest;
import com.cynobex.usagemonitor.android.network.RegistrationResponse;
import com.cynobex.usagemonitor.android.settings.AppSettings;
import com.cynobex.usagemonitor.android.settings.SettingsChange;
import com.cynobex.usagemonitor.android.settings.SettingsEditor;
import com.cynobex.usagemonitor.android.settings.SurveySettings;
import com.cynobex.usagemonitor.android.settings.SurveySettingsChangedEvent;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.quavatix.usagemonitor.android.BroadcastSender;
import com.quavatix.usagemonitor.android.UMApplication;
import com.quavatix.usagemonitor.android.surveys.SurveyDefinition.SurveyType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages all other Survey components and provides an interface to the rest of the application.
 * 
 * The SurveyManager is a singleton, so the other Survey classes can just retrieve it as required rather than needing to be passed a
 * reference to it.
 * 
 * The jobs that SurveyManager is responsible for are:
 * 
 * - Registering for surveys and downloading the survey settings
 * 
 * - Downloading SurveyDefinitions and their images and creating SurveyDefinition objects
 * 
 * - Loading SurveyDefinition and SurveyInstance data from the file system
 * 
 * - Saving the answers of completed or expired surveys as data files
 */
public class SurveyManager
{
	/** The singleton instance of this class */
	private static SurveyManager instance;

	/** The main lock object, guarding the survey instances and definitions */
	static private final Object lock = new Object();

	/** The set of SurveyInstances created for Surveys that are currently available */
	private final HashMap<String, SurveyInstance> instances;

	/** The set of SurveyDefinitions for all Surveys, available or not */
	private final HashMap<String, SurveyDefinition> definitions;

	/** A flag that indicates if sync (settings download) is already in progress */
	private boolean syncInProgress = false;

	/** Indicates if a syncWithServer call was ignored because synchronisation was already in progress */
	private boolean syncRetryPending = false;

	/** Indicates if a point-to-point survey download is currently in progress */
	private boolean downloadInProgress = false;

	/** Indicates if the last check for new surveys failed due to some kind of error */
	private boolean downloadFailed = false;

	/** Indicates if passive registration is in progress */
	private volatile boolean registrationInProgress = false;

	/** The settings specific to surveys */
	private final SurveySettings settings;

	/** The passive settings - needed so that it can check if surveys are enabled */
	private final AppSettings passiveSettings;

	/** A list of the app's class observers that are interested in this class's events. */
	private List<SurveyManagerObserver> observers;

	/** The passive setting keys whose changes trigger a sync with the server */
	private final ImmutableSet<String> passiveSettingKeys = ImmutableSet.of("userEmailAddress", "provId", "surveysEnabled");

	/** The device environment */
	private final DeviceEnvironment environment;

	/** Sends broadcasts to indicate various stages of registration */
	private final BroadcastSender registrationTracker;

	/** Private constructor, needed to prevent instantiation */
	private SurveyManager()
	{
		// Plain HashMaps with no synchronisation of their own. Code that reads or writes them from
		// the sync thread or from callers takes lock first.
		instances = new HashMap<String, SurveyInstance>();
		definitions = new HashMap<String, SurveyDefinition>();
		// This list has no synchronisation of its own, and observers are called in insertion
		// order.
		observers = new ArrayList<SurveyManagerObserver>(1);

		// Get a reference to the environment
		environment = UMApplication.getEnvironment();

		// Get references to the current instances of all required classes
		settings = environment.getSurveySettings();
		passiveSettings = environment.getPassiveSettings();
		registrationTracker = BroadcastSender.getInstance(environment.getAppContext());
	}

	/** Returns the singleton instance of SurveyManager */
	public static SurveyManager getInstance()
	{
		// The lock is shared with all survey state, so this call waits behind any map access in
		// progress. The constructor reads the environment at once, so the first call must come
		// after UMApplication.getEnvironment() returns a usable environment.
		synchronized (lock)
		{
			if (instance == null)
				instance = new SurveyManager();
			return instance;
		}
	}

	/** Adds an observer of the SurveyManager's notifications. */
	public void addObserver(SurveyManagerObserver o)
	{
		observers.add(o);
	}

	/**
	 * Initialises the SurveyManager - this is NOT done in the constructor because some objects may need to be passed a reference to the
	 * SurveyManager, so it needs to be fully constructed before they can be created.
	 */
	public void initialise()
	{
		// Definitions are loaded before the first sync, so checkSurveyDefinitions skips ids
		// already on disk instead of downloading them again.
		UMApplication.getEnvironment().logDebug("SurveyManager initialise");

		// Load survey data from the file system - if any files exist
		loadFromDisk();

		// Subscribe to the EventBus
		EventHub.getInstance().register(this);

		// Get the latest survey settings from the server
		syncWithServer();

		// Start the survey expiry alarm
		SurveyAlarmManager.setExpiryAlarm();
	}

	/** Called once passive registration has completed. */
	public void onPassiveRegistrationComplete()
	{
		// While this flag is set, the next syncInBackground wipes all survey data first, and the
		// definition and image loops stop early. If a sync is already running, it breaks out and
		// the queued retry performs the reset.
		registrationInProgress = true;

		// Kick off survey registration
		syncWithServer();
	}

	/**
	 * Receives SettingsChangedEvent and sync with server if a relevant setting has been changed.
	 * */
	@Subscribe
	public void onPassiveSettingsModified(SettingsChange event)
	{
		// Only changes to keys in passiveSettingKeys start a sync. Other keys are ignored.
		UMApplication.getEnvironment().logDebug("SurveyManager onPassiveSettingsModified");

		// We're only interested in specific settings changing
		if (Sets.intersection(passiveSettingKeys, event.keysAffected).size() > 0)
			syncWithServer();
	}

	/** Receives event posted by editing survey settings and sync with server if necessary */
	@Subscribe
	public void onSurveySettingsModified(SurveySettingsChangedEvent event)
	{
		UMApplication.getEnvironment().logDebug("SurveyManager onSurveySettingsModified");

		for (String key : event.keysAffected)
		{
			// The first "survey." key is enough: one sync covers every key, so the loop returns
			// rather than starting one sync per key.
			if (key.startsWith("survey."))
			{
				// A new survey could become available because of this setting change, so sync with server
				syncWithServer();
				return;
			}
		}
	}

	/**
	 * Loads all SurveyDefinitions and SurveyInstances that have been saved to the file system and creates the corresponding Java objects.
	 */
	private void loadFromDisk()
	{
		// Load SurveyDefinition objects from the file system
		SurveyDefinitionFileStore surveyDefinitionStore = new SurveyDefinitionFileStore();
		List<SurveyDefinition> surveyDefinitionList = surveyDefinitionStore.loadSurveyDefinitions();
		for (SurveyDefinition surveyDefinition : surveyDefinitionList)
		{
			environment.logDebug("Loaded survey definition from disk: " + surveyDefinition.getId());
			// Entries are keyed by id, so if two files share an id, the one loaded last wins.
			definitions.put(surveyDefinition.getId(), surveyDefinition);
		}

		// Load SurveyInstance objects from the file system
		SurveyInstanceFileStore surveyInstanceStore = new SurveyInstanceFileStore();
		List<SurveyInstance> surveyInstanceList = surveyInstanceStore.loadSurveyInstances();
		for (SurveyInstance surveyInstance : surveyInstanceList)
		{
			environment.logDebug("Loaded survey instance from disk: " + surveyInstance.getId());
			instances.put(surveyInstance.getId(), surveyInstance);
		}
	}

	/**
	 * Expires old surveys, then gives all Observers a chance to update
	 */
	public void refresh()
	{
		// Expiry runs first, so observers refresh against the updated state.
		expireOldSurveys();

		for (SurveyManagerObserver o : observers)
		{
			// The lock is held for each callback. Java monitors are reentrant, so onRefresh may
			// call back into this class on the same thread.
			synchronized (lock)
			{
				o.onRefresh();
			}
		}
	}

	/**
	 * Gets expired surveys and marks each of them as expired
	 */
	private void expireOldSurveys()
	{
		Calendar timenow = Calendar.getInstance(Locale.US);

		// Expire ALL types of surveys
		List<SurveyType> allSurveyTypes = new ArrayList<SurveyType>(Arrays.asList(SurveyType.values()));

		// setExpired is called on a copied list, outside the lock, so it may change the instances
		// map without disturbing this iteration.
		List<SurveyInstance> expiredSurveys = getListOfExpiredSurveys(allSurveyTypes, timenow);
		for (SurveyInstance si : expiredSurveys)
		{
			UMApplication.getEnvironment().logDebug("removeExpiredSurveys - expired survey " + si.getTitle());
			si.setExpired();
		}
	}

	/**
	 * Gets all SurveyInstances that are expired
	 * 
	 * @param surveyTypes
	 *            the list of types of surveys to include in the search
	 * @param now
	 *            the time at the point of the method call
	 * @return a List containing any SurveyInstances that are expired
	 */
	public List<SurveyInstance> getListOfExpiredSurveys(List<SurveyType> surveyTypes, Calendar now)
	{
		List<SurveyInstance> expiredSurveys = new ArrayList<SurveyInstance>();

		synchronized (lock)
		{
			for (SurveyInstance survey : instances.values())
			{
				// Filter out unwanted types of surveys
				if (!surveyTypes.contains(survey.getType()))
					continue;

				// Check to see if the survey has expired
				Calendar cal = survey.getExpiryDate();
				// A null expiry date never expires. after() is strict, so a survey whose expiry
				// equals now is not yet expired.
				if (cal != null && now.after(cal))
					expiredSurveys.add(survey);
			}

			return expiredSurveys;
		}
	}

	/**
	 * Creates a new SurveyInstance object, based on the SurveyDefinition with id surveyDefinitionId
	 * 
	 * @param surveyInstanceId
	 *            the id of the new survey instance
	 * @param surveyDefinitionId
	 *            the id of the survey definition for this instance
	 * @param createdDate
	 *            the time at which the instance was created
	 * @param isPracticeSurvey
	 *            indicates if this is a practice survey
	 * @return a new SurveyInstance object, or null if the definition id was invalid
	 */
	public SurveyInstance makeSurveyInstance(String surveyInstanceId, String surveyDefinitionId, Calendar createdDate,
			boolean isPracticeSurvey)
	{
		// Returns null for an empty id or an unknown definition. The error is only logged. The new
		// instance is not added to the map; the caller must call addSurveyInstance.
		SurveyInstance instance = null;

		synchronized (lock)
		{
			if (TextUtils.isEmpty(surveyDefinitionId))
				environment.logError("SurveyManager.makeSurveyInstance invalid surveyDefinitionId (null or empty)");
			else
			{
				SurveyDefinition definition = getSurveyDefinition(surveyDefinitionId);
				if (definition == null)
					environment.logError("SurveyManager.makeSurveyInstance failed to find surveyDefinitionId " + surveyDefinitionId);
				else
					instance = SurveyInstance.createNewInstance(surveyInstanceId, definition, createdDate, isPracticeSurvey);
			}

			return instance;
		}
	}

	/**
	 * Adds a SurveyInstance object to the list of available surveys, and also to the file system
	 * 
	 * @param instance
	 *            the SurveyInstance to be added
	 */
	public void addSurveyInstance(SurveyInstance instance)
	{
		synchronized (lock)
		{
			// Save the instance to memory
			instances.put(instance.getId(), instance);
			environment.logDebug("SurveyManager.addSurveyInstance instanceId : " + instance.getId());

			// Save the instance to the file system for safe keeping
			// but only if this is NOT a practice survey
			if (!instance.isPracticeSurvey())
			{
				SurveyInstanceFileStore store = new SurveyInstanceFileStore();
				store.saveSurveyInstance(instance);
			}
		}
	}

	/**
	 * @param instanceId
	 *            the ID of the SurveyInstance
	 * 
	 * @return the SurveyInstance with instanceId, or null if there isn't one
	 */
	public SurveyInstance getSurveyInstance(String instanceId)
	{
		synchronized (lock)
		{
			return instances.get(instanceId);
		}
	}

	/**
	 * Gets the SurveyDefinition with id definitionId
	 * 
	 * @param definitionId
	 *            the id of the SurveyDefinition
	 * @return the corresponding SurveyDefinition, or null if no such SurveyDefinition exists
	 */
	public SurveyDefinition getSurveyDefinition(String definitionId)
	{
		synchronized (lock)
		{
			return definitions.get(definitionId);
		}
	}

	/**
	 * Checks to see if the SurveyManager holds a definition for the specified type of survey
	 * 
	 * @param surveyType
	 *            the type of survey
	 * @return true if there is a survey definition for the specified survey type, otherwise false
	 */
	public boolean hasSurveyDefinition(SurveyType surveyType)
	{
		synchronized (lock)
		{
			// Iterate through existing survey definitions,
			// looking for one of the given type
			Collection<SurveyDefinition> defs = definitions.values();
			for (SurveyDefinition def : defs)
			{
				if (def.getType() == surveyType)
					return true;
			}

			return false;
		}
	}

	/** Checks to see if there are any pending surveys of any type */
	public boolean isPendingSurvey()
	{
		List<SurveyType> surveyTypes = new ArrayList<SurveyType>(Arrays.asList(SurveyType.values()));
		return isPendingSurvey(surveyTypes);
	}

	/** Checks to see if there are any pending surveys of the given SurveyType */
	public boolean isPendingSurvey(SurveyType surveyType)
	{
		return isPendingSurvey(toTypeList(surveyType));
	}

	/** Returns true if there is at least one pending survey in the list of surveyTypes */
	public boolean isPendingSurvey(List<SurveyType> surveyTypes)
	{
		synchronized (lock)
		{
			for (SurveyInstance survey : instances.values())
			{
				// Practice surveys never count as pending. An empty type list always gives false.
				if (surveyTypes.contains(survey.getType()) && !survey.isPracticeSurvey())
					return true;
			}
		}

		return false;
	}

	/** Counts the number of pending surveys of the given SurveyType */
	public int countPendingSurveys(SurveyType surveyType)
	{
		return countPendingSurveys(toTypeList(surveyType));
	}

	/**
	 * Counts and returns the number of pending surveys
	 * 
	 * @param surveyTypes
	 *            the list of types of surveys to count
	 */
	public int countPendingSurveys(List<SurveyType> surveyTypes)
	{
		synchronized (lock)
		{
			int count = 0;
			for (SurveyInstance survey : instances.values())
			{
				if (surveyTypes.contains(survey.getType()) && !survey.isPracticeSurvey())
					++count;
			}

			return count;
		}
	}

	/** Counts the number of unread pending surveys of the given SurveyType */
	public int countUnreadPendingSurveys(SurveyType surveyType)
	{
		return countUnreadPendingSurveys(toTypeList(surveyType));
	}

	/**
	 * Counts and returns the number of unread pending surveys
	 * 
	 * @param surveyTypes
	 *            the list of types of surveys to count
	 */
	public int countUnreadPendingSurveys(List<SurveyType> surveyTypes)
	{
		synchronized (lock)
		{
			int count = 0;
			for (SurveyInstance survey : instances.values())
			{
				if (surveyTypes.contains(survey.getType()) && !survey.hasBeenRead() && !survey.isPracticeSurvey())
					++count;
			}

			return count;
		}
	}

	/** Gets a list of all pending surveys of a particular SurveyType */
	public List<SurveyInstance> getPendingSurveys(SurveyType surveyType)
	{
		return getPendingSurveys(toTypeList(surveyType));
	}

	/**
	 * Gets a list of pending surveys
	 * 
	 * @param surveyTypes
	 *            the list of types of surveys to include in the list
	 * @return a list of all pending surveys of one of the specified surveyTypes, sorted by created date (with the oldest at the front of the
	 *         list)
	 */
	public List<SurveyInstance> getPendingSurveys(List<SurveyType> surveyTypes)
	{
		synchronized (lock)
		{
			List<SurveyInstance> list = new ArrayList<SurveyInstance>(instances.size());

			for (SurveyInstance survey : instances.values())
			{
				if (surveyTypes.contains(survey.getType()) && !survey.isPracticeSurvey())
					list.add(survey);
			}

			// The sort puts the oldest first. Instances with equal created times keep the map's
			// iteration order, which has no defined order.
			Collections.sort(list, new SurveyInstanceCreatedComparator());

			return list;
		}
	}

	/** Private utility class that orders survey instances by their created date */
	private static class SurveyInstanceCreatedComparator implements Comparator
	{
		@Override
		public int compare(Object first, Object second)
		{
			// This is a raw Comparator, so it is only valid for lists holding SurveyInstance
			// objects.
			return compareByCreatedDate((SurveyInstance) first, (SurveyInstance) second);
		}

		public int compareByCreatedDate(SurveyInstance s1, SurveyInstance s2)
		{
			Long t1 = s1.getCreatedDate().getTimeInMillis();
			Long t2 = s2.getCreatedDate().getTimeInMillis();
			// compareTo avoids casting the difference to int. For example, two times 30 days apart
			// differ by 2,592,000,000 ms. That exceeds Integer.MAX_VALUE (2,147,483,647), so the
			// cast would flip the sign.
			return t1.compareTo(t2);
		}
	}

	/** @return true if the survey answer search should be disabled */
	public final boolean disableSurveyAnswerSearch()
	{
		return settings.getBoolean("surveyDisableSearch");
	}

	/** Returns true if a scroll indicator should be shown on survey answer lists */
	public final boolean showSurveyAnswerScrollIndicator()
	{
		return settings.getBoolean("surveyScrollIndicator");
	}

	/** Called to notify that a survey has been completed */
	public void onSurveyCompleted(SurveyInstance survey)
	{
		// Practice surveys are deleted without saving a response or notifying observers.
		if (!survey.isPracticeSurvey())
		{
			// Save the raw data to the file system; if that fails, the instance keeps the answers
			if (!saveSurveyResponse(survey))
				return;

			// Call the observers
			for (SurveyManagerObserver o : observers)
				o.onSurveyCompleted(survey);
		}

		// Delete the survey - it's no longer needed
		deleteSurveyInstance(survey);
	}

	/** Called to notify that a survey has expired */
	public void onSurveyExpired(SurveyInstance survey)
	{
		if (!survey.isPracticeSurvey())
		{
			// Save the raw data to the file system; if that fails, the instance keeps the answers
			if (!saveSurveyResponse(survey))
				return;

			// Call the observers
			for (SurveyManagerObserver o : observers)
				o.onSurveyExpired(survey);
		}

		// Delete the survey - it's no longer needed
		deleteSurveyInstance(survey);
	}

	/** Deletes all information relating to the specified SurveyInstance, i.e. it's removed from memory and the file store */
	public void deleteSurveyInstance(SurveyInstance instance)
	{
		synchronized (lock)
		{
			// Remove the instance from memory
			instances.remove(instance.getId());

			// Remove the file that corresponded to the instance (if any) from the file store
			// ... but only if it's NOT a practice survey.
			if (!instance.isPracticeSurvey())
			{
				SurveyInstanceFileStore store = new SurveyInstanceFileStore();
				store.deleteSurveyInstance(instance);
			}
		}
	}

	/** Generates a .dgp file containing the answers to a survey and saves it to the file system */
	private boolean saveSurveyResponse(SurveyInstance survey)
	{
		// The same timestamp serves as the file name and is passed into the JSON. On JSONException
		// nothing is written, the error is logged and false is returned, so the callers keep the
		// instance.
		try
		{
			// Create a filename for the response file
			String filename = DgpFileStore.currentTimestamp();

			// Get a JSON representation of the survey answers
			JSONObject json = survey.serialiseToJson(true, filename);

			// Encode the JSON file
			DgpEncoder encoder = new DgpEncoder(json.toString());

			// Write the file using the survey filestore
			environment.getSurveyFileStore().save(encoder.encode(), filename);
			return true;
		}
		catch (JSONException exception)
		{
			environment.logError("SurveyManager generateDgpFile exception" + exception.getMessage());
			return false;
		}
	}

	/** Converts a SurveyType into a single-element list */
	private List<SurveyType> toTypeList(SurveyType surveyType)
	{
		// Returns a new mutable list each time.
		return new ArrayList<SurveyType>(Arrays.asList(surveyType));
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Everything above here relates to the "core" functions of survey management, below is all the
	// functionality that relates to retrieval of survey settings and definitions.
	//
	// //////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Starts synchronisation with the server in a separate thread. If this method call is ignored because sync is already in progress then when
	 * that sync finishes it will immediately start another one.
	 * 
	 * If the app isn't linked to a user account then this method call is ignored.
	 */
	public void syncWithServer()
	{
		synchronized (lock)
		{
			// Without a user account, the call is dropped and no retry is recorded.
			if (!environment.getPassiveSettings().hasUserAccount())
				return;

			// If sync is already in progress then just make a note of any requested retries
			if (syncInProgress)
			{
				environment.logDebug("SurveyManager - syncWithServer busy, will retry...");
				// Any number of calls made while busy collapse into a single retry.
				syncRetryPending = true;
				return;
			}
			else
			{
				environment.logDebug("SurveyManager - syncWithServer started...");
				syncRetryPending = false;
			}

			// Start sync in a separate thread
			syncInProgress = true;
			new Thread(new Runnable()
			{
				public void run()
				{
					// This runs without the lock because it blocks on the network. It takes the
					// lock only around map access.
					syncInBackground();

					synchronized (lock)
					{
						// Flag sync as complete
						syncInProgress = false;
						// syncInProgress must be cleared before the retry call. Otherwise that
						// call would just set syncRetryPending again, and no sync would start.
						if (syncRetryPending)
							syncWithServer();
					}
				}
			}).start();
		}
	}

	/** @return true if a point-to-point survey download is currently in progress */
	public boolean surveyDownloadInProgress()
	{
		// These flags are written by the sync thread and read here without the lock.
		return downloadInProgress;
	}

	/** @return true if the last check for new surveys failed */
	public boolean surveyDownloadFailed()
	{
		return downloadFailed;
	}

	/**
	 * Downloads any settings and surveys from the server.
	 * 
	 * NOTE: This function blocks so it shouldn't be called from the main thread.
	 */
	private void syncInBackground()
	{
		environment.logDebug("SurveyManager - syncWithServerInBackground");

		// The reset runs before any download, so a new registration starts from empty settings,
		// maps and file stores.
		if (registrationInProgress)
			resetSurveyData();

		// Start by resetting the flags that indicate if a point-to-point download is in progress
		// or if the last attempt to check for registration or new surveys failed
		downloadInProgress = false;
		// Both flags are reset at the start of every run, so they reflect only this sync.
		downloadFailed = false;

		// Check to see if surveys are enabled
		if (passiveSettings.getBoolean("surveysEnabled"))
		{
			// If we don't have an ID then we need to register with the server and download the survey settings file
			if (TextUtils.isEmpty(settings.getString("surveyClientId")))
			{
				// Create a registration request with the correct settings
				RegistrationRequest request = createRegistrationRequest();
				// With neither an email address nor a provisioning id there is no request, and
				// this counts as a failed download.
				if (request == null)
					downloadFailed = true;
				else
					performSurveyRegistration(request); // Run the registration request
				// This is reached whether registration succeeded or not. The result is passed only
				// for logging.
				endRegistration(!downloadFailed);
			}

			// Check for new surveys (even if there are already existing surveys - maybe the new ones haven't been saved to disk yet)
			// NB: this won't happen if the survey download failed earlier
			if (!downloadFailed)
				checkSurveyDefinitions();

			// Download any images that aren't stored yet
			// NB: this won't happen if the survey or definitions download failed earlier
			if (!downloadFailed)
				downloadSurveyImages();
		}
		else
		{
			// Surveys are disabled so end passive registration and don't download any more settings
			endRegistration(true);
		}

		environment.logDebug("SurveyManager - syncWithServerInBackground: mSurveyDownloadFailed = " + downloadFailed);

		// The sync is complete so update the class's state properly
		downloadInProgress = false;

		// Broadcast that none of the background work is in progress
		registrationTracker.sendUpdateState();
	}

	/**
	 * Flags the end of registration - or simulates it in the case where surveys are disabled
	 * 
	 * @param succeeded
	 *            the result of registration, which is logged
	 */
	private void endRegistration(boolean succeeded)
	{
		if (registrationInProgress)
		{
			environment.logDebug("SurveyManager - endRegistrationSequence, result = " + succeeded);

			// Mark the end of passive registration
			registrationInProgress = false;
			registrationTracker.sendRegistrationSucceeded();
		}
	}

	/** Called when a point-to-point download begins */
	private void beginDownload()
	{
		// The broadcast is sent only on the false-to-true change, so several downloads in one sync
		// send a single update.
		if (!downloadInProgress)
		{
			downloadInProgress = true;
			registrationTracker.sendUpdateState();
		}
	}

	/** Creates a RegistrationRequest initialised with the correct settings from the passive settings */
	private RegistrationRequest createRegistrationRequest()
	{
		RegistrationRequest request = null;

		String urlRegistration = passiveSettings.getString("urlRegistration");
		String emailAddress = passiveSettings.getString("userEmailAddress");
		String provId = passiveSettings.getString("provId");
		String deviceIdentifier = null;
		String groupCode = null;

		// The email address takes precedence over the provisioning id. groupCode and
		// deviceIdentifier are always null here.
		if (!TextUtils.isEmpty(emailAddress))
		{
			// If there's a user account set up a request using the email address and an empty password
			request = new RegistrationRequest(urlRegistration, emailAddress, "", groupCode, deviceIdentifier,
					RegistrationRequest.ClientType.SURVEY, environment);
		}
		else if (!TextUtils.isEmpty(provId))
		{
			// If there isn't a user account set up but provisioning is enabled set up the request using a Provisioning ID
			request = new RegistrationRequest(urlRegistration, provId, groupCode, deviceIdentifier,
					RegistrationRequest.ClientType.SURVEY, environment);
		}

		return request;
	}

	/**
	 * Runs the given RegistrationRequest to try and register for surveys, then downloads the survey settings
	 * 
	 * Notes: - This method blocks so it should be called from a background thread.
	 */
	private void performSurveyRegistration(RegistrationRequest request)
	{
		// Indicate that a point-to-point download is starting, then wait for the result
		beginDownload();
		RegistrationResponse response = request.run();

		// Check the request's status before proceeding
		if (response.getStatus() != RegistrationResponse.RegistrationStatus.SUCCESSFUL)
		{
			environment.logWarning("SurveyManager.performSurveyRegistration - survey registration failed: " + response.getStatus());
			downloadFailed = true;
		}

		// downloadFailed was false on entry, so this reflects only the status check above.
		if (!downloadFailed)
		{
			environment.logDebug("SurveyManager.performSurveyRegistration - survey registration successful");

			// Get the client ID and store it
			String id = response.getClientId();
			// A null id leaves surveyClientId unset, so the next sync registers again.
			if (id != null)
			{
				environment.logDebug("SurveyManager.performSurveyRegistration - survey client id = " + id);
				SettingsEditor editor = settings.edit();
				editor.putString("surveyClientId", id);
				editor.commit();
			}

			// Sync the survey settings
			boolean syncResult = settings.syncNow();
			if (syncResult)
			{
				environment.logDebug("SurveyManager.performSurveyRegistration - downloaded new survey settings");
			}
			else
			{
				environment.logWarning("SurveyManager - failed to download survey settings");
				// The client id is dropped when the settings download fails, so the next sync
				// repeats registration instead of keeping an id with no settings.
				SettingsEditor editor = settings.edit();
				editor.remove("surveyClientId");
				editor.commit();
				downloadFailed = true;
			}
		}
	}

	/**
	 * Scans the settings and downloads any definitions that are missing
	 * 
	 * Notes: - This method blocks so it should be called from a background thread.
	 */
	private void checkSurveyDefinitions()
	{
		// For each survey setting
		Iterator<String> it = settings.getKeys().iterator();
		// Each "survey.<id>" key with a true value names a definition id. For example,
		// "survey.abc" maps to "abc". Keys set to false are skipped.
		while (it.hasNext())
		{
			String key = it.next();

			// If it refers to a valid survey issued to this device
			if (key.startsWith("survey.") && settings.getBoolean(key))
			{
				// Get the corresponding survey definition
				String id = key.substring("survey.".length());
				SurveyDefinition surveyDefinition = getSurveyDefinition(id);

				// If we don't have the definition for this survey - download it
				if (surveyDefinition == null)
				{
					environment.logDebug("SurveyManager.checkForNewSurveyDefinitions - downloading definition " + id);
					// A failed download sets downloadFailed, but the loop goes on with the
					// remaining ids. Image downloads are then skipped for this sync.
					downloadSurveyDefinition(id);
				}
				else
					environment.logDebug("SurveyManager.checkForNewSurveyDefinitions - already have definition " + id);
			}

			// If registration has started then break out of the loop.
			// New definitions may then not be downloaded until sync is performed again.
			if (registrationInProgress)
				break;
		}
	}

	/**
	 * Downloads the survey definition file for the Survey with ID definitionId
	 * 
	 * Notes: - The survey URL comes from the application's current SurveySettings object - This method blocks so it should be called from a
	 * background thread.
	 */
	private void downloadSurveyDefinition(String definitionId)
	{
		// Indicate that a point-to-point download is starting, then get the definitions file
		beginDownload();

		String url = settings.getString("urlGetSurveyDefinition");
		DefinitionRequest request = new DefinitionRequest(url, definitionId);
		DefinitionResponse response = request.run();

		// If this request was successful then store the new survey definition
		if (response.isSuccessful())
		{
			String json = response.getBody();
			environment.logDebug("SurveyManager.downloadSurveyDefinition - got valid response for definition " + definitionId);
			storeSurveyDefinition(definitionId, json);
		}
		else
		{
			environment.logWarning("SurveyManager.downloadSurveyDefinition - unsuccessful response for definition " + definitionId);
			downloadFailed = true;
		}
	}

	/**
	 * Stores a new SurveyDefinition in definitions and also saves it to the file system
	 * 
	 * @param definitionId
	 *            the ID of the survey definition being added
	 */
	private void storeSurveyDefinition(String definitionId, String defContent)
	{
		// The JSON is parsed before anything is saved, so invalid content reaches neither the file
		// store nor the map. The id stays unknown, and the next sync downloads it again.
		// downloadFailed is not set.
		SurveyDefinition definition = SurveyDefinition.createFromJson(defContent);
		if (definition == null)
		{
			environment.logError("Invalid JSON for survey : " + definitionId);
		}
		else
		{
			// Save the definition to the file system for safe keeping
			SurveyDefinitionFileStore store = new SurveyDefinitionFileStore();
			// The raw JSON is written to disk outside the lock. loadFromDisk rebuilds the object
			// from it.
			store.saveSurveyDefinition(definitionId, defContent);

			// Save it to memory
			synchronized (lock)
			{
				definitions.put(definitionId, definition);
			}

			// Is this definition one of the ones we should automatically trigger?
			if (definition.getType() == SurveyType.REGISTRATION || definition.getType() == SurveyType.ONE_TIME_SURVEY)
			{
				// The instance id equals the definition id, so each auto-triggered definition has
				// at most one instance in the map. Storing it again replaces that instance.
				String instanceId = definitionId;
				Calendar createdDate = Calendar.getInstance(Locale.US);
				SurveyInstance instance = SurveyInstance.createNewInstance(instanceId, definition, createdDate, false);
				addSurveyInstance(instance);
			}

			// Notify the interested parties
			for (SurveyManagerObserver o : observers)
			{
				// Observers run on the sync thread, outside the lock.
				o.onNewSurveyDefinition(definition);
			}
		}
	}

	/**
	 * Downloads all images required for any of the surveys we have that aren't stored yet.
	 */
	private void downloadSurveyImages()
	{
		// The ids are copied under the lock, so the network downloads below run without holding
		// it. Ids shared by several definitions are fetched once.
		Set<String> images = collectImageIds();
		ImageFileStore imageFileStore = new ImageFileStore();
		for (String imageId : images)
		{
			if (!imageFileStore.imageExists(imageId))
				downloadSurveyImage(imageId);

			// If registration is starting then we need to break out of the loop.
			// New images may then not be downloaded until sync is performed again.
			if (registrationInProgress)
				break;
		}
	}

	/** @return a set of imageIds required by all current SurveyDefinitions */
	private Set<String> collectImageIds()
	{
		Set<String> images = new HashSet<String>();
		synchronized (lock)
		{
			for (String surveyDefinitionId : definitions.keySet())
			{
				SurveyDefinition surveyDefinition = definitions.get(surveyDefinitionId);
				Set<String> imageIds = surveyDefinition.getAllImageIds();
				images.addAll(imageIds);
			}

			return images;
		}
	}

	/*
	 * Downloads and stores the image.
	 * 
	 * Notes: - The image URL comes from the application's current SurveySettings object - This method blocks so it should be called from a
	 * background thread.
	 */
	private void downloadSurveyImage(String imageId)
	{
		beginDownload();

		// Use the images base URL to generate the full URL required to download the image
		String baseURL = settings.getString("urlGetSurveyImage");
		// Nothing is added between the base and the id, so the base must end with its own
		// separator. For example, "…/images/" plus "q1" gives "…/images/q1.png".
		String url = baseURL + imageId + ".png";

		// Get the image (in PNG format)
		ImageRequest request = new ImageRequest(url, imageId);
		ImageResponse response = request.run();

		// Store the image if the request was successful
		if (response.isSuccessful())
		{
			// Store the downloaded image
			byte[] image = response.getImageData();
			environment.logDebug("SurveyManager.downloadSurveyImage - got valid response for image " + imageId);

			ImageFileStore store = new ImageFileStore();
			store.saveImage(imageId, image);
		}
		else
		{
			environment.logWarning("SurveyManager.downloadSurveyImage - unsuccessful response for image " + imageId);
			downloadFailed = true;
		}
	}

	/**
	 * Removes all old settings, survey instances and definitions
	 */
	private void resetSurveyData()
	{
		// Settings, both maps and both file stores are cleared under one lock, so no reader sees a
		// partial reset.
		synchronized (lock)
		{
			// Reset the survey settings
			settings.reload();

			// Remove survey data from memory
			instances.clear();
			definitions.clear();

			// Clear out surveys and definitions from the file system
			SurveyDefinitionFileStore definitionStore = new SurveyDefinitionFileStore();
			SurveyInstanceFileStore instanceStore = new SurveyInstanceFileStore();
			definitionStore.deleteAllSurveyDefinitions();
			instanceStore.deleteAllSurveyInstances();

			environment.logDebug("SurveyManager.performSurveyRegistration - cleared out all old survey settings and instances");
		}

		// Also clear out the survey file store
		environment.getSurveyFileStore().clear();
	}

	/** The interface used for "observers" to be notified of survey events */
	public interface SurveyManagerObserver
	{
		/** called to notify that a survey has been completed */
		public void onSurveyCompleted(SurveyInstance survey);

		/** called to notify that a survey has expired */
		public void onSurveyExpired(SurveyInstance survey);

		/** called when the SurveyManager is refreshed */
		public void onRefresh();

		/** Called to notify that a new surveyDefinition has been downloaded */
		public void onNewSurveyDefinition(SurveyDefinition surveyDefinition);
	}
}
