/*
 * Stand-in for the IjkVideoView of ijkplayer's sample app (tv.danmaku.ijk.media.sample.widget.media),
 * which no registry serves: a plain player view with the members this app calls, playing through
 * Android's own player (android.widget.VideoView).
 */
package tv.danmaku.ijk.media.sample.widget.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.VideoView;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;

/**
 * Player view holding a VideoView. MediaPlayer's info and error callbacks reach the
 * IMediaPlayer listeners (with a null player); render, player and aspect choices are accepted
 * and ignored, since there is one player and one surface.
 */
public class IjkVideoView extends FrameLayout {
    private VideoView mVideoView;
    private MediaPlayer mMediaPlayer;
    private IMediaPlayer.OnInfoListener mOnInfoListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;

    public IjkVideoView(Context context) {
        super(context);
        init(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mVideoView = new VideoView(context);
        // The inner view must not take focus or clicks away from this view.
        mVideoView.setFocusable(false);
        mVideoView.setFocusableInTouchMode(false);
        mVideoView.setClickable(false);
        addView(mVideoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mMediaPlayer = mp;
            }
        });
        mVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return mOnInfoListener != null && mOnInfoListener.onInfo(null, what, extra);
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return mOnErrorListener != null && mOnErrorListener.onError(null, what, extra);
            }
        });
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setVideoURI(Uri uri) {
        mMediaPlayer = null;
        mVideoView.setVideoURI(uri);
    }

    public void start() {
        mVideoView.start();
    }

    public void pause() {
        mVideoView.pause();
    }

    public void stopPlayback() {
        mMediaPlayer = null;
        mVideoView.stopPlayback();
    }

    /**
     * Releases the player; stopPlayback already does so for Android's player.
     */
    public void release(boolean clearTargetState) {
        stopPlayback();
    }

    /**
     * Nothing plays in the background here.
     */
    public void stopBackgroundPlay() {
    }

    public boolean isPlaying() {
        return mVideoView.isPlaying();
    }

    public int getCurrentPosition() {
        return mVideoView.getCurrentPosition();
    }

    /**
     * The tracks of the prepared media; empty before it is prepared or when the player cannot tell.
     */
    public ITrackInfo[] getTrackInfo() {
        // Before the media is prepared this stub returns an empty array, unlike ijkplayer's view,
        // which returns null.
        if (mMediaPlayer == null)
            return new ITrackInfo[0];
        try {
            MediaPlayer.TrackInfo[] tracks = mMediaPlayer.getTrackInfo();
            ITrackInfo[] res = new ITrackInfo[tracks.length];
            for (int i = 0; i < tracks.length; i++)
                res[i] = new TrackInfo(tracks[i]);
            return res;
        } catch (RuntimeException e) {
            return new ITrackInfo[0];
        }
    }

    /**
     * Index of the selected track of that type, or -1.
     */
    public int getSelectedTrack(int trackType) {
        if (mMediaPlayer == null)
            return -1;
        try {
            return mMediaPlayer.getSelectedTrack(trackType);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public void selectTrack(int track) {
        if (mMediaPlayer == null)
            return;
        try {
            mMediaPlayer.selectTrack(track);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Accepted and ignored: there is one render surface.
     */
    public void setRender(int render) {
    }

    /**
     * Accepted and ignored: Android's player is always used.
     */
    public void setAndroidPlayer(boolean androidPlayer) {
    }

    /**
     * Accepted and ignored: the picture always keeps its own aspect ratio.
     */
    public void setAspectRatio(String aspectRatio) {
    }

    /**
     * MediaPlayer's track description seen as an ITrackInfo.
     */
    private static class TrackInfo implements ITrackInfo {
        private final MediaPlayer.TrackInfo mInfo;

        TrackInfo(MediaPlayer.TrackInfo info) {
            mInfo = info;
        }

        @Override
        public int getTrackType() {
            return mInfo.getTrackType();
        }

        @Override
        public String getLanguage() {
            return mInfo.getLanguage();
        }

        @Override
        public String getInfoInline() {
            // This returns MediaPlayer.TrackInfo's toString text, not the summary ijkplayer's own
            // track info builds.
            return mInfo.toString();
        }
    }
}
