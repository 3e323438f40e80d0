/*
 * Drives registration through UMApplication against the panel server process that
 * ServerJobTestBase starts fresh for each test. Each test then checks the app's local broadcasts
 * and stored settings against the server's client records, which it reads through the admin calls.
 * Results come from other threads, so every check waits by polling while the main looper idles.
 * Passive registration stores clientId in the passive settings. Survey registration stores
 * surveyClientId in the survey settings and then fetches survey definitions and images.
 */
package com.cynobex.usagemonitor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.cynobex.usagemonitor.android.network.RegistrationRequest;
import com.cynobex.usagemonitor.android.network.RegistrationResponse;
import com.cynobex.usagemonitor.android.settings.SurveySettings;
import com.quavatix.usagemonitor.android.UMApplication;
import com.quavatix.usagemonitor.android.surveys.ImageFileStore;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Registration jobs (passive and survey) from the app's calls to the panel server stand-in and back.
 */
public class RegistrationJobsTest extends ServerJobTestBase
{
    @Test
    public void registersWithEmailAndPassword() throws Exception
    {
        // register waits for ACTION_REGISTRATION_SUCCEEDED and returns the clientId the app
        // stored, so the asserts below prove the server knows that same id.
        String clientId = register("panelist@panel.example", "secret1");

        assertServerClient(clientId, "single", "PASSIVE");
        assertEquals("panelist@panel.example", passive().getString("userEmailAddress"));
    }

    @Test
    public void wrongPasswordFailsWithReason0() throws Exception
    {
        app.register("panelist@panel.example", "wrong", null);

        // Reason 0 marks a rejected login, while the next test shows reason 1 for a server that
        // cannot be reached.
        assertEquals(0, failureReason());
        assertFalse(app.isUserRegistered());
    }

    @Test
    public void serverDownFailsWithReason1() throws Exception
    {
        server.stop();
        // Nulling the field keeps stopServer in the @After method from stopping the process a
        // second time; the app still points at the now closed port.
        server = null;

        app.register("panelist@panel.example", "secret1", null);

        assertEquals(1, failureReason());
    }

    /** A request cancelled before it runs is not sent: the server registers no client. */
    @Test
    public void cancelledRequestIsNotSent() throws Exception
    {
        RegistrationRequest request = new RegistrationRequest(passive().getString("urlRegistration"), "panelist@panel.example",
                "secret1", null, null, RegistrationRequest.ClientType.PASSIVE, UMApplication.getEnvironment());
        // Cancelling before run() is the case under test, so run() is called here on the test
        // thread rather than through the app.
        request.cancel();

        assertEquals(RegistrationResponse.RegistrationStatus.NETWORK_ERROR, request.run().getStatus());
        // An empty client list proves no registration reached the server.
        assertEquals("[]", server.getClients());
    }

    @Test
    public void registersWithProvisioningIdFoundOnDevice() throws Exception
    {
        File dir = app.getExternalFilesDir(null);
        dir.mkdirs();
        // getProvId finds the id in this file under the app's external files folder and reports it
        // through ACTION_PROVID_FOUND.
        Files.write(new File(dir, "provid.txt").toPath(), "PROV-1001\n".getBytes(StandardCharsets.UTF_8));

        app.getProvId(null);
        String provId = awaitBroadcast("ACTION_PROVID_FOUND").getStringExtra("EXTRA_PROVID");
        app.register(provId, null);
        awaitBroadcast("ACTION_REGISTRATION_SUCCEEDED");

        assertServerClient(passive().getString("clientId"), "single", "PASSIVE");
        assertEquals("PROV-1001", passive().getString("provId"));
    }

    @Test
    public void choosesClientIdentifierTheServerAsksFor() throws Exception
    {
        // This account makes the server ask which person uses the device, so the app broadcasts
        // the choices instead of finishing.
        app.register("family@panel.example", "secret2", null);
        Intent select = awaitBroadcast("ACTION_SELECT_CLIENT_IDENTIFIER");
        assertEquals("Who uses this device?", select.getStringExtra("EXTRA_SCREEN_TITLE"));
        assertArrayEquals(new String[] {"Alex", "Sam", "Robin"},
                select.getStringArrayExtra("EXTRA_CLIENT_IDENTIFIER_VALUES"));

        // The chosen value goes back to the server, which stores it as the client's
        // clientIdentifier.
        app.selectClientIdentifier("Sam");
        awaitBroadcast("ACTION_REGISTRATION_SUCCEEDED");

        assertEquals("Sam", serverClient(passive().getString("clientId")).getString("clientIdentifier"));
    }

    @Test
    public void registersForSurveysAndDownloadsDefinitionsAndImages() throws Exception
    {
        // After passive registration the test makes no further call: survey registration and the
        // downloads below follow on their own.
        register("panelist@panel.example", "secret1");
        SurveyManager surveys = SurveyManager.getInstance();
        ImageFileStore images = new ImageFileStore();
        // The registration survey is issued to the device as soon as its definition arrives.
        waitFor("survey definitions and images", () -> surveys.getSurveyInstance("welcome") != null
                && surveys.getSurveyDefinition("mediaHabits") != null && images.imageExists("tv") && images.imageExists("radio"));

        SurveySettings surveySettings = UMApplication.getEnvironment().getSurveySettings();
        // The survey client is a separate server record from the passive one, with client type
        // SURVEY.
        assertServerClient(surveySettings.getString("surveyClientId"), "single", "SURVEY");
        // Compares the image byte for byte with the file the server serves from its data folder;
        // basedir falls back to the working directory.
        assertArrayEquals(Files.readAllBytes(Paths.get(System.getProperty("basedir", "."),
                "stubs/server/data/www/static/survey/touchpoints/usa/images/tv.png")),
                Files.readAllBytes(Paths.get(images.getImagePath("tv"))));
    }

    private int failureReason() throws Exception
    {
        // The -1 default makes a failure broadcast that lacks the reason extra fail both reason
        // asserts.
        return awaitBroadcast("ACTION_REGISTRATION_FAILED").getIntExtra("EXTRA_REGISTRATION_FAILURE_REASON", -1);
    }
}
