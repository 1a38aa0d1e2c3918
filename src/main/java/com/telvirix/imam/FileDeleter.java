package com.telvirix.imam;

import android.os.AsyncTask;

import java.io.File;

//Deletes a file off the main thread and gives the result to a callback on the main thread.
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    //Told on the main thread whether the file was deleted
    public interface DeleteCallback {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteResult(deleted);
    }
}
