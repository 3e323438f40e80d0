/*
 * Keeps a group of settings in one PersistentStore. Typed reads go straight to the store, and
 * writes go through SettingsEditor, whose commit reports the changed keys back through
 * onKeysChanged. Subclasses supply the client id, revision and URL that a sync needs, and the
 * defaults that reload reapplies. A sync asks the server for settings and writes every pair it
 * returns, either on the caller's thread or on one background thread.
 */
package com.cynobex.usagemonitor.android.settings;

import android.content.Context;

import com.cynobex.usagemonitor.android.network.SettingsRequest;
import com.cynobex.usagemonitor.android.network.SettingsResponse;

import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BaseSettings
{
    /**
     * Both the blocking and the background sync use this task.
     */
    private final class SettingsUpdateTask implements Callable<Boolean>
    {
        @Override
        public Boolean call() throws Exception
        {
            return fetchSettings();
        }

        public Boolean fetchSettings() throws Exception
        {
            Boolean success;
            String clientId = getClientId();
            // With a null or empty client id no request is made and the run counts as a success.
            if (clientId != null && clientId.length() > 0)
            {
                int revision = getRevision();
                String url = getSettingsUrl();
                SettingsRequest request = new SettingsRequest(url, clientId, revision);
                SettingsResponse response = request.run();
                // Returned pairs go through SettingsEditor, so the commit stores them and then
                // calls onKeysChanged with every returned key. A failed response writes nothing.
                if (response.isSuccessful())
                {
                    SettingsEditor editor = edit();
                    for (String key : response.getSettings().keySet())
                    {
                        String value = response.getSettings().get(key);
                        editor.putString(key, value);
                    }
                    editor.commit();
                }
                success = response.isSuccessful();
            }
            else
            {
                success = true;
            }
            return success;
        }
    }

    /**
     * At most one thread runs queued syncs, one after another in submission order. The queue has
     * no bound, and the thread ends after one idle second.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(
            0, 1, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(),
            new ThreadFactory()
            {
                @Override
                public Thread newThread(Runnable runnable)
                {
                    return new Thread(runnable, "UMSettings updater");
                }
            });
    protected final PersistentStore store;

    protected BaseSettings(PersistentStore store)
    {
        this.store = store;
    }

    protected abstract int getRevision();

    protected abstract String getSettingsUrl();

    protected abstract String getClientId();

    protected abstract void loadDefaults(boolean reset);

    protected abstract void onKeysChanged(Set<String> keys);

    /**
     * Keys are read before the reset clears the store, so listeners hear about the keys that
     * existed before it, not about any that the defaults add.
     */
    public void reload()
    {
        Set<String> keys = store.getKeys();
        loadDefaults(true);
        onKeysChanged(keys);
    }

    /**
     * Each key is read separately, so a key removed between the snapshot and its read maps to
     * null. The TreeMap sorts entries by key.
     */
    public TreeMap<String, String> getAllSettings()
    {
        Set<String> keys = store.getKeys();
        TreeMap<String, String> allSettings = new TreeMap<String, String>();
        for (String key : keys)
        {
            String value = this.getString(key);
            allSettings.put(key, value);
        }
        return allSettings;
    }

    /**
     * Runs on the caller's thread. Any exception is printed and returns false, so false means a
     * failed response or an error.
     */
    public boolean syncNow()
    {
        boolean result = false;
        try
        {
            result = new SettingsUpdateTask().fetchSettings();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The Future is dropped, so the result and any exception of a background sync are not seen
     * here.
     */
    public void syncAsync()
    {
        executor.submit(new SettingsUpdateTask());
    }

    public Boolean getBoolean(String key)
    {
        return this.store.getBoolean(key);
    }

    public Integer getInteger(String key)
    {
        return this.store.getInteger(key);
    }

    public Long getLong(String key)
    {
        return this.store.getLong(key);
    }

    public String getString(String key)
    {
        return this.store.getString(key);
    }

    public Set<String> getKeys()
    {
        return this.store.getKeys();
    }

    public SettingsEditor edit()
    {
        return new SettingsEditor(this, this.store);
    }

    /**
     * 0 selects the first host and any other value the second. forceHttp picks http over https.
     */
    public String getBaseUrl(int environmentType, boolean forceHttp)
    {
        String baseUrl;
        if (environmentType == 0)
        {
            baseUrl = forceHttp ? "http://www.usage-panel.example/" : "https://www.usage-panel.example/";
        }
        else
        {
            baseUrl = forceHttp ? "http://dev.usage-panel.example/" : "https://dev.usage-panel.example/";
        }
        return baseUrl;
    }

    /**
     * Ignores the context and returns 0, which getBaseUrl maps to its first host.
     */
    protected int getDefaultServerType(Context context)
    {
        return 0;
    }
}
