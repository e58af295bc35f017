/*
 * Shows the current time in this fragment's view and in the activity's timerChannel view,
 * refreshed on a background tick. A java.util.Timer fires every 100 ms. Each tick adds to the
 * seconds counter and posts a message to mHandler, whose handleMessage calls showDate. showDate
 * formats the time and writes it only when the text has changed. onEvent stores the playback
 * progress and seek position it receives from app events, and a "previewTime" event in seek mode
 * also refreshes the time.
 */
package ag.a24h.frame;

import ag.a24h.R;
import ag.a24h.common.BaseFragment;
import ag.a24h.tools.DataMain;
import ag.common.tools.TimeFunc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class TimerView extends BaseFragment {

    public static final String TAG = TimerView.class.getSimpleName();

    protected View mMainView;

    protected long nProgress , nProgressSeek;

    Timer timer;
    float seconds = 0;

    protected TextView timerView;

    /**
     * Built with the no-argument constructor, so messages run on the thread that created the
     * fragment. The timer thread only posts here and never touches views itself.
     */
    public Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            showDate();
        }
    };


    /**
     * Builds the label from the accumulated seconds. postInvalidate requests a redraw and may be
     * called off the UI thread.
     */
    void updateTimer() {
        TextView textView = mMainView.findViewById(R.id.timerView);
        if (textView != null) {
            textView.setText("Score: 10 - Time: " + seconds + " seconds");
            textView.postInvalidate();
        }
    }


    /**
     * Holds the last text written. With a 100 ms tick, most calls produce the same text and skip
     * the view updates.
     */
    String lastStr = "";
    protected void showDate() {

        String str = TimeFunc.dataShort().format(System.currentTimeMillis());

        if (!lastStr.equals(str)) {
            timerView.setText(str);
            lastStr = str;

            if (getActivity() != null) {
                TextView timerChannel = getActivity().findViewById(R.id.timerChannel);
                timerChannel.setText(str);
            }
        }
    }

    @Override
    protected void onEvent(String action, long param, Intent intent) {

        switch (action) {

            case "previewTime":
                // A zero param is ignored, so the stored seek position keeps its last real value.
                if (param != 0) {
                    nProgressSeek = param;

                    if (DataMain.instance().getSeekMode() != 0) {
                        showDate();
                    }

                }

                break;
            case "progress":
                nProgress = param;
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mMainView = inflater.inflate(R.layout.fragment_timer_view, container, false);

        timerView = mMainView.findViewById( R.id.timerView);

        timer = new Timer();

        // The first run comes after 100 ms and then every 100 ms, so seconds grows by about 0.1
        // per tick, for example to 2.0 after twenty ticks.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                seconds = (float) (seconds + .1);
                mHandler.obtainMessage(1).sendToTarget();

            }
        }, 100, 100);

        return  mMainView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the timer thread. onCreateView makes a fresh Timer each time the view is rebuilt.
        timer.cancel();
    }
}
