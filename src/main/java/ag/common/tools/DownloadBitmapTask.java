package ag.common.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * Downloads and decodes a bitmap off the UI thread, sets it into the optional ImageView and hands
 * it to the Loader on the UI thread; the Loader gets null when the download or decoding fails.
 */
public class DownloadBitmapTask extends AsyncTask<String, Void, Bitmap> {

    public static final String TAG = DownloadBitmapTask.class.getSimpleName();
    private final WeakReference<ImageView> viewReference;

    private Loader mLoader = null;

    public DownloadBitmapTask(ImageView bmImage, Loader callback) {
        viewReference = new WeakReference<>(bmImage);
        this.mLoader = callback;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        Bitmap mIcon = null;
        InputStream in = null;
        try {
            in = new URL(urls[0]).openStream();
            mIcon = BitmapFactory.decodeStream(in);
        } catch (Exception | OutOfMemoryError e) {
            Log.i(TAG, "load failed: " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
        return mIcon;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        final ImageView imageView = viewReference.get();
        if (imageView != null && result != null) {
            imageView.setImageBitmap(result);
        }

        if (mLoader != null)
            mLoader.onLoad(result);
    }

    public interface Loader {
        void onLoad(Bitmap bmImage);
    }
}
