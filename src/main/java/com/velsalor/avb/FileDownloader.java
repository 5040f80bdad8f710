/*
 * Downloads one URL per queued intent on the IntentService worker thread. It writes to a sibling
 * ".part" file and renames it into place on success. Each request's progress and outcome go out as
 * local broadcasts whose action ends in the stage name and whose extras repeat the request's.
 * Cancellation uses a map from URI to cancel time. onStartCommand fills it on the main thread as
 * soon as a cancel arrives, and the worker polls it before starting, between reads and after a
 * failure, so a cancel can stop a download that is already running.
 */
package com.velsalor.avb;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches FROM_URI over HTTP to the file TO_PATH, sending ACCEPT_HEADER as the Accept header and
 * refusing an answer whose type is one of UNACCEPTABLE_MIME_TYPES. An existing file is kept unless
 * OVERWRITE is set. The file appears only once it is complete.
 * <br/><br/>
 * Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES, -1 when unknown), then
 * DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE); each carries the request's extras
 * (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT, ...) along.
 * <br/><br/>
 * A CANCEL intent for FROM_URI cancels its downloads requested up to the cancel's TIMESTAMP,
 * running or queued.
 */
public class FileDownloader extends IntentService
{
    static final String ACTION_CANCEL = "com.velsalor.avb.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.velsalor.avb.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.velsalor.avb.extra.TIMESTAMP";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** URI to the TIMESTAMP of its latest cancel. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * A cancel is taken here, on the main thread, since queued behind the download it is meant
     * for it would come too late.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA_FROM_URI) != null)
        {
            // A cancel without TIMESTAMP counts as Long.MAX_VALUE and so covers every request for
            // the URI, and a later cancel replaces the earlier time. Entries are never removed, so
            // the stored time also applies to requests handled afterwards.
            cancels.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(final Intent request)
    {
        Long cancelTime = cancels.get(request.getStringExtra(EXTRA_FROM_URI));
        // Covers requests made at or before the cancel: with a cancel at 1000, a request stamped
        // 900 or 1000 is cancelled and one stamped 1100 is not. A request without TIMESTAMP counts
        // as 0, so any cancel for its URI covers it.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // Cancel intents are queued like any other and arrive here after onStartCommand has
        // recorded them, so they are just dropped.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
        {
            return;
        }
        final String uri = intent.getStringExtra(EXTRA_FROM_URI);
        final File file = new File(intent.getStringExtra("com.velsalor.avb.extra.TO_PATH"));
        // An existing target is reported as DOWNLOADED without touching the network and before any
        // cancel is checked.
        if (file.exists() && !intent.getBooleanExtra("com.velsalor.avb.extra.OVERWRITE", false))
        {
            send("DOWNLOADED", intent);
            return;
        }
        if (isCancelled(intent))
        {
            send("CANCELLED", intent);
            return;
        }
        send("DOWNLOADING", intent);

        // Bytes go to this sibling file, so the target path exists only after a complete download
        // is renamed.
        final File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.velsalor.avb.extra.ACCEPT_HEADER");
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 2xx counts as success; the IOException lands in the catch below and becomes an
            // ERROR broadcast unless the request was cancelled.
            if (code < 200 || code > 299)
            {
                throw new IOException(getString(R.string.download_http_error, uri, code));
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra("com.velsalor.avb.extra.UNACCEPTABLE_MIME_TYPES");
            // The media type is compared without parameters and lower-cased: "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg", so list entries must be bare lower-case
            // types.
            if (type != null && unacceptable != null
                && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
            {
                throw new IOException(getString(R.string.download_unacceptable_type, uri, type));
            }

            // getContentLength gives -1 when the length is unknown, and TOTAL_BYTES passes that
            // on.
            long total = connection.getContentLength();
            long done = 0;
            // Starting one interval in the past makes the first chunk report progress at once.
            long lastReport = -PROGRESS_INTERVAL_MILLIS;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try
            {
                byte[] buffer = new byte[8192];
                // The cancel map is checked before every read, so a running download stops at the
                // next read after a cancel arrives.
                for (int n; !isCancelled(intent) && (n = in.read(buffer)) > 0; )
                {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastReport >= PROGRESS_INTERVAL_MILLIS)
                    {
                        lastReport = now;
                        Intent progress = broadcast("PROGRESS", intent);
                        progress.putExtra("com.velsalor.avb.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.velsalor.avb.extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            finally
            {
                out.close();
                in.close();
            }
            // Checked again because the loop also ends on cancel; the partial file is then deleted
            // instead of renamed.
            if (isCancelled(intent))
            {
                part.delete();
                send("CANCELLED", intent);
            }
            else if (part.renameTo(file))
            {
                send("DOWNLOADED", intent);
            }
            else
            {
                throw new IOException(getString(R.string.download_not_written, uri, file.getPath()));
            }
        }
        catch (IOException e)
        {
            part.delete();
            // A failure after a cancel is reported as CANCELLED rather than ERROR.
            if (isCancelled(intent))
            {
                send("CANCELLED", intent);
            }
            else
            {
                Intent error = broadcast("ERROR", intent);
                error.putExtra("com.velsalor.avb.extra.ERROR_MESSAGE", e.getMessage() != null
                    ? e.getMessage() : getString(R.string.download_failed, uri));
                LocalBroadcastManager.getInstance(this).sendBroadcast(error);
            }
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private Intent broadcast(final String what, final Intent request)
    {
        Intent intent = new Intent("com.velsalor.avb.FileDownloader.broadcast." + what);
        // Local broadcasts match by IntentFilter rules, where every category of the intent must be
        // listed in the filter, so receivers have to declare CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers can tell which download a broadcast is about
        // and get AUTOPLAY and the other extras back.
        intent.putExtras(request);
        return intent;
    }

    private void send(final String what, final Intent request)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(what, request));
    }
}
