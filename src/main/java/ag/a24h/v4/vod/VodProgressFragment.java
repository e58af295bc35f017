/*
 * Shows the title's length, a progress bar and a time label, fed by the player's "duration" and
 * "vodProgress" events and by "seekChanged" from seeking. All values are milliseconds. The label
 * shows either the seek target or the playback position, depending on the global seek mode.
 */
package ag.a24h.v4.vod;

import ag.a24h.R;
import ag.a24h.common.BaseFragment;
import ag.a24h.tools.DataMain;
import ag.common.tools.TimeFunc;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;
import java.util.TimeZone;

public class VodProgressFragment extends BaseFragment {
    public static final String TAG = VodProgressFragment.class.getSimpleName();

    protected ProgressBar mProgress;
    protected TextView mStart, mDuration;
    protected long duration;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_vod_progress, container, false);

        init();

        mProgress = mMainView.findViewById(R.id.progress);
        mStart = mMainView.findViewById(R.id.start);
        mDuration = mMainView.findViewById(R.id.duration);

        return mMainView;
    }

    protected void onEvent(String action, long value, Intent intent) {
        super.onEvent(action, value, intent);
        switch (action) {
            case "duration":
                duration = value;

                mProgress.setMax((int) value);
                // The default zone's raw offset is subtracted, so a formatter working in that zone
                // prints the millisecond count as time from midnight; 5400000, for example, shows
                // as one and a half hours.
                mDuration.setText(TimeFunc.timeShort3().format(value - TimeZone.getDefault().getRawOffset()));
                break;


            case "seekChanged":
                nSeekPosition = value;
                showSeek();
                break;

            case "vodProgress":
                mProgress.setProgress((int) value);
                nProgress = value;
                showSeek();

                break;
        }
    }

    protected long nSeekPosition = 0, nProgress = 0;

    /**
     * A nonzero seek mode shows where the user is seeking, and zero shows the actual position.
     * Both events call this method, so the label follows whichever value is active.
     */
    protected void showSeek() {
        if (DataMain.instance().getSeekMode() != 0)
            mStart.setText(TimeFunc.timeShort3().format(new Date(nSeekPosition - TimeZone.getDefault().getRawOffset())));
        else
            mStart.setText(TimeFunc.timeShort3().format(new Date(nProgress - TimeZone.getDefault().getRawOffset())));
    }
}
