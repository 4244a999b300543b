/*
 * Deletes the given paths on a background thread and reports one overall result to an optional
 * callback on the main thread.
 */
package com.mivorio.dev739265.app951308;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background, then tells the callback on the main thread whether every one
 * of them is gone. A file that is already missing counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onFinished(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths the result is true.
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A failed delete only clears success; the loop goes on, so every path is still tried.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onFinished(success);
        }
    }
}
