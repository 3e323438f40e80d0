package com.quavatix.usagemonitor.android;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Sends the app's local broadcasts to the screens. Every broadcast is kept until a receiver
 * acknowledges it, so a screen that was not listening when it was sent gets it on resendUnacknowledged.
 */
public class BroadcastSender
{
    private static BroadcastSender instance;

    private final LocalBroadcastManager broadcastManager;

    /** Sent intents not yet acknowledged, in the order they were sent. */
    private final List<Intent> unacknowledged = new ArrayList<Intent>();

    private BroadcastSender(Context context)
    {
        broadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    public static synchronized BroadcastSender getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new BroadcastSender(context);
        }
        return instance;
    }

    public void sendUpdateState()
    {
        send(new Intent("ACTION_UPDATE_STATE"));
    }

    public void sendRegistrationSucceeded()
    {
        send(new Intent("ACTION_REGISTRATION_SUCCEEDED"));
    }

    /**
     * @param reason 0 invalid credentials, 1 network error, 2 unknown response, 3 error response
     */
    public void sendRegistrationFailed(int reason)
    {
        send(new Intent("ACTION_REGISTRATION_FAILED").putExtra("EXTRA_REGISTRATION_FAILURE_REASON", reason));
    }

    public void sendSelectClientIdentifier(String screenTitle, String[] clientIdentifierValues)
    {
        send(new Intent("ACTION_SELECT_CLIENT_IDENTIFIER")
                .putExtra("EXTRA_SCREEN_TITLE", screenTitle)
                .putExtra("EXTRA_CLIENT_IDENTIFIER_VALUES", clientIdentifierValues));
    }

    public void sendProvIdFound(String provId)
    {
        send(new Intent("ACTION_PROVID_FOUND").putExtra("EXTRA_PROVID", provId));
    }

    public void sendProvIdNotFound()
    {
        send(new Intent("ACTION_PROVID_NOT_FOUND"));
    }

    public void sendVpnTestSucceeded(String result)
    {
        send(new Intent("ACTION_VPN_TEST_SUCCEEDED").putExtra("EXTRA_VPN_TEST_RESULT", result));
    }

    public void sendVpnTestFailed()
    {
        send(new Intent("ACTION_VPN_TEST_FAILED"));
    }

    public void sendNewPasswordRequestSucceeded()
    {
        send(new Intent("ACTION_NEW_PASSWORD_REQUEST_SUCCEEDED"));
    }

    /**
     * Receivers hand back the very intent they were given, so it is matched by identity.
     */
    public void acknowledge(Intent intent)
    {
        synchronized (unacknowledged)
        {
            Iterator<Intent> it = unacknowledged.iterator();
            while (it.hasNext())
            {
                if (it.next() == intent)
                {
                    it.remove();
                }
            }
        }
    }

    public void resendUnacknowledged()
    {
        List<Intent> pending;
        synchronized (unacknowledged)
        {
            pending = new ArrayList<Intent>(unacknowledged);
        }
        for (Intent intent : pending)
        {
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void send(Intent intent)
    {
        synchronized (unacknowledged)
        {
            unacknowledged.add(intent);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
