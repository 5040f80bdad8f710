/*
 * Marks one downloaded URI in a cache file, whether or not that file has been loaded. It prefers
 * the registered map, so the in-memory records and the file stay in step; otherwise it edits a
 * private copy read from disk. Any other action, or a null intent, is ignored without a reply.
 * Requests run one at a time on the worker thread.
 */
package com.velsalor.avb;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records the file PATH of the URI KEY as downloaded in the cache file
 * AUDIO_CACHE_FILENAME: in its registered map if it has one, else in the map read from the file
 * (or a new one), and writes the file. Started as a foreground service, it shows a notification
 * while it runs. Answers with a SAVED or ERROR broadcast that carries the request's extras back.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent == null || !"com.velsalor.avb.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            return;
        }
        String fileName = intent.getStringExtra("com.velsalor.avb.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.velsalor.avb.extra.KEY");
        String result;
        try
        {
            // A registered map is changed in place, so its status listener hears DOWNLOADED and
            // everyone holding that map sees the update.
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null)
            {
                try
                {
                    map = AudioCacheMap.load(this, fileName);
                }
                catch (FileNotFoundException e)
                {
                    // A missing file starts an empty map, so the first download creates the file.
                    // A corrupt file still throws from load and gives ERROR.
                    map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            // Path first, then availability, then status, so a status listener that hears
            // DOWNLOADED finds the record already complete. A map loaded here is not registered,
            // so only the file keeps the change.
            map.setPath(key, intent.getStringExtra("com.velsalor.avb.extra.PATH"));
            map.setAvailable(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.save(this, fileName);
            result = "SAVED";
        }
        catch (IOException e)
        {
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.velsalor.avb.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all the request's extras, including KEY, PATH and AUDIO_CACHE_FILENAME, onto the
        // reply.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
