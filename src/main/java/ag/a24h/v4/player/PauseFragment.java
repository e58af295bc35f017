/*
 * Fades a pause overlay in when playback pauses and out on any other play state. It keeps the
 * latest position from "progress" and the wall-clock moment from "loadTime". A pause within one
 * second of loadTime only logs. A later pause rounds the position down to a ten-second step, sends
 * it as "startTime" in milliseconds and passes it to imageLoad.
 */
package ag.a24h.v4.player;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.BaseFragment;
import ag.a24h.constant.PlayState;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.VideoMods;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class PauseFragment extends BaseFragment {

    public static final String TAG = PauseFragment.class.getSimpleName();
    protected Schedule mGuide;
    /**
     * Wall-clock milliseconds from the "loadTime" event, compared with System.currentTimeMillis
     * when a pause arrives.
     */
    protected long loadTime;
    protected PlayState playState;
    /**
     * currentTime holds the last "progress" value, read as milliseconds by the rounding in
     * onEvent.
     */
    protected long nRepeat = 0, nLast = 0, currentTime;
    protected ImageView mImage, pauseView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_pause, container, false);
        init();
        pauseView = mMainView.findViewById(R.id.pauseView);
        mImage = mMainView.findViewById(R.id.PreView);
        // The overlay starts fading to transparent as soon as the view is built, so it stays
        // hidden until a pause.
        pauseView.animate().alpha(0).setDuration(500);
        return mMainView;
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        long val;
        Channel mChannel;
        switch (action) {

            case "channel":
                val = intent.getLongExtra("value", 0);
                mChannel = DataMain.instance().get((int) val);
                if (mChannel != null) {
                    String display_list = GlobalVar.GlobalVars().getPrefStr("display_list");
                }
                break;
            case "loadTime":
                loadTime = value;
                break;
            case "playState":
                playState = PlayState.fromCode(value);

                Log.i(TAG, "state:" + playState + " loadTime:" + (System.currentTimeMillis() - loadTime));
                if (playState == PlayState.PAUSED) {
                    if ((System.currentTimeMillis() - loadTime) < 1000) {
                        Log.i(TAG, "seek hide:");
                    } else {
                        // Integer division floors to a ten-second step in seconds: currentTime
                        // 83500 gives 83500 / 10000 = 8, times 10 = 80, sent as startTime 80000.
                        val = 10 * (currentTime / 10000);
                        Log.i(TAG, "time:" + TimeFunc.dateFormat().format(val * 1000) + " tm:" + val);

                        action("startTime", val * 1000);
                        imageLoad(val);
                        pauseView.animate().alpha(1).setDuration(500);
                    }
                } else {
                    // Every state other than PAUSED fades the overlay out, including states the
                    // log line reports as null.
                    pauseView.animate().alpha(0).setDuration(500);

                }
                break;
            case "progress":
                currentTime = value;
                break;
            case "guideUpdate":
                mGuide = DataMain.instance().getGuide();
                break;
            case "showSearch":
            case "showArchive":
            case "showMenu":
                // Opening search, archive or menu hides the preview image, and nothing in this
                // class shows it again.
                mImage.setVisibility(View.GONE);
                break;
        }
    }

    protected void imageLoad(long nTime) {
        // A time of 0 returns before the counter logic, so nLast and nRepeat keep their values.
        if (nTime == 0)
            return;
        // nRepeat counts repeated requests for the same time and restarts at 0 when the time
        // changes.
        if (nLast != nTime) {
            nLast = nTime;
            nRepeat = 0;

        } else {
            nRepeat++;

        }

        VideoMods mVideoMode = GlobalVar.GlobalVars().videoMode();
        if (mVideoMode == VideoMods.UDP) {
        }
    }
}
