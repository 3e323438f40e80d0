package com.cynobex.usagemonitor.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.cynobex.usagemonitor.android.settings.AppSettings;
import com.quavatix.usagemonitor.android.UMApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared setup of the job tests against the panel server stand-in: a fresh stand-in process per
 * test, the app pointed at it before its service starts, the app's local broadcasts collected,
 * and polling while the main looper idles for results of background threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerJobTestBase
{
    protected StandInServer server;
    protected UMApplication app;
    /** Broadcasts received so far; touched on the main thread only. */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            broadcasts.add(intent);
        }
    };

    @Before
    public void startServer() throws Exception
    {
        server = StandInServer.start();
        app = (UMApplication) RuntimeEnvironment.getApplication();
        Host.pointAt(server);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"ACTION_REGISTRATION_SUCCEEDED", "ACTION_REGISTRATION_FAILED",
                "ACTION_SELECT_CLIENT_IDENTIFIER", "ACTION_PROVID_FOUND", "ACTION_VPN_TEST_SUCCEEDED"})
        {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The host starts LocalService and its engine here; the engine's first upload runs at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopServer() throws Exception
    {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (server != null)
        {
            server.stop();
        }
    }

    protected interface Condition
    {
        boolean holds() throws Exception;
    }

    /** Idles the main looper until the condition holds; fails after 30 seconds. */
    protected void waitFor(String what, Condition condition) throws Exception
    {
        long deadline = System.currentTimeMillis() + 30000;
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds())
            {
                return;
            }
            if (System.currentTimeMillis() > deadline)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    protected Intent awaitBroadcast(String action) throws Exception
    {
        waitFor(action, () -> received(action) != null);
        return received(action);
    }

    private Intent received(String action)
    {
        for (Intent intent : broadcasts)
        {
            if (intent.getAction().equals(action))
            {
                return intent;
            }
        }
        return null;
    }

    /** Registers through the app and returns the client id it stored. */
    protected String register(String email, String password) throws Exception
    {
        app.register(email, password, null);
        awaitBroadcast("ACTION_REGISTRATION_SUCCEEDED");
        return passive().getString("clientId");
    }

    /** The stand-in's record of the client as JSON (clientId, account, clientType, clientIdentifier?, ...). */
    protected JSONObject serverClient(String clientId) throws Exception
    {
        JSONArray clients = new JSONArray(server.getClients());
        for (int i = 0; i < clients.length(); i++)
        {
            if (clients.getJSONObject(i).getString("clientId").equals(clientId))
            {
                return clients.getJSONObject(i);
            }
        }
        throw new AssertionError("the stand-in has no client " + clientId);
    }

    protected void assertServerClient(String clientId, String account, String clientType) throws Exception
    {
        JSONObject client = serverClient(clientId);
        assertEquals(account, client.getString("account"));
        assertEquals(clientType, client.getString("clientType"));
    }

    protected AppSettings passive()
    {
        return UMApplication.getEnvironment().getPassiveSettings();
    }
}
