package com.torvevio.nad.apps;

import android.os.AsyncTask;

import java.io.File;

/**
 * Checks in the background whether a file exists, and hands the answer to the callback on the
 * main thread.
 */
public class FileExistsTask extends AsyncTask<String, Void, Boolean> {
   
   private final DeleteCallback callback;
   
   public FileExistsTask(DeleteCallback callback)
   {
      this.callback = callback;
   }
   
   @Override
   protected Boolean doInBackground(String... filepaths)
   {
      return new File(filepaths[0]).exists();
   }
   
   @Override
   protected void onPostExecute(Boolean exists)
   {
      callback.onFileExists(exists);
   }
}
