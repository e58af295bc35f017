/*
 * Fetches an image from a URL on a background thread, decodes it into a Bitmap and shows it in an
 * ImageView. The one-argument constructor holds the view only through a weak reference. The
 * two-argument form also keeps a strong reference and a callback that runs after the image is set.
 */
package ag.common.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

    public static final String TAG= DownloadImageTask.class.getSimpleName();
    /**
     * Does not keep the view alive; if it has been collected by the time the task ends, this path
     * sets nothing.
     */
    private final WeakReference<ImageView> viewReference;
    ImageView bmImage;

    private Loader mLoader = null;

    public DownloadImageTask(ImageView bmImage) {
        viewReference = new WeakReference<>(bmImage);
    }

    public DownloadImageTask(ImageView bmImage, Loader callback) {
        this.bmImage = bmImage;
        viewReference = new WeakReference<>(bmImage);
        this.mLoader = callback;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        String urlImages = urls[0];
        Bitmap mIcon = null;
        try (InputStream in = new URL(urlImages).openStream()) {
            // Any exception or OutOfMemoryError leaves mIcon null, and null is returned.
            mIcon = BitmapFactory.decodeStream(in);
        } catch (Exception | OutOfMemoryError e) {
            Log.i(TAG,"out of memory");
        }
        return mIcon;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        final ImageView imageView = viewReference.get();
        if (imageView != null) {
            // This also runs when result is null, which clears the view's image.
            imageView.setImageBitmap(result);
        }

        if( result != null && bmImage != null )
        {
            bmImage.setImageBitmap(result);
        }

        if( mLoader != null )
            mLoader.onLoad(bmImage);
    }

    public interface Loader {
        public void onLoad(final ImageView img);
    }
}
