/*
 * Deletes each given path in a one-shot AsyncTask on a worker thread, then hands the combined
 * result to the listener on the main thread.
 */
package com.velsalor.avb;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files whose paths it is given off the main thread, then tells its listener on the
 * main thread whether they are all gone.
 */
public class FileExistenceChecker extends AsyncTask<String, Void, Boolean>
{
    public interface Listener
    {
        void onResult(boolean gone);
    }

    private final Listener listener;

    public FileExistenceChecker(final Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... paths)
    {
        boolean gone = true;
        for (String path : paths)
        {
            File file = new File(path);
            file.delete();
            // Existence is checked after the delete instead of using its result, so a path that
            // never existed counts as gone; every path is tried, and no paths give true.
            gone &= !file.exists();
        }
        return gone;
    }

    @Override
    protected void onPostExecute(final Boolean gone)
    {
        listener.onResult(gone);
    }
}
