/*
 * Tries to delete each given path on a worker thread, then hands the combined result to the
 * callback on the main thread.
 */
package com.mivorio.dev781143.app1014473;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether every one was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onDeleted(boolean isSuccess);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean isSuccess = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is tried even after a failure. A path with
            // no file counts as a failure, and with no paths the result stays true.
            isSuccess &= new File(path).delete();
        }
        return isSuccess;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        if (callback != null) {
            callback.onDeleted(isSuccess);
        }
    }
}
