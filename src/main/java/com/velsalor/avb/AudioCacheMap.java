/*
 * Maps each URI to a CacheItem under the object's lock. Every setter goes through record(), which
 * creates a missing record, so setting any field of an unknown URI adds that URI. Records are kept
 * as a JSON array in an AtomicFile through save and load, and mergeFrom combines two maps. Paths
 * are stored as bare file names and joined with the shared static directory when read, so changing
 * directory changes every map's paths.
 */
package com.velsalor.avb;

import android.content.Context;
import android.net.Uri;
import android.support.v4.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records of one cache file: for each URI, the file it is downloaded to in the cache
 * folder, its status, progress and whether the file is there. Once it holds more records than its
 * capacity, it drops the oldest one and, while it has a delete listener, deletes that record's
 * file. Its methods may be called from any thread.
 */
public class AudioCacheMap
{
    public interface FileDeleteListener
    {
        void onDeleted(String key, String path, boolean ok);
    }

    /**
     * A placeholder for no map. Nothing is put in it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The cache folder of every map; AudioCacheService sets it when it is created.
     */
    static volatile String directory = "";

    /**
     * Both listeners are volatile and unsynchronized, so they can be swapped from any thread
     * without taking the map's lock.
     */
    public volatile ItemStatusListener statusListener;
    public volatile FileDeleteListener deleteListener;

