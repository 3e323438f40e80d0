package com.cynobex.usagemonitor.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cynobex.usagemonitor.android.settings.AppSettings;
import com.cynobex.usagemonitor.android.settings.SettingsChange;
import com.cynobex.usagemonitor.android.settings.SurveySettings;
import com.google.common.eventbus.Subscribe;
import com.quavatix.usagemonitor.android.UMApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The data-gathering engine that LocalService runs. It keeps the current data-gathering period
 * (DGP), closes it into a data file every dgpInterval seconds or on request, and every upload
 * interval syncs the time and settings and uploads the stored data files. While privacy mode is on
 * no DGP is open.
 */
public class MonitorManager
{
    private final Context context;
    private final DeviceEnvironment environment;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Uploads block on the network, so they run one at a time on this worker. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private Timestamp startTime;
    private String startReason;
    private long lastSettingsSync;

    private final Runnable rollOver = new Runnable()
    {
        @Override
        public void run()
        {
            saveDgpAndReset("interval");
            handler.postDelayed(this, environment.getPassiveSettings().getInteger("dgpInterval") * 1000L);
        }
    };

    private final Runnable upload = new Runnable()
    {
        @Override
        public void run()
        {
            uploadFiles();
            handler.postDelayed(this, getApplication().getDgpUploadInterval() * 1000L);
        }
    };

    /**
     * Runs when privacyModeEndTime changes and again at that end time: privacy mode closes the
     * open DGP and its end, by time or by the user, starts gathering again.
     */
    private final Runnable privacyModeCheck = new Runnable()
    {
        @Override
        public void run()
        {
            handler.removeCallbacks(this);
            long remaining = getApplication().getRemainingDurationInPrivacyMode();
            if (remaining > 0)
            {
                handler.removeCallbacks(rollOver);
                handler.postDelayed(this, remaining);
                saveDgpAndReset("privacyModeStarted");
            }
            else if (startTime == null)
            {
                start("privacyModeEnded");
            }
        }
    };

    public MonitorManager(Context context)
    {
        this.context = context;
        this.environment = UMApplication.getEnvironment();
        EventHub.getInstance().register(this);
    }

    /** Settings downloads commit on the worker, so the check runs on the main thread. */
    @Subscribe
    public void onPassiveSettingsModified(SettingsChange event)
    {
        if (event.keysAffected.contains("privacyModeEndTime"))
        {
            handler.post(privacyModeCheck);
        }
    }

    public boolean isStarted()
    {
        return startTime != null;
    }

    /**
     * Opens a new DGP (in privacy mode only once it ends) and (re)starts the periodic roll-over
     * and upload, the first upload at once.
     */
    public void start(String reason)
    {
        reset(reason);
        handler.removeCallbacks(rollOver);
        handler.removeCallbacks(upload);
        handler.postDelayed(rollOver, environment.getPassiveSettings().getInteger("dgpInterval") * 1000L);
        handler.post(upload);
        handler.post(privacyModeCheck);
    }

    public void stop(String reason)
    {
        EventHub.getInstance().unregister(this);
        handler.removeCallbacks(privacyModeCheck);
        handler.removeCallbacks(rollOver);
        handler.removeCallbacks(upload);
        saveDgpAndReset(reason);
        startTime = null;
    }

    /**
     * Closes the current DGP into a data file in the passive store and opens the next one, which
     * starts with the given reason. Nothing is written while the terms are not agreed or while no
     * DGP is open.
     */
    public void saveDgpAndReset(String reason)
    {
        AppSettings passiveSettings = environment.getPassiveSettings();
        if (startTime != null && passiveSettings.getBoolean("eulaVersionAccepted"))
        {
            String fileName = DgpFileStore.currentTimestamp();
            try
            {
                JSONObject dgp = new JSONObject();
                startTime.writeTo(dgp, "startTime");
                TimeCorrectionManager.getInstance().createRealtimeTimestamp(101).writeTo(dgp, "endTime");
                dgp.put("startReason", startReason);
                dgp.put("endReason", reason);
                dgp.put("errors", ErrorLog.getInstance().drainErrors());

                JSONObject root = new JSONObject();
                root.put("global", ReportBuilder.buildReport(passiveSettings.getInteger("revision"),
                        passiveSettings.getString("clientId"), fileName));
                root.put("dgp", dgp);
                environment.getFileStore().save(new DgpEncoder(root.toString()).encode(), fileName);
            }
            catch (JSONException e)
            {
                ErrorLog.getInstance().log("Could not write DGP " + fileName, e);
            }
        }
        reset(reason);
    }

    /**
     * Returns at once; on the worker it syncs the time, then the settings (no more often than
     * getSettingsMinInterval seconds), then uploads the passive and the survey data files.
     */
    public void uploadFiles()
    {
        worker.execute(new Runnable()
        {
            @Override
            public void run()
            {
                AppSettings passiveSettings = environment.getPassiveSettings();
                SurveySettings surveySettings = environment.getSurveySettings();
                TimeCorrectionManager.getInstance().syncTime();
                long now = System.currentTimeMillis();
                if (now - lastSettingsSync >= passiveSettings.getInteger("getSettingsMinInterval") * 1000L)
                {
                    lastSettingsSync = now;
                    passiveSettings.syncNow();
                    surveySettings.syncNow();
                }
                String clientId = passiveSettings.getString("clientId");
                DgpUploader.uploadDgpFiles(environment.getFileStore(), clientId);
                DgpUploader.uploadDgpFiles(environment.getSurveyFileStore(), surveySettings.getString("surveyClientId"));
                // The smart-mirror thumbnails go to S3, under this client's key prefix.
                if (passiveSettings.getBoolean("enableMonitor_smartMirror") && clientId != null)
                {
                    getApplication().uploadToAws(context.getDir("smartMirrorThumbnails", Context.MODE_PRIVATE).getPath(),
                            passiveSettings.getString("smartMirrorMonitorThumbnailS3AccessKey"),
                            passiveSettings.getString("smartMirrorMonitorThumbnailS3SecretKey"),
                            passiveSettings.getString("smartMirrorMonitorThumbnailS3BucketName"),
                            passiveSettings.getString("smartMirrorMonitorThumbnailS3KeyPrefix").replace("[clientkey]", clientId));
                }
            }
        });
    }

    private void reset(String reason)
    {
        startTime = getApplication().getRemainingDurationInPrivacyMode() > 0 ? null
                : TimeCorrectionManager.getInstance().createRealtimeTimestamp(100);
        startReason = reason;
    }

    private UMApplication getApplication()
    {
        return (UMApplication) context.getApplicationContext();
    }
}
