/*
 * Keeps a string map in memory and mirrors it to a JSON file in the app's files directory, with
 * one shared instance per lower-cased file name. Loading runs on a separate thread that holds the
 * lock for the whole read, so getInstance returns early but reads wait until the file is loaded.
 * applyChanges takes changes as a batch, updates the map under the lock, and hands an immutable
 * snapshot to a single writer thread. Each write goes to a side file with a _tmp suffix, which is
 * then renamed over the main file. Loading falls back to that side file when the main file is
 * empty.
 */
package com.cynobex.usagemonitor.android.settings;

import android.content.Context;

import com.cynobex.usagemonitor.android.ErrorLog;
import com.google.common.collect.ImmutableMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.GuardedBy;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class PersistentStore
{
    /**
     * Soft references let an unused store be collected, after which getInstance builds and loads a
     * fresh one for that name.
     */
    @GuardedBy("this")
    private final static HashMap<String, SoftReference<PersistentStore>> instances = new HashMap<String, SoftReference<PersistentStore>>();
    private final ExecutorService writeExecutor;

    /**
     * The lower-cased name is both the cache key and the file name, so names that differ only in
     * case share one instance and one file. Because the method is static synchronized, two callers
     * cannot build two stores for the same name.
     */
    public static synchronized PersistentStore getInstance(Context context, String fileName)
    {
        String normalisedFileName = fileName.toLowerCase();
        PersistentStore instance = null;
        if (instances.containsKey(normalisedFileName))
        {
            // The reference may have been cleared, which gives null and a new instance below.
            instance = instances.get(normalisedFileName).get();
        }
        if (instance == null)
        {
            instance = new PersistentStore(context, normalisedFileName);
            instances.put(normalisedFileName, new SoftReference<PersistentStore>(instance));
            instance.loadFromDisk();
        }
        return instance;
    }

    /**
     * Values come from the editors, which store text, and from deserialize, which reads text.
     * getString casts each value to String.
     */
    @GuardedBy("lock")
    private final Map<String, Object> values = new HashMap<String, Object>();

    private final ReentrantLock lock = new ReentrantLock();
    private final File file;
    /**
     * The loader thread sets this when loading ends, whether or not anything was read.
     */
    public volatile boolean loaded;

    private PersistentStore(Context context, String fileName)
    {
        writeExecutor = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        file = new File(context.getFilesDir(), fileName);
    }

    private void loadFromDisk()
    {
        // Wait until the loader thread holds the lock, so that reads block until loading has finished
        Thread loader = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The lock is taken before notifying, so no read can run between getInstance
                // returning and the load starting.
                lock.lock();
                synchronized (PersistentStore.this)
                {
                    PersistentStore.this.notify();
                }
                ImmutableMap<String, Object> loadedValues = null;
                File fileToReadFrom = file;

                // An empty main file is logged, and the side file left by the last write is tried
                // instead.
                if (fileToReadFrom.exists() && fileToReadFrom.length() == 0)
                {
                    ErrorLog.getInstance().log("PersistentStoreImpl.readFromDisk - zero length file");
                    fileToReadFrom = new File(file.getAbsolutePath() + "_tmp");
                    if (fileToReadFrom.exists() && fileToReadFrom.length() == 0)
                    {
                        ErrorLog.getInstance().log("PersistentStoreImpl.readFromDisk - zero length temp file");
                    }
                }

                // Only a readable, non-empty file is parsed. Its length is cast to int to size one
                // buffer for the whole file.
                if (fileToReadFrom.exists() && fileToReadFrom.canRead() && fileToReadFrom.length() > 0)
                {
                    BufferedInputStream is = null;
                    try
                    {
                        is = new BufferedInputStream(new FileInputStream(fileToReadFrom));
                        byte[] data = new byte[(int) fileToReadFrom.length()];
                        is.read(data);
                        loadedValues = deserialize(data);
                    }
                    catch (IOException | RuntimeException e)
                    {
                        e.printStackTrace();
                        ErrorLog.getInstance().log("PersistentStoreImpl.readFromDisk - exception", e);
                    }
                    finally
                    {
                        if (is != null)
                        {
                            try
                            {
                                is.close();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                ErrorLog.getInstance().log("PersistentStoreImpl.readFromDisk - exception", e);
                            }
                        }
                    }
                }

                // If the file is missing, empty, unreadable, fails with an IOException or does not
                // deserialize, the store starts empty. Loaded is set either way.
                if (loadedValues != null)
                {
                    values.putAll(loadedValues);
                }
                loaded = true;
                lock.unlock();
            }
        });

        // The caller holds the monitor while the loader starts. The loader's notify therefore
        // cannot run until wait releases the monitor, so the notification cannot be lost before
        // wait begins.
        synchronized (PersistentStore.this)
        {
            loader.start();
            try
            {
                this.wait();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * The writer pool has at most one thread and an unbounded queue, so snapshots are written one
     * at a time in submission order, and the last one queued ends up on disk.
     */
    private void writeToDiskAsync(final ImmutableMap<String, Object> map)
    {
        writeExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // An empty result is logged but still written to the side file. The length check
                // below keeps it from replacing the main file.
                byte[] data = serialize(map);
                if (data.length == 0)
                {
                    ErrorLog.getInstance().log("PersistentStoreImpl.writeToDiskAsync - zero length file");
                }

                boolean done = false;
                File tmpFile = null;
                BufferedOutputStream os = null;
                try
                {
                    tmpFile = new File(file.getAbsolutePath() + "_tmp");
                    FileOutputStream fos = new FileOutputStream(tmpFile);
                    os = new BufferedOutputStream(fos);
                    os.write(data);
                    os.flush();
                    // Syncing the descriptor forces the bytes to storage before the rename, so the
                    // rename does not publish data held only in buffers.
                    fos.getFD().sync();
                    done = true;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    ErrorLog.getInstance().log("PersistentStoreImpl.writeToDiskAsync - exception", e);
                }
                finally
                {
                    if (os != null)
                    {
                        try
                        {
                            os.close();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            done = false;
                            ErrorLog.getInstance().log("PersistentStoreImpl.writeToDiskAsync - exception", e);
                        }
                    }
                }

                // done is false after a failed write or close, so a partial side file is not
                // renamed.
                if (done && tmpFile.length() > 0) // If we get these error backups don't get overwritten
                {
                    if (!tmpFile.renameTo(file)) // if the rename fails, try to delete the existing file, then retry the rename again
                    {
                        ErrorLog.getInstance().log("PersistentStoreImpl.writeToDiskAsync - failed to overwrite previous store with new temp store");

                        // When the deletion fails, the main file keeps its previous contents and
                        // no second rename is tried.
                        boolean existingDeleted = file.delete();
                        if (existingDeleted)
                        {
                            if (!tmpFile.renameTo(file))
                            {
                                ErrorLog.getInstance().log("PersistentStoreImpl.writeToDiskAsync - failed to overwrite previous store with new temp store after deleting previous store.");
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Each key is stored as str_ followed by the key, so key revision with value 0 becomes member
     * str_revision with value 0. The text is encoded in the platform default charset. JSON and
     * encoding errors are rethrown unchecked.
     */
    private byte[] serialize(Map<String, Object> map)
    {
        byte[] data;
        try
        {
            JSONObject json = new JSONObject();
            for (String key : map.keySet())
            {
                Object value = map.get(key);
                json.put("str_" + key, value);
            }
            data = json.toString().getBytes(Charset.defaultCharset().name());
        }
        catch (JSONException e)
        {
            throw new RuntimeException(e);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        }
        return data;
    }

    /**
     * Reverses serialize. substring(4) drops the four characters of str_, so str_revision gives
     * back revision, and every value is read back as text. Parse errors are rethrown unchecked,
     * and the loader catches them.
     */
    private ImmutableMap<String, Object> deserialize(byte[] data)
    {
        try
        {
            JSONTokener tokener = new JSONTokener(new String(data, Charset.defaultCharset().name()));
            JSONObject jsonMap = new JSONObject(tokener);

            Iterator<?> keys = jsonMap.keys();
            ImmutableMap.Builder<String, Object> map = new ImmutableMap.Builder<String, Object>();
            while (keys.hasNext())
            {
                String jsonKey = ((String) keys.next());

                String key = jsonKey.substring(4);

                String value = jsonMap.getString(jsonKey);
                map.put(key, value);
            }
            return map.build();
        }
        catch (JSONException ex)
        {
            throw new RuntimeException(ex);
        }
        catch (UnsupportedEncodingException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * A value counts as true only if it equals true after trimming and ignoring case. A missing
     * key or any other text gives false, so null is never returned.
     */
    public final Boolean getBoolean(String key)
    {
        String result = getString(key);
        return result != null && result.trim().toLowerCase().equals("true");
    }

    /**
     * A missing key and text that is not a whole int both give -1, as abc or 3.5 do. Such results
     * cannot be told apart from a stored -1.
     */
    public final Integer getInteger(String key)
    {
        String result = getString(key);
        int number;
        try
        {
            number = result != null ? Integer.parseInt(result) : -1;
        }
        catch (NumberFormatException e)
        {
            number = -1;
        }
        return number;
    }

    /**
     * Follows the same rules as getInteger over the long range: a missing or unparsable value
     * gives -1.
     */
    public Long getLong(String key)
    {
        String result = getString(key);
        long number;
        try
        {
            number = result != null ? Long.parseLong(result) : -1;
        }
        catch (NumberFormatException e)
        {
            number = -1;
        }
        return number;
    }

    /**
     * Blocks until the loader thread has released the lock after the initial load.
     */
    public final String getString(String key)
    {
        lock.lock();
        String result = (String) values.get(key);
        lock.unlock();
        return result;
    }

    /**
     * Returns a copy, so callers can change it without touching the store.
     */
    public Set<String> getKeys()
    {
        lock.lock();
        Set<String> result = new HashSet<String>(values.keySet());
        lock.unlock();
        return result;
    }

    /**
     * A key mapped to null is removed, and any other key is set. With clear true, the map is
     * emptied first, so the batch becomes the whole content; with clear false, {a: 1, b: null}
     * sets a and removes b. The snapshot is taken under the lock and the write is queued after the
     * lock is released. Synchronizing on the instance keeps batches queued in the order their
     * snapshots were taken.
     */
    public synchronized void applyChanges(Map<String, Object> changes, boolean clear)
    {
        lock.lock();
        if (clear)
        {
            values.clear();
        }

        for (Map.Entry<String, Object> entry : changes.entrySet())
        {
            if (entry.getValue() == null)
            {
                values.remove(entry.getKey());
            }
            else
            {
                values.put(entry.getKey(), entry.getValue());
            }
        }

        final ImmutableMap<String, Object> copy = ImmutableMap.copyOf(values);
        lock.unlock();
        writeToDiskAsync(copy);
    }
}
