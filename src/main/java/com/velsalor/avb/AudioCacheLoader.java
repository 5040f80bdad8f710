/*
 * Loads one cache map file on the service's worker thread, where requests queue and run one at a
 * time. The map is made available through AudioCacheService before anyone is told. The reply's
 * action suffix gives the outcome. MERGE_AND_DELETE is echoed unchanged, and is false when the
 * request lacked it.
 */
package com.velsalor.avb;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file named by FILENAME and registers the map under that name with
 * AudioCacheService. Answers with a LOADED, FILE_NOT_FOUND or ERROR broadcast that carries
 * FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // A null intent sends no broadcast at all.
        if (intent == null)
        {
            return;
        }
        String key = intent.getStringExtra("com.velsalor.avb.extra.FILENAME");
        String result;
        try
        {
            // Registration happens before the broadcast, so a receiver of LOADED can already fetch
            // the map by FILENAME. FileNotFoundException is caught ahead of IOException because it
            // is a subclass of it. A malformed file comes out of load as IOException and gives
            // ERROR.
            AudioCacheService.registerCache(key, AudioCacheMap.load(this, key));
            result = "LOADED";
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.velsalor.avb.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velsalor.avb.extra.FILENAME", key);
        broadcast.putExtra("com.velsalor.avb.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.velsalor.avb.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
