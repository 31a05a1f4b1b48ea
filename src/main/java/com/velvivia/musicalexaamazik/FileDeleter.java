/*
 * An AsyncTask that takes one path, deletes that file on the worker thread and passes the outcome
 * to its Listener in onPostExecute.
 */
package com.velvivia.musicalexaamazik;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the listener, on the main thread, whether it is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface Listener
    {
        void onComplete(boolean success);
    }

    private final Listener listener;

    public FileDeleter(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        File file = new File(paths[0]);
        // Only the first path is used. A file that was already missing counts as success, because
        // delete() returns false but exists() is then false as well.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        listener.onComplete(success);
    }
}
