/*
 * Deletes one file on an AsyncTask background thread and reports through Listener on the main
 * thread.
 */
package com.belvadex.rayyan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread; the listener hears the outcome on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Listener {
        void onComplete(boolean success);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; delete returns false when the file is missing or cannot be
        // deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null listener is allowed.
        if (listener != null) listener.onComplete(success);
    }
}
