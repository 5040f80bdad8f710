package com.velsalor.avb;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file named by FILENAME and registers the map under that name with
 * AudioCacheService. Answers with a LOADED, FILE_NOT_FOUND, CANCELLED or ERROR broadcast that
 * carries FILENAME and MERGE_AND_DELETE back. A CANCEL intent cancels every load of this
 * instance that has not answered yet.
 */
public class AudioCacheLoader extends IntentService
{
    static final String ACTION_CANCEL = "com.velsalor.avb.AudioCacheLoader.action.CANCEL";

    private volatile boolean cancelled;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    /**
     * A cancel is taken here, on the main thread, since queued behind the load it is meant for it
     * would come too late.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
        {
            return;
        }
        String key = intent.getStringExtra("com.velsalor.avb.extra.FILENAME");
        String result;
        try
        {
            AudioCacheMap map = AudioCacheMap.load(this, key);
            if (cancelled)
            {
                result = "CANCELLED";
            }
            else
            {
                AudioCacheService.registerCache(key, map);
                result = "LOADED";
            }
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
