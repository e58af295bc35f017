/*
 * Downloads the file at one URL on a background thread and saves it as my.apk, in the app cache
 * directory or, failing that, the public downloads folder. onPreExecute shows a progress dialog,
 * doInBackground streams the bytes and publishes a percentage, and onPostExecute reports the
 * result through the Complete callback. The background and UI steps share state through the fields
 * filePath and last, so onPostExecute decides success only by whether last was set. On failure an
 * alert is shown and the callback runs with false only after the user presses its button.
 */
package ag.common.tools;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFileFromURL extends AsyncTask<String, String, String> {

    public static final String TAG = DownloadFileFromURL.class.getSimpleName();
    /**
     * Created in onPreExecute; onProgressUpdate and onPostExecute both use it, so the task must
     * run through AsyncTask.execute for it to exist.
     */
    protected ProgressDialog pDialog;
    /**
     * Set during doInBackground and handed to the callback in both branches, so on an early
     * failure it may be null or may lack the file name.
     */
    protected String filePath;
    protected Complete mLoader;
    protected String md5;
    /**
     * A non-null value means the download failed; onPostExecute picks its branch from this field,
     * not from the returned string.
     */
    protected Exception last = null;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pDialog = WinTools.progressDialogWithState("Загрузка");
        pDialog.show();

    }

    public DownloadFileFromURL(Complete callback) {
        mLoader = callback;
    }

    /**
     * Downloading file in background thread
     */

    @Override
    protected String doInBackground(String... f_url) {
        int count;
        try {

            // Only the first argument is used. If none is given, the array access throws inside
            // the try and is recorded as a failure like any other error.
            URL url = new URL(f_url[0]);
            URLConnection connection = url.openConnection();
            connection.connect();
            // getting file length
            int lengthOfFile = connection.getContentLength();

            // input stream to read file - with 8k buffer
            InputStream input = new BufferedInputStream(url.openStream(), 8192);

            // Output stream to write file
            // сначала кэш, если его нет - папка загрузок

            filePath = "" + WinTools.getActivity().getCacheDir();

            // The cache directory is tried first; the downloads folder is used only when the cache
            // path is not a directory.
            File cacheDir = new File(filePath);

            if (!cacheDir.isDirectory()) {
                filePath = "" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                File downloadDir = new File(filePath);
                if (!downloadDir.exists())
                    downloadDir.mkdir();
                // mkdir creates only the last path segment, so mkdirs is tried next; if the folder
                // still does not exist, the path falls back to /tmp/.
                if (!downloadDir.exists()) {
                    Log.i(TAG, "mkdirs:" + filePath);
                    downloadDir.mkdirs();
                    if (!downloadDir.exists())
                        filePath = "/tmp/";
                }
            }
            // The file name is fixed, so each download replaces the previous one, and the old file
            // is deleted first.
            filePath += "/my.apk";
            File outputFile = new File(filePath);

            if (outputFile.exists()) {
                Log.i(TAG, "delete old:" + filePath);
                outputFile.delete();
            }
            OutputStream output = new FileOutputStream(filePath);


            byte data[] = new byte[1024];

            long total = 0;

            // Progress is the running byte total as a percentage of the reported length, e.g.
            // 512000 of 1024000 bytes gives "50", which onProgressUpdate parses back to an int.
            while ((count = input.read(data)) != -1) {
                total += count;
                // publishing the progress....
                // After this onProgressUpdate will be called
                publishProgress("" + (int) ((total * 100) / lengthOfFile));

                output.write(data, 0, count);
            }

            // flushing output
            output.flush();

            // closing streams
            output.close();
            input.close();

        } catch (Exception e) {
            // Every exception is caught here, logged and kept in last; nothing is rethrown, so the
            // task always reaches onPostExecute.
            Log.i(TAG, "Error: " + e.getMessage());
            Log.e("Error: ", e.getMessage());
            last = e;
        }

        // The return value is not used; onPostExecute reads the fields instead.
        return null;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        // setting progress percentage
        pDialog.setIndeterminate(false);
        pDialog.setProgress(Integer.parseInt(progress[0]));
    }

    @Override
    protected void onPostExecute(String val) {
        if (last != null) {
            WinTools.alert("Ошибка", "Попробуйте вставить флешкарту.", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mLoader != null) mLoader.onComplete(filePath, false);
                }
            });
        } else {
            // dismiss the dialog after the file was downloaded
            Log.i(TAG, "apk:" + filePath);
            // The dialog is dismissed only on success, right before the callback gets the saved
            // path.
            pDialog.dismiss();
            if (mLoader != null) mLoader.onComplete(filePath, true);
        }

    }

    /**
     * Receives the saved file path and whether the download finished without an exception.
     */
    public interface Complete {
        void onComplete(String path, boolean complete);
    }

}
