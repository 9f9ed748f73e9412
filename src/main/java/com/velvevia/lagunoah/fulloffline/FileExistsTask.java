/*
 * Runs as an AsyncTask: doInBackground removes the file in the background, and onPostExecute hands
 * the resulting Boolean to the callback given at construction.
 */
package com.velvevia.lagunoah.fulloffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then tells the callback on the main
 * thread whether the file is gone.
 */
class FileExistsTask extends AsyncTask<String, Void, Boolean> {
    interface Callback {
        void onResult(boolean status);
    }

    private final Callback callback;

    FileExistsTask(final Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is used, so execute must be given at least one.
        final File file = new File(paths[0]);
        file.delete();
        // Success is judged by exists() after the delete, not by delete()'s own result, so a path
        // that never held a file also reports true.
        return !file.exists();
    }

    @Override
    protected void onPostExecute(final Boolean status) {
        callback.onResult(status);
    }
}
