/*
 * Plays a video-on-demand stream in a VideoView and keeps the rest of the screen informed through
 * named actions: play state, duration, absolute progress, and "finish" on completion. Commands
 * arrive as events. "vodVideo" picks the movie or episode, offers to resume from saved history and
 * requests its stream; the loader's onLoad then starts playback and applies any pending resume
 * point. A scheduled task ticks every 200 ms and, through a handler, drives updateTimer, which
 * reports progress and periodically saves the watched position with stream.patch. When a stream is
 * not of type "full", a seek loads a new stream that starts at the target, and startPlayback holds
 * that offset so reported positions stay absolute.
 */
package ag.a24h.v4.vod;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.a24h.common.BaseFragment;
import ag.a24h.constant.PlayState;
import ag.a24h.tools.Common;
import ag.common.tools.WinTools;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class VodPlayerFragment extends BaseFragment implements
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnErrorListener,
        Common,
        Video.Episode.Stream.LoaderOne {

    protected VideoView mVideo;

    protected String sPlayUrl;
    protected Video.Episode mEpisode;
    protected Video mVideoPlay;
    /**
     * Length in milliseconds, broadcast as "duration"; zero means it has not been read yet, and
     * updateTimer then takes it from the player.
     */
    protected long duration;

    protected ProgressBar pbLoading;

    /**
     * The last loaded stream. It is static so VodPreviewFragment can read its image base, and both
     * onLoad and the stream reload in seek replace it.
     */
    public static Video.Episode.Stream stream;

    public static final String TAG = VodPlayerFragment.class.getSimpleName();

    ScheduledExecutorService myScheduledExecutorService;

    /**
     * Created with the no-argument constructor, so updateTimer runs on the looper of the thread
     * that created the fragment; the scheduled task only posts messages here and never touches the
     * view itself.
     */
    Handler monitorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateTimer(false);
        }
    };

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_vod_player, container, false);

        mVideo = mMainView.findViewById(R.id.Video);
        pbLoading = mMainView.findViewById(R.id.pbLoading);

        mVideo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    action("showPlayerControls", 0L);
                }
            }
        });


        init();

        return mMainView;
    }

    /**
     * startPlayback is the absolute offset in milliseconds at which the loaded stream begins, zero
     * after a fresh play; positionPlayback is the last absolute position broadcast as
     * "vodProgress". mVideo.getCurrentPosition() plus startPlayback gives the absolute position.
     */
    protected long startPlayback = 0, positionPlayback = 0;
    protected boolean isPlaying = false;

    /**
     * Resets the offset and the duration so the next tick reads both afresh, reports paused, and
     * shows the spinner until onInfo reports rendering; stopping first drops the previous source
     * before the new URI is set.
     */
    public void play(String sUrl) {
        startPlayback = 0;
        action("playState", PlayState.PAUSED.getCode());

        Log.i(TAG, "play:" + sUrl);

        pbLoading.setVisibility(View.VISIBLE);
        sPlayUrl = sUrl;

        Uri vidUri = Uri.parse(sPlayUrl);
        mVideo.stopPlayback();
        mVideo.setVideoURI(vidUri);
        mVideo.start();

        duration = 0;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    /**
     * Called on every tick with bMust false, and with true right after a stream reload so values
     * are pushed even before the player reports playing.
     */
    protected void updateTimer(boolean bMust) {
        playState(bMust);
        if (mVideo.isPlaying() || bMust) {
            if (duration == 0) {
                duration = mVideo.getDuration();
                // устанавливаю продолжительность
                action("duration", duration);
            }

            long prg = mVideo.getCurrentPosition() + startPlayback;
            // Saves the position once it is more than 30 s past the last save, in 10-second steps
            // cut down by integer division: at prg 31500 ms, 31500 - 0 > 30000, so nPatchTime
            // becomes 3 * 10 = 30 s, and the next save waits until prg passes 60000. The save's
            // result and errors are ignored.
            if (prg - (nPatchTime * 1000) > 30000) {
                nPatchTime = Math.round(prg / 10000) * 10;
                stream.patch(nPatchTime, new Video.Episode.Stream.LoaderOne() {
                    @Override
                    public void onLoad(Video.Episode.Stream obj) {
                    }

                    @Override
                    public void onError(int code, ag.a24h.api.Message message) {
                    }
                });
            }

            // Broadcasts only on change, so a position that has not moved is not sent again on
            // every tick.
            if (prg != positionPlayback) {
                // Установожить позицию прогресса
                action("vodProgress", prg);
                positionPlayback = prg;

            }
        }
    }

    /**
     * Reports playing or paused on every call whatever bUpdate is, and caches the answer in
     * isPlaying.
     */
    public void playState(boolean bUpdate) {
        if (mVideo.isPlaying()) {
            action("playState", PlayState.PLAYING.getCode());
        } else {
            action("playState", PlayState.PAUSED.getCode());
        }

        isPlaying = mVideo.isPlaying();
    }

    /**
     * Wires the listeners and starts the 200 ms timer; it is called from onCreateView, and the
     * timer is shut down in onDetach.
     */
    protected void init() {

        // The try guards against a runtime that lacks setOnInfoListener; only the spinner and
        // state updates from onInfo are lost then.
        try {
            mVideo.setOnInfoListener(this);
        } catch (NoSuchMethodError err) {
            err.printStackTrace();
        }
        mVideo.setOnErrorListener(this);

        myScheduledExecutorService = Executors.newScheduledThreadPool(1);
        // Runs at once and then 200 ms after each run ends.
        myScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // Посылаю асинхроную команду для Handler
                monitorHandler.sendMessage(monitorHandler.obtainMessage());
            }
        }, 0, 200, TimeUnit.MILLISECONDS);

        mVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                action("finish", 0L);
            }
        });

    }

    @Override
    public boolean focus() {
        return false;
    }

    protected void onEvent(String action, long value, Intent intent) {
        super.onEvent(action, value, intent);
        // "seek" takes an absolute position in milliseconds. "vodVideo" takes the Video in the
        // intent extra "obj", with value choosing the episode through Video.get and zero meaning
        // the video itself.
        switch (action) {
            case "stop":
                mVideo.stopPlayback();
                break;
            case "pause":
                mVideo.pause();
                break;
            case "resume":
                mVideo.start();
                break;
            case "togglePlay":
                if (mVideo.isPlaying()) {
                    mVideo.pause();
                } else {
                    mVideo.start();
                }
                break;
            case "restart":
                // Returns to the last reported position before playing again; at zero it starts
                // where the player stands. The player counts from the loaded stream's offset.
                if (positionPlayback > 0) {
                    mVideo.seekTo((int) (positionPlayback - startPlayback));
                }
                mVideo.start();
                break;
            case "vodVideo":
                // Clears a resume point left from an earlier title, so onLoad starts at the
                // beginning unless the dialog sets a new one.
                nStartPlay = 0;
                mVideoPlay = (Video) intent.getSerializableExtra("obj");
                mEpisode = mVideoPlay.get(value);


                Video.Episode.Stream.History history = null;

                // History comes from the chosen episode, or from the video when value is zero.
                if (value != 0) {
                    history = mEpisode.history;
                } else
                    history = mVideoPlay.history;

                // Resume is offered only past one minute of saved viewing; otherwise the stream is
                // requested at once from offset 0.
                if (history != null && history.seconds > 60) {
                    int min = Math.round(history.seconds / 60);

                    String[] strList = {
                            "ПРОДОЛЖИТЬ ПРОСМОТР (" + min + " мин.)",
                            "СМОТРЕТЬ СНАЧАЛА"
                    };

                    // Copied into a final local so the anonymous dialog listener can use it.
                    final Video.Episode.Stream.History selectedHistory = history;

                    WinTools.select("", strList, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Index 0 resumes, 1 starts over, and BUTTON_POSITIVE closes the host
                            // activity.
                            switch (i) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    getActivity().finish();
                                    break;
                                case 0:
                                    if (value != 0) {
                                        // Model durations are in seconds. They are sent in
                                        // milliseconds here, so the progress bar is sized before
                                        // the stream loads.
                                        duration = mEpisode.duration * 1000;
                                        action("duration", duration);
                                        // The chosen episode's stream is loaded first; onLoad
                                        // then seeks to the resume point.
                                        nStartPlay = selectedHistory.seconds * 1000;
                                        mEpisode.one(0, VodPlayerFragment.this);
                                    } else {
                                        duration = mVideoPlay.duration * 1000;
                                        action("duration", duration);

                                        nStartPlay = selectedHistory.seconds * 1000;
                                        mVideoPlay.stream(0, VodPlayerFragment.this);
                                    }
                                    break;
                                case 1:
                                    if (value != 0)
                                        mEpisode.one(0, VodPlayerFragment.this);
                                    else
                                        mVideoPlay.stream(0, VodPlayerFragment.this);
                                    break;
                            }
                        }
                    });
                } else {
                    if (value != 0)
                        mEpisode.one(0, this);
                    else
                        mVideoPlay.stream(0, this);
                }
                break;
            case "seek":
                seek((int) value);
                break;

            case "forward":
                forward();
                break;

            case "rewind":
                rewind();
                break;

        }
    }

    protected long nStartPlay = 0;
    protected long startTime = 0;
    protected long nPatchTime = 0;

    /**
     * Called for a stream loaded from offset 0. It stores the stream for seeking and the preview,
     * and resets the save point so the first save comes after 30 s of play. It then plays the
     * stream, seeking to a pending resume point if one is set.
     */
    @Override
    public void onLoad(Video.Episode.Stream obj) {
        stream = obj;
        nPatchTime = 0;

        play(obj.hls);

        if (nStartPlay != 0) {
            // Перехожу на начальную выбранную продолжительность просмотра
            seek(nStartPlay);
        }
    }

    @Override
    public void onError(int code, ag.a24h.api.Message message) {

    }

    /**
     * Takes an absolute position in milliseconds. A "full" stream holds the whole title, so the
     * player seeks in place and the preview is hidden half a second later. Any other stream is
     * replaced by one requested from the target second, with startPlayback set to the target so
     * reported positions stay absolute.
     */
    protected void seek(long nPosition) {
        boolean bPlay = mVideo.isPlaying();

        if (stream != null && stream.type.equals("full")) {
            Log.i(TAG, "position:" + nPosition + " duration" + stream.to + " dr:" + mVideo.getDuration());
            mVideo.seekTo((int) nPosition);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    action("hidePreview", 0L);
                }
            }, 500);
        } else {
            startPlayback = nPosition;
            mVideo.pause();
            // Whole seconds by integer division: 95750 ms requests offset 95.
            long nPositionSec = Math.round(nPosition / 1000);
            mEpisode.one(nPositionSec, new Video.Episode.Stream.LoaderOne() {
                @Override
                public void onLoad(Video.Episode.Stream obj) {

                    stream = obj;
                    Uri vidUri = Uri.parse(obj.hls);
                    mVideo.stopPlayback();
                    mVideo.setVideoURI(vidUri);
                    mVideo.start();

                    // The forced tick pushes the new absolute position at once, and "seekData"
                    // tells the preview that the data for this seek has arrived.
                    updateTimer(true);

                    action("seekData", 0L);
                }

                @Override
                public void onError(int code, ag.a24h.api.Message message) {

                }
            });
        }
    }


    protected void rewind() {
        if (duration != 0) {
            // Steps back one twentieth of the duration, snapped to that grid and clamped at zero.
            // With a duration of 600000 ms, dif is 30000; at absolute position 100000, (100000 -
            // 15000) / 30000 is 2 by integer division, so the seek goes to 60000.
            int dif = Math.round(duration / 20), position = Math.round((startPlayback + mVideo.getCurrentPosition() - dif / 2) / dif) * dif;
            if (position < 0)
                position = 0;

            seek(position);
        }
    }

    /**
     * Steps forward by one twentieth, snapped to the grid; past the end of the loaded stream
     * (its offset plus the player's duration) it stops one second before that end.
     */
    protected void forward() {
        if (duration != 0) {
            // With the same dif of 30000 at absolute 100000, (100000 + 30000) / 30000 is 4, giving
            // 120000.
            int dif = Math.round(duration / 20), position = Math.round((startPlayback + mVideo.getCurrentPosition() + dif) / dif) * dif;

            if (position > startPlayback + mVideo.getDuration())
                position = (int) startPlayback + mVideo.getDuration() - 1000;

            seek(position);
        }
    }

    /**
     * Drives the spinner and play state from the player's rendering and buffering notices; every
     * other notice returns false, meaning unhandled.
     */
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        boolean result = true;

        switch (what) {
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                pbLoading.setVisibility(View.GONE);
                action("playState", PlayState.PLAYING.getCode());
                break;

            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                pbLoading.setVisibility(View.VISIBLE);
                action("playState", PlayState.BUFFERING.getCode());
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                pbLoading.setVisibility(View.GONE);
                action("playState", PlayState.PLAYING.getCode());
                break;
            default:
                result = false;
        }

        return result;
    }

    /**
     * Shows a message unless the media server died, then retries after one second by seeking to
     * the current absolute position; for a stream that is not "full", this requests a fresh stream
     * from there. Returning true marks the error as handled, so the completion listener and its
     * "finish" are not called.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {

        if (what != MediaPlayer.MEDIA_ERROR_SERVER_DIED)
            Toast.makeText(getContext(), "не удалось воспроизвести видео", Toast.LENGTH_SHORT).show();

        Handler mRetryHandler = new Handler();
        Runnable mRetryRunnable = new Runnable() {
            @Override
            public void run() {
                seek(mVideo.getCurrentPosition() + startPlayback);
                mRetryHandler.removeCallbacks(this);
            }
        };
        mRetryHandler.postDelayed(mRetryRunnable, 1000);

        return true;
    }


    @Override
    public void onStop() {
        super.onStop();
        mVideo.stopPlayback();
    }


    @Override
    public void onPause() {
        super.onPause();
        mVideo.pause();
    }

    /**
     * Shuts down the 200 ms timer, which otherwise would keep posting ticks after the fragment is
     * detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        myScheduledExecutorService.shutdown();
    }


    /**
     * Media keys become the same actions other controls send. They act only on key down, but both
     * down and up are consumed so the keys go no further. "next" and "prev" are only broadcast,
     * not handled in this class. Stop ends the whole process and leaves the result false.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    action(mVideo.isPlaying() ? "pause" : "resume", 0L);
                res = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    action("forward", 0L);
                res = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    action("next", 0L);
                res = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    action("rewind", 0L);
                res = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    action("prev", 0L);
                res = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                System.exit(0);
                break;

        }
        return res;
    }
}
