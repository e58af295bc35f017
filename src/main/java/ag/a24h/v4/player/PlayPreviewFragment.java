/*
 * Shows a still frame from the current stream for a seek position. The frame is loaded from a URL
 * made of the stream's img prefix, the time in seconds and ".jpg". Seek changes store the newest
 * time and repost mSeekRunnable, so imageLoad runs with the latest value. Only one download runs
 * at a time, and a request made while another is running is dropped, not queued. A loaded frame is
 * drawn only while the view is visible, and its time is sent as "previewTime". Progress past the
 * shown frame, "hidePreview" and "endSeek" hide the view again.
 */
package ag.a24h.v4.player;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.BaseFragment;
import ag.a24h.tools.DataMain;
import ag.common.tools.DownloadBitmapTask;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Date;

public class PlayPreviewFragment extends BaseFragment {

    public static final String TAG = PlayPreviewFragment.class.getSimpleName();
    protected Schedule mGuide;
    protected Channel mChannel;
    protected ImageView mImage;
    /**
     * Non-null while a download is running; the callback resets it on both a null and a loaded
     * bitmap, which lets the next imageLoad start another download.
     */
    protected DownloadBitmapTask tasks;
    private final Handler mSeekHandler = new Handler();
    /**
     * nLastUpdate is the newest seek time in seconds, read by mSeekRunnable when it runs.
     */
    protected long nLastUpdate = 0, nLastUpdateTime = 0, nImageLastLoad = 0;
    private final Runnable mSeekRunnable = new Runnable() {
        @Override
        public void run() {
            imageLoad(nLastUpdate);
        }
    };
    /**
     * Seconds of the frame now drawn; the "progress" case multiplies it by 1000 and compares it
     * with the playback position.
     */
    protected long nShowTime=0;

    @Override
    public void onResume() {
        super.onResume();
        if (Channel.Stream.current != null) {
            // With a current stream on resume, "pause" is sent and the frame from 30 seconds
            // before the current wall-clock second is requested.
            long resumeTime = System.currentTimeMillis() / 1000 - 30;
            action("pause", 0);
            imageLoad(resumeTime);
        }
    }


    protected void imageLoad(final long nTime) {
        if (nTime == 0)
            return;
        final long start = System.currentTimeMillis();
        Log.i(TAG, "seekChanged:" + nTime + " preview:" + TimeFunc.timeShort().format(nTime * 1000));
        final String sImgUrl = Channel.Stream.current.img + nTime + ".jpg";
        // If a download is already running, this request is dropped and is not retried when that
        // download finishes.
        if (tasks == null) {

            Log.i(TAG, "Preview url:" + sImgUrl);
            tasks = (DownloadBitmapTask) new DownloadBitmapTask(null, new DownloadBitmapTask.Loader() {
                @Override
                public void onLoad(Bitmap bmImage) {
                    if (bmImage == null) {
                        Log.i(TAG, "SeekImage:null");
                        tasks = null;
                    } else {
                        // A frame that arrives after the view was hidden is not drawn and
                        // nShowTime keeps the older time, but "previewTime" is still sent.
                        if (mMainView.getVisibility() == View.VISIBLE) {
                            mImage.setImageBitmap(bmImage);
                            nShowTime = nTime;
                        }
                        action("previewTime", nTime);
                        Log.i(TAG, "seekChanged:" + nTime + " view:" + TimeFunc.timeShort().format(nTime * 1000));
                        Log.i(TAG, "seekChange: " + nTime);
                        Log.i(TAG, nTime + " time:" + TimeFunc.dateFormat().format(new Date(nTime * 1000)) + " time load: " + (System.currentTimeMillis() - start) + " sImgUrl " + sImgUrl);
                        tasks = null;
                    }
                }
            }).execute(sImgUrl);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_play_preview, container, false);
        mImage = mMainView.findViewById(R.id.preview);
        return mMainView;
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        super.onEvent(action, value, intent);
        switch (action) {
            case "guideUpdate":
                mGuide = DataMain.instance().getGuide();
                break;

            case "channel":
                mChannel = DataMain.instance().get((int) value);
                if (mChannel != null) {
                    int display_format = GlobalVar.GlobalVars().getPrefInt("display_format");
                    // 4:3 channels get a width of 980 for display formats 1 and 4 and 1280
                    // otherwise. Any other ratio, or a null ar, gets 1280. Height is always 720,
                    // and every size goes through GlobalVar.scaleVal.
                    if (mChannel.ar != null && mChannel.ar.equals("4:3")) {
                        if (display_format == 1 || display_format == 4)
                            mImage.getLayoutParams().width = GlobalVar.scaleVal(980);
                        else
                            mImage.getLayoutParams().width = GlobalVar.scaleVal(1280);
                    } else
                        mImage.getLayoutParams().width = GlobalVar.scaleVal(1280);
                    mImage.getLayoutParams().height = GlobalVar.scaleVal(720);
                }
                break;

            case "seekChanged":
                nLastUpdate = value;
                // Removing before posting with no delay merges seek events handled before the
                // handler runs into one imageLoad with the latest value.
                mSeekHandler.removeCallbacks(mSeekRunnable);
                mSeekHandler.postDelayed(mSeekRunnable, 0);
                break;

            case "seekFocus":
                Log.i(TAG, "seekFocus:" + value);
                // Only a non-zero value shows the view; 0 leaves visibility as it is.
                if (value != 0) {
                    mMainView.setVisibility(View.VISIBLE);
                }
                break;
            case "progress":
                // Hides the view when it is visible, seek mode is 0 and the position is more than
                // 100 ms past the drawn frame. For example, nShowTime 120 becomes 120000, so
                // progress 120101 hides it and 120100 does not.
                if ((mMainView.getVisibility() == View.VISIBLE) &&
                        (DataMain.instance().getSeekMode() == 0)&&
                        (value - (nShowTime*1000)>100)) {
                    Log.i(TAG, "progress:"+value+"  view hide:"+nShowTime);

                    mMainView.setVisibility(View.GONE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mImage.setImageDrawable(null);
                        }
                    }, 100);
                }
                break;
            case "hidePreview":
            case "endSeek":
                // Unlike the delayed clear on progress, these events hide the view and drop the
                // bitmap at once.
                mMainView.setVisibility(View.GONE);
                mImage.setImageDrawable(null);
                break;
        }

    }


}
