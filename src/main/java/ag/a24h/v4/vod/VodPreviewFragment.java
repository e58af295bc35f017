/*
 * Shows a thumbnail of the target frame while the user seeks. "seekChanged" positions are snapped
 * to 10-second steps and passed through a handler to imageLoad. imageLoad downloads the matching
 * image from the base held in VodPlayerFragment.stream, one download at a time, and announces
 * "previewSeek" once the image is set or when none is available. The view is hidden by
 * "hidePreview", or once "vodProgress" shows playback past the previewed time after a seek whose
 * data has arrived.
 */
package ag.a24h.v4.vod;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.a24h.common.BaseFragment;
import ag.common.tools.DownloadBitmapTask;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class VodPreviewFragment extends BaseFragment {
    public static final String TAG = VodPreviewFragment.class.getSimpleName();

    protected ImageView mImage;

    protected Video mVodVideo;
    protected Video.Episode mEpisode;
    protected DownloadBitmapTask task;

    private final Handler mSeekHandler = new Handler();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_vod_preview, container, false);

        init();
        mImage = mMainView.findViewById(R.id.preview);

        return mMainView;
    }

    /**
     * nLastUpdate is the latest snapped target in milliseconds, which a finished download checks
     * against and follows.
     */
    protected long nLastUpdate = 0, nLastUpdateTime = 0, nImageLastLoad = 0;

    /**
     * Posted with no delay after any pending copy is removed, so a burst of changes ends in one
     * load of the newest target.
     */
    private final Runnable mSeekRunnable = new Runnable() {
        public void run() {
            imageLoad(nLastUpdate);

        }
    };


    /**
     * isSeeked and bSeekPlayData are set by "seek"; the player's "seekData" clears bSeekPlayData,
     * and the next qualifying progress clears isSeeked. previewSeekStart holds the last time
     * announced by "previewSeek".
     */
    protected boolean isSeeked = false;
    protected long previewSeek = 0, previewSeekStart = 0;

    protected long nSeekFocus = 0;

    protected boolean bSeekPlayData = false;

    /**
     * Needs the player to have loaded a stream first, since the image base is read from its static
     * field; a time of zero is ignored.
     */
    protected void imageLoad(long nTime) {
        if (nTime == 0)
            return;

        // Milliseconds become whole seconds for the file name: 70000 gives xpos 700 and pos 70, so
        // the URL is the base followed by "70.jpg".
        float xpos = Math.round(nTime / 100f);
        int pos = Math.round(xpos / 10);

        if (VodPlayerFragment.stream.img.isEmpty()) {
            // Если не будет картинки, то считаю, что перемотка произошла
            action("previewSeek", nTime);
        } else {

            String sImgUrlSrc = VodPlayerFragment.stream.img;
            sImgUrlSrc += pos + ".jpg";

            final String sImgUrl = sImgUrlSrc;

            // A request made while a download runs is dropped; when that download finishes, it
            // loads nLastUpdate if that differs from the time it fetched.
            if (task == null) {
                Log.i(TAG, xpos + "   SeekImage:" + sImgUrl);

                task = (DownloadBitmapTask) new DownloadBitmapTask(null, new DownloadBitmapTask.Loader() {
                    @Override
                    public void onLoad(Bitmap bmImage) {

                        Log.i(TAG, "SeekImage:Time: " + nTime + " != " + nLastUpdate);

                        // A failed download counts, like a missing image, as a seek done; a
                        // target that changed meanwhile is loaded next.
                        if (bmImage == null) {
                            Log.i(TAG, "SeekImage:null");
                            action("previewSeek", nTime);
                            task = null;
                            if (nLastUpdate != nTime)
                                imageLoad(nLastUpdate);
                        } else {


                            // The view is made visible only while seek focus is 1; otherwise the
                            // bitmap is set on a view that may stay hidden.
                            if (nSeekFocus == 1)
                                mMainView.setVisibility(View.VISIBLE);

                            Log.i(TAG, "Preview image url: " + sImgUrl + " time:" + nTime);


                            mImage.setImageBitmap(bmImage);
                            action("previewSeek", nTime);
                            task = null;
                            if (nLastUpdate != nTime) {
                                imageLoad(nLastUpdate);
                                previewSeek = nTime;

                            }
                        }
                    }
                }).execute(sImgUrl);
            }
        }
    }

    protected void onEvent(String action, long value, Intent intent) {
        super.onEvent(action, value, intent);
        switch (action) {
            case "vodVideo":
                mVodVideo = (Video) intent.getSerializableExtra("obj");
                if (value != 0)
                    mEpisode = mVodVideo.get(value);
                break;

            case "seekChanged":
                // Отсекаю 1 сек. То есть события происходящие с одной секундой игнорировать
                if ((Math.round(value / 1000) != nLastUpdate / 1000)) {
                    nLastUpdate = Math.round(value / 10000) * 10000;
                    mSeekHandler.removeCallbacks(mSeekRunnable);
                    mSeekHandler.postDelayed(mSeekRunnable, 0);
                }

                break;

            case "seekFocus":
                nSeekFocus = value;
                break;
            case "showIdle":
                if (!isSeeked)
                    Log.i(TAG, "isSeeked:" + isSeeked);

                break;

            case "seek":
                isSeeked = true;
                bSeekPlayData = true;
                break;

            case "seekData":
                bSeekPlayData = false;
                break;

            case "previewSeek":
                previewSeekStart = value;
                break;

            case "hidePreview":
                Log.i(TAG, "hidePreview");
                hide();
                break;

            case "vodProgress":
                // Hides after 100 ms only when the preview is visible, a seek is pending, its
                // stream data has arrived, and playback has passed the previewed time.
                if (mMainView.getVisibility() == View.VISIBLE && !bSeekPlayData && isSeeked && value > previewSeekStart) {
                    Log.i(TAG, "vod preview: " + previewSeek + " play:" + value + "  diff:" + (previewSeekStart - value));
                    isSeeked = false;

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hide();
                        }
                    }, 100);

                }
                break;
        }
    }

    /**
     * Clears the bitmap as well, so the old frame is not shown when the view next appears.
     */
    protected void hide() {
        Log.i(TAG, "hide");
        mMainView.setVisibility(View.GONE);
        mImage.setImageDrawable(null);
    }
}
