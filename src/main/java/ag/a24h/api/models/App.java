/*
 * Fetches the current release record for this app from the "appmanager/apps/<app id>/current"
 * endpoint, parses it with Gson and passes it to an AppLoader. Calling update on that record shows
 * a progress dialog and downloads its file URL, and this object receives the download's completion
 * callback. When the download finishes, the file's MD5 is compared with the md5 field. A match
 * starts the package installer and exits the process, while a mismatch or exception reports false
 * through the stored AppUpdate.
 */
package ag.a24h.api.models;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.DownloadFileFromURL;
import ag.common.tools.WinTools;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class App extends DataObject implements DownloadFileFromURL.Complete{
    final protected static String TAG = App.class.getSimpleName();
    @SerializedName (value = "id")
    public int id;
    @SerializedName (value = "file")
    public String file;
    @SerializedName (value = "md5")
    public String md5;
    @SerializedName (value = "version")
    public int version;
    @SerializedName (value = "status")
    public String status;

    /**
     * Static, so it is shared by every instance; update assigns it and onComplete dismisses it, so
     * onComplete expects update to have run first.
     */
    protected static ProgressDialog pd;

    protected static AppUpdate appUpdate;

    public App() {}

    public interface AppLoader extends ResponseObject.LoaderResult {
        abstract void onLoad(App obj);
    }

    /**
     * The app id is read from a string resource; JSON that Gson cannot parse is reported to the
     * loader as error code 404 with a null message.
     */
    public static void checkUpdate(final AppLoader loaderOne) {

        String id = WinTools.getActivity().getString(R.string.app_id);
        DataSource.call(new String[] {"appmanager", "apps", id, "current"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                try {
                    Gson gson = new Gson();
                    App obj = gson.fromJson(json, App.class);
                    if (loaderOne != null)
                        loaderOne.onLoad(obj);
                } catch ( JsonSyntaxException e) {
                    loaderOne.onError (404, null);
                }
            }
            @Override
            public void onError(int code, Message err) {
                loaderOne.onError (code, err);
            }
        },null);
    }

    public interface AppUpdate {
        abstract void onComplete(boolean res);

    }

    /**
     * Stores the listener and shows the dialog before starting the download, because onComplete
     * reads both statics.
     */
    public void update(AppUpdate appUp) {
        appUpdate = appUp;

        pd = WinTools.progressDialog (WinTools.getActivity().getString (R.string.dialog_check_update));

        pd.show();

        Log.i (TAG, "url:" + file);

        new DownloadFileFromURL(this).execute(file);
    }

    /**
     * Reads the file through MD5 in 8192-byte chunks and returns the digest as 32 lowercase hex
     * digits; returns null if MD5 is unavailable or the file cannot be opened, and throws
     * RuntimeException on a read error.
     */
    public String calculateMD5(String fname) {
        File updateFile = new File(fname);
        updateFile.setReadable(true, false);

        String res = null;
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Exception while getting digest", e);
            return res;
        }

        InputStream is;
        try {
            is = new FileInputStream(updateFile);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Exception while getting FileInputStream", e);
            return res;
        }

        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            // Signum 1 keeps the value non-negative; toString drops leading zeros, so a digest
            // whose first byte is 0x0a gives 31 digits, and the padding below restores the leading
            // 0.
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            // Fill to 32 chars
            return String.format("%32s", output).replace(' ', '0');
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception on closing MD5 input stream", e);
            }
        }

    }

    @Override
    public void onComplete (String fname, boolean res) {
        Log.i (TAG, "download:" + fname);
        pd.dismiss();
        // If calculateMD5 returns null, equals throws, and the catch sets res to false, as it does
        // for any other exception.
        if (res) try {
            String md5 = calculateMD5(fname);
            if (md5.equals(this.md5)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.fromFile(new File(fname));

                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                WinTools.getActivity().startActivity(intent);

                // The process exits right after the installer is started, so appUpdate is never
                // called on success.
                System.exit (0);
                return;
            } else {
                res = false;
            }
        } catch (Exception e) {
            res = false;
        }

        if (appUpdate != null) appUpdate.onComplete (res);

    }

}
