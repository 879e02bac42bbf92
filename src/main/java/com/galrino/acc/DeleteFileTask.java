/*
 * Deletes files on a background thread and hands the combined result to the listener on the main
 * thread. The listener may be null, in which case the deletes happen and nothing is reported.
 */
package com.galrino.acc;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths in the background and reports whether all of them are
 * gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteResultListener
    {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public DeleteFileTask(DeleteResultListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;

        for (String path : paths)
        {
            // The &= keeps deleting after a failure; one path that cannot be deleted, including
            // one that does not exist, makes the whole result false, while no paths at all gives
            // true.
            success &= new File(path).delete();
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if (listener != null)
        {
            listener.onResult(success);
        }
    }
}