    /**
     * The most records kept. With 0, as in EMPTY, any put evicts the record it just added, because
     * the size becomes 1.
     */
    private final int capacity;
    /**
     * Insertion-ordered, so the iterator's first entry is the oldest added; updating a field
     * through record() keeps the record's place.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(final int capacity, final FileDeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    private synchronized void put(final String uri, final CacheItem item)
    {
        // Putting a URI that is already present keeps its original position, since LinkedHashMap
        // does not reorder on a re-put, and the size does not grow.
        items.put(uri, item);
        // At most one record is dropped per put, which is enough because each put adds at most
        // one. Example: capacity 2 holding a and b; putting c makes the size 3, so a is removed.
        if (items.size() > capacity)
        {
            Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
            Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();

            final String key = entry.getKey();
            // The path comes from the evicted record. A record with no file name gives "" and
            // skips the listener.
            final String path = pathOf(entry.getValue());
            final FileDeleteListener listener = deleteListener;
            // The eviction always happens. The file check and the listener run only when a
            // listener is set and the file exists at this moment.
            if (listener != null && path.length() > 0 && new File(path).exists())
            {
                // The listener is captured in a local, so a later change to deleteListener does
                // not affect this eviction. The checker's boolean reaches the listener as ok.
                new FileExistenceChecker(gone -> listener.onDeleted(key, path, gone)).execute(path);
            }
        }
    }

    /**
     * Every setter gets its record here, so setting a field on an unknown URI adds it and may
     * evict the oldest record.
     */
    private synchronized CacheItem record(final String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem();
            put(uri, item);
        }
        return item;
    }

    private static String pathOf(final CacheItem item)
    {
        // The file name is joined with the current directory on every call; an empty file name
        // means no file yet.
        return item.fileName.length() > 0 ? new File(directory, item.fileName).getPath() : "";
    }

    public final synchronized void setProgress(final String key, final int progress)
    {
        record(key).progress = progress;
    }

    /**
     * Takes the lock once per field, and the status listener hears only the status change.
     */
    public final void setProgress(final String key, final int percent, final CacheItem.CacheStatus status)
    {
        setProgress(key, percent);
        setStatus(key, status);
    }

    /**
     * Every status set is told to the status listener, outside the map's lock.
     */
    public final void setStatus(final String key, final CacheItem.CacheStatus status)
    {
        // The listener is read after the lock is released, so it may call back into the map.
        synchronized (this)
        {
            record(key).status = status;
        }
        ItemStatusListener listener = statusListener;
        if (listener != null)
        {
            listener.onStatusChanged(key, status);
        }
    }

    public final synchronized void setAvailable(final String key, final boolean available)
    {
        record(key).cached = available;
    }

    /**
     * path is a file in the cache folder, as allocatePath gives it.
     */
    public final synchronized void setPath(final String key, final String path)
    {
        // Only the last path segment is kept: "/cache/a.mp3" stores "a.mp3", and getPath later
        // rebuilds it against directory.
        record(key).fileName = new File(path).getName();
    }

    public final synchronized CacheItem getItem(final String uri)
    {
        CacheItem item = items.get(uri);
        // Callers get a copy, so changing it leaves the map's record as it is; an unknown URI
        // gives CacheItem.empty().
        return item != null ? item.copy() : CacheItem.empty();
    }

    public final synchronized boolean contains(final String uri)
    {
        return items.containsKey(uri);
    }

    public final synchronized boolean isCached(final String uri)
    {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    public final synchronized CacheItem.CacheStatus getStatus(final String uri)
    {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * The last segment of the URI's path, "a.mp3" for "http://host/music/a.mp3", or the URI
     * itself when its path is empty.
     */
    public final String getDisplayName(final String uri)
    {
        String name = Uri.parse(uri).getLastPathSegment();
        return name != null && name.length() > 0 ? name : uri;
    }

    /**
     * The path of the URI's file, or "" while none is allocated.
     */
    public final synchronized String getPath(final String uri)
    {
        CacheItem item = items.get(uri);
        return item != null ? pathOf(item) : "";
    }

    public final String getDirectory()
    {
        return directory;
    }

    /**
     * The URI's file if it has one, else a new file in the cache folder named after the URI that
     * neither a record nor a file there has: "a.mp3", then "1_a.mp3", "2_a.mp3", ...
     */
    public final synchronized String allocatePath(final String uri)
    {
        // A URI that already has a file keeps it, so repeated calls return the same path.
        String path = getPath(uri);
        if (path.length() > 0)
        {
            return path;
        }
        // Characters other than letters, digits, dot, underscore and dash become underscores, so
        // "my song.mp3" becomes "my_song.mp3".
        String name = getDisplayName(uri).replaceAll("[^A-Za-z0-9._-]", "_");
        String fileName = name;
        // The chosen name is not recorded here. It counts as taken only once setPath stores it or
        // a file with that name exists.
        for (int n = 1; isTaken(fileName); ++n)
        {
            fileName = n + "_" + name;
        }
        return new File(directory, fileName).getPath();
    }

    /**
     * Runs with the lock held by allocatePath. It scans every record, so its cost grows with the
     * map's size.
     */
    private boolean isTaken(final String fileName)
    {
        for (CacheItem item : items.values())
        {
            if (item.fileName.equals(fileName))
            {
                return true;
            }
        }
        return new File(directory, fileName).exists();
    }

    /**
     * Takes the records of other for URIs this map lacks, and for URIs whose file only other has.
     */
    public final void mergeFrom(final AudioCacheMap other)
    {
        // Other's records are copied under other's lock first, so the two maps' locks are never
        // held at the same time. Each entry is then merged under this map's lock on its own, so
        // other threads may change this map between entries.
        for (Map.Entry<String, CacheItem> entry : other.copyItems().entrySet())
        {
            synchronized (this)
            {
                CacheItem mine = items.get(entry.getKey());
                // Other's record wins when this map lacks the URI, or when other has the file and
                // this map does not: mine cached=false and theirs cached=true replaces mine. These
                // puts can evict this map's oldest records and notify its delete listener.
                if (mine == null || !mine.cached && entry.getValue().cached)
                {
                    put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private synchronized Map<String, CacheItem> copyItems()
    {
        // Copies both the order and each item, so the result can be walked and saved without
        // holding the lock.
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /**
     * Reads the map file named key from the app's files; a missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap load(final Context context, final String key) throws IOException
    {
        // openRead first restores a backup left by an interrupted AtomicFile write, so a
        // half-written file is not read.
        InputStream in = new AtomicFile(context.getFileStreamPath(key)).openRead();
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
            {
                bytes.write(buffer, 0, n);
            }
            // Decoded as UTF-8, which matches save.
            JSONArray records = new JSONArray(bytes.toString("UTF-8"));
            // A loaded map starts with no delete listener, so evictions during loading delete
            // nothing. If the file holds more records than the default capacity, the earliest ones
            // in the file are dropped.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            for (int i = 0; i < records.length(); ++i)
            {
                JSONObject record = records.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.cached = record.getBoolean("cached");
                // An unknown status name throws IllegalArgumentException, which is turned into
                // IOException below, like a JSON error.
                item.status = CacheItem.CacheStatus.valueOf(record.getString("status"));
                item.progress = record.getInt("progress");
                item.fileName = record.getString("file");
                map.put(record.getString("uri"), item);
            }
            return map;
        }
        catch (JSONException | IllegalArgumentException e)
        {
            throw new IOException(e);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Writes the map to the file named key in the app's files, in place of the whole file or not
     * at all.
     */
    final void save(final Context context, final String key) throws IOException
    {
        JSONArray records = new JSONArray();
        try
        {
            // The snapshot lets the JSON be built without the lock, while records still come out
            // in map order.
            for (Map.Entry<String, CacheItem> entry : copyItems().entrySet())
            {
                CacheItem item = entry.getValue();
                records.put(new JSONObject()
                    .put("uri", entry.getKey())
                    .put("cached", item.cached)
                    .put("status", item.status.name())
                    .put("progress", item.progress)
                    .put("file", item.fileName));
            }
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
        AtomicFile file = new AtomicFile(context.getFileStreamPath(key));
        // AtomicFile keeps the old file as a backup until finishWrite, so a failed write leaves
        // the previous content for load to read.
        FileOutputStream out = file.startWrite();
        try
        {
            out.write(records.toString().getBytes("UTF-8"));
            file.finishWrite(out);
        }
        catch (IOException e)
        {
            file.failWrite(out);
            throw e;
        }
    }
}
