/*
 * Saves one registered map per request on the service's worker thread; requests queue and run one
 * at a time. The notification goes up in onCreate, before any request runs. It goes away when the
 * IntentService stops itself once its queue is empty. A key with no registered map, or a failed
 * write, gives ERROR; no exception reaches the sender.
 */
package com.velsalor.avb;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the file of that name.
 * Started as a foreground service, it shows a notification while it runs. Answers with a SAVED
 * or ERROR broadcast that carries FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the services that write cache files, on the channel AudioCacheService
     * creates.
     */
    static Notification savingNotification(final Context context)
    {
        // AudioCacheUpdater uses it too, so both writing services show the same text and icon;
        // setOnlyAlertOnce keeps repeated posts quiet.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.status_saving_cache))
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .build();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String key = intent.getStringExtra("com.velsalor.avb.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(key);
        String result = "ERROR";
        // getCache gives null for a name that was never registered. The file is then left as it is
        // and the reply is ERROR.
        if (map != null)
        {
            try
            {
                map.save(this, key);
                result = "SAVED";
            }
            catch (IOException e)
            {
            }
        }

        Intent broadcast = new Intent("com.velsalor.avb.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velsalor.avb.extra.FILENAME", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
