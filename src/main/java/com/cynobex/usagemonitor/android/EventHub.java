package com.cynobex.usagemonitor.android;

import android.util.Log;

import com.google.common.eventbus.DeadEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

/**
 * A single Guava EventBus shared by the app.
 */
public class EventHub
{
    private static EventHub instance;

    private final EventBus bus;

    private EventHub()
    {
        bus = new EventBus();
        // Registering itself makes events posted with no subscriber arrive as DeadEvent, so they
        // are logged instead of vanishing.
        bus.register(this);
    }

    public static final synchronized EventHub getInstance()
    {
        if (instance == null)
        {
            instance = new EventHub();
        }
        return instance;
    }

    public final void post(Object event)
    {
        // The default EventBus delivers on the calling thread before returning.
        bus.post(event);
    }

    public final void register(Object object)
    {
        bus.register(object);
    }

    public final void unregister(Object object)
    {
        bus.unregister(object);
    }

    @Subscribe
    public void handleDeadEvent(DeadEvent e)
    {
        Log.w("EventBus", "Dead event: " + e.getEvent());
    }
}
