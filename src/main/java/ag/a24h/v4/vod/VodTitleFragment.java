/*
 * Shows the name of the current video item and a second line under it. On a "vodVideo" event it
 * reads the Video from the intent extra "obj". A value of 0 shows the video's description; any
 * other value is taken as an episode id and shows that episode's title, or an empty line when the
 * id is not found.
 */
package ag.a24h.v4.vod;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.a24h.common.BaseFragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class VodTitleFragment extends BaseFragment {

    public static final String TAG = VodTitleFragment.class.getSimpleName();
    protected TextView mTitleView;
    protected TextView mVideoTitleView;

    protected Video mVodVideo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_vod_title, container, false);
        // init runs before both text views are looked up, so they are still null while it runs.
        init();

        mTitleView = mMainView.findViewById(R.id.mainTitle);
        mVideoTitleView = mMainView.findViewById(R.id.videoTitle);
        return mMainView;
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        super.onEvent(action, value, intent);
        switch ( action ) {
            case "vodVideo":
                mVodVideo = (Video)intent.getSerializableExtra("obj");
                mTitleView.setText(mVodVideo.name );
                if ( value == 0 ) {
                    mVideoTitleView.setText( mVodVideo.description );
                } else {
                    Video.Episode episode = mVodVideo.get(value);
                    if ( episode != null ) {
                        mVideoTitleView.setText(episode.title);
                    } else {
                        mVideoTitleView.setText("");
                    }
                }
                break;
        }
    }
}
