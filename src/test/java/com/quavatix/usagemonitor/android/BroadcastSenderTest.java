package com.quavatix.usagemonitor.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BroadcastSenderTest
{
    @Test
    public void unacknowledgedBroadcastsAreResentUntilAcknowledged()
    {
        UMApplication app = (UMApplication) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        BroadcastSender sender = BroadcastSender.getInstance(app);
        sender.sendRegistrationFailed(0);
        sender.sendRegistrationFailed(1);
        sender.sendProvIdNotFound();
        shadowOf(Looper.getMainLooper()).idle();

        final List<Intent> received = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter("ACTION_REGISTRATION_FAILED");
        filter.addAction("ACTION_PROVID_NOT_FOUND");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);

        app.resendUnacknowledgedBroadcasts();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, received.size());
        assertEquals(1, received.get(1).getIntExtra("EXTRA_REGISTRATION_FAILURE_REASON", -1));

        app.acknowledgeBroadcast(received.get(0));
        app.acknowledgeBroadcast(received.get(2));
        received.clear();
        app.resendUnacknowledgedBroadcasts();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertEquals(1, received.get(0).getIntExtra("EXTRA_REGISTRATION_FAILURE_REASON", -1));
    }
}
