/*
 * Plays a channel stream in an IjkVideoView inside a fragment and reports playback to the rest of
 * the app through action events. play sets up the player from preferences and the stream type,
 * then starts it. It also sets startPlayback, so that a 500 ms timer running updateTimer on
 * monitorHandler can turn the player position into an absolute progress value. The same tick fires
 * play and pause transitions and patches the stream's history about every 30 seconds. onEvent
 * turns app events such as playUrl, togglePlay and restart into play or Channel.playBack calls,
 * and onError schedules a playBack retry after five seconds; startTime, positionPlayback, mChannel
 * and mStream are shared by these paths.
 */
package ag.a24h.v4.player;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.system.DisplayFormat;
import ag.a24h.common.BaseFragment;
import ag.a24h.constant.PlayState;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.VideoMods;
import ag.common.tools.WinTools;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;
import tv.danmaku.ijk.media.sample.widget.media.IjkVideoView;

/**
 * Registered in initVideo as the info and error listener of its own IjkVideoView.
 */
public class VideoIJK extends BaseFragment implements IMediaPlayer.OnInfoListener, IMediaPlayer.OnErrorListener {
    public static final String TAG = VideoIJK.class.getSimpleName();

    protected IjkVideoView mVideo;
    /**
     * Millisecond base added to the player position to get absolute progress: the wall-clock time
     * at start when play gets position 0, otherwise position * 1000.
     */
    protected long startPlayback = 0;
    /**
     * Last value sent as a "progress" event; onError divides it by 1000 to resume from that point
     * in seconds.
     */
    protected long positionPlayback = 0;

    /**
     * Play state seen on the previous tick, so playState sends events only when the state changes.
     */
    protected boolean isPlaying = false;
    /**
     * Player position, in whole seconds, at the last history patch; play resets it to 0.
     */
    protected long nPatchTime;

    protected Channel mChannel;
    protected Channel.Stream mStream;
    /**
     * Seconds value set by the "startTime" event and used by togglePlay, resume and restart as the
     * playBack point.
     */
    protected long startTime;
    protected ScheduledExecutorService myScheduledExecutorService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_video_ijk, container, false);
        mVideo = mMainView.findViewById(R.id.Video);

        mVideo.setFocusable(false);
        mVideo.setFocusableInTouchMode(false);

        // initVideo starts a new 500 ms executor each time the view is created; onDestroyView
        // shuts it down, so the two stay paired.
        initVideo();

        return mMainView;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The same teardown runs here and in onPause, so whichever of the two comes first stops
        // and releases the player.
        mVideo.stopPlayback();
        mVideo.release(true);
        mVideo.stopBackgroundPlay();
    }

    @Override
    public void onPause() {
        super.onPause();
        mVideo.stopPlayback();
        mVideo.release(true);
        mVideo.stopBackgroundPlay();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the polling started in initVideo; a later onCreateView creates a fresh executor.
        myScheduledExecutorService.shutdown();
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        // Each error shows a toast and schedules its own retry through a new Handler, five seconds
        // later.
        Toasty.error(getContext(), "Не удается запустить воспроизведение, проверьте интернет", Toast.LENGTH_SHORT, true).show();

        final Handler mRestartHandler = new Handler();
        final Runnable mRestartRunnable = new Runnable() {
            @Override
            public void run() {
                action("restart", 0);
                // Live playback restarts at 0; otherwise playback resumes at the last reported
                // progress.
                if (Channel.bPlaybackLive) {
                    mChannel.playBack(0, false);
                } else {
                    // The resume point is the last reported progress, in seconds.
                    long ps = positionPlayback / 1000;
                    mChannel.playBack(ps, Channel.bPlaybackGuideLive);
                }
                mRestartHandler.removeCallbacks(this);
            }
        };
        mRestartHandler.postDelayed(mRestartRunnable, 5000);

        // Returning true reports the error to the player as handled.
        return true;
    }

    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        // ret stays true only for the buffering start and end codes.
        boolean ret = true;
        Log.i(TAG, "what:" + what + " extra:" + extra);
        switch (what) {
            case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                // 播放器开始缓存数据
                action("playState", PlayState.BUFFERING.getCode());
                break;
            case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                // 播放器读取到足够数据 开始播放
                action("pbLoading", 0);
                break;
            case 10002:
                // 音频开始播放
                action("pbLoading", 0);
            default:
                ret = false;
                break;
        }
        return ret;
    }

    protected void initVideo() {
        // If the IjkVideoView in use lacks setOnInfoListener, the NoSuchMethodError is printed and
        // setup goes on without info events.
        try {
            mVideo.setOnInfoListener(this);
        } catch (NoSuchMethodError ex) {
            ex.printStackTrace();
        }

        // A single thread posts a message every 500 ms; updateTimer then runs on the thread that
        // monitorHandler is bound to, not on the executor thread. The executor is shut down with
        // the view.
        myScheduledExecutorService = Executors.newScheduledThreadPool(1);
        myScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                monitorHandler.sendMessage(monitorHandler.obtainMessage());
            }
        }, 0, 500, TimeUnit.MILLISECONDS);

        mVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "ClickVideo");
                action("ClickVideo", -1);
            }
        });

        mVideo.setOnErrorListener(this);

        mVideo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) action("FocusVideo", -1);
            }
        });
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, so
     * updateTimer runs on that thread.
     */
    Handler monitorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateTimer();
        }
    };

    protected void updateTimer() {
        // playState runs on every tick, paused or not; the progress and patch steps below run only
        // while playing.
        playState();

        if (mVideo.isPlaying()) {
            // Adds the player position to startPlayback: startPlayback 1700000000000 and position
            // 5000 give progress 1700000005000. The event fires only when the value changed since
            // the last tick.
            long prg = mVideo.getCurrentPosition() + startPlayback;
            if (prg != positionPlayback) {
                action("progress", prg);
                positionPlayback = prg;
            }
            // nPatchTime is in seconds, so it is scaled to ms. At position 31500 with nPatchTime
            // 0, 31500 > 30000, so nPatchTime becomes 31 and the patch sends history seconds + 31;
            // the next patch waits until the position passes 61000.
            if (mVideo.getCurrentPosition() - nPatchTime * 1000 > 30000) {
                // A stream with no history counts from 0.
                int historySeconds = mStream.history != null ? mStream.history.seconds : 0;
                nPatchTime = Math.round(mVideo.getCurrentPosition() / 1000);
                mStream.patch(historySeconds + nPatchTime, new Channel.Stream.LoaderOne() {
                    @Override
                    public void onLoad(Channel.Stream obj) {

                    }

                    @Override
                    public void onError(int code, ag.a24h.api.Message message) {
                    }
                });
            }
        }
    }

    public void playState() {
        // Acts only when the player's state differs from the stored one, so each transition sends
        // its events once.
        if (isPlaying != mVideo.isPlaying()) {
            if (mVideo.isPlaying()) {
                action("pbLoading", 0);
                action("playState", PlayState.PLAYING.getCode());
                // The audio track choice is made again on every transition to playing.
                initAudio();
            } else {
                action("playState", PlayState.PAUSED.getCode());
            }
            isPlaying = mVideo.isPlaying();
        }
    }

    protected void initPlayerIJK() {

        // Render 3 is used only when player_type is true and /sys/class/video/screen_mode exists;
        // every other case uses render 1. player_type true also turns the Android player off.
        boolean player_type = GlobalVar.GlobalVars().getPrefBoolean("player_type");

        File player_mode = new File("/sys/class/video/screen_mode");
        if (player_mode.exists()) {
            if (player_type)
                mVideo.setRender(3);
            else mVideo.setRender(1);
        } else mVideo.setRender(1);

        mVideo.setAndroidPlayer(!player_type);
    }

    protected void initAudio() {
        try {
            // The first audio track is the default choice, and any audio track whose language
            // equals the audio_list preference replaces it.
            ITrackInfo[] tracks = mVideo.getTrackInfo();
            int trackIndex = -1;
            int selectTrack = -1;
            String audioLang = GlobalVar.GlobalVars().getPrefStr("audio_list");

            // trackIndex counts every track, not only audio tracks, so it is the index in the full
            // track list as used by selectTrack.
            for (ITrackInfo track : tracks) {
                trackIndex++;
                if (ITrackInfo.MEDIA_TRACK_TYPE_AUDIO == track.getTrackType()) {
                    if (selectTrack == -1) selectTrack = trackIndex;
                    Log.i(TAG, "Track:" + track.getLanguage() + " info " + track.getInfoInline() +
                            "selectTrack:" + mVideo.getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) + " option:" + audioLang + " z:" + trackIndex + " playBack:" + mVideo.getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO));
                    // Each matching track replaces the choice, so the last match wins, unless a
                    // match is already the selected track, which ends the loop. A null language
                    // throws here, and the catch only logs it.
                    if (track.getLanguage().equals(audioLang)) {
                        Log.i(TAG, "Select Track:" + track.getLanguage() + " info " + track.getInfoInline() +
                                "selectTrack:" + mVideo.getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) + " option:" + audioLang + " z:" + trackIndex + " playBack:" + mVideo.getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO));
                        selectTrack = trackIndex;
                        if (mVideo.getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) == trackIndex)
                            break;
                    }
                }
            }

            // selectTrack is called only when a different audio track was found; with no audio
            // tracks selectTrack stays -1 and nothing changes.
            if (selectTrack != -1 && selectTrack != mVideo.getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO)) {
                mVideo.selectTrack(selectTrack);
            }
        } catch (Exception err) {
            Log.e(TAG, err.getMessage());
        }
    }

    protected void playerProperty() {
        // The render choice below matches initPlayerIJK, which play calls right after this method.
        int display_format = GlobalVar.GlobalVars().getPrefInt("display_format");
        boolean player_type = GlobalVar.GlobalVars().getPrefBoolean("player_type");

        File player_mode = new File("/sys/class/video/screen_mode");
        if (player_mode.exists()) {
            if (player_type)
                mVideo.setRender(3);
            else mVideo.setRender(1);
        } else mVideo.setRender(1);

        if (mChannel != null) {
            // Layout changes apply only when a channel is set; all four parent-edge rules are
            // cleared first, so each format starts from none.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mVideo.getLayoutParams();
            lp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // no format chosen yet: fall back to format 3
            if (display_format == 0) {
                display_format = 3;
                DisplayFormat.setDisplayFormat(3L);
            }
            // Only formats 1 and 4 set margins, so 2 and 3 keep whatever margins the params
            // already had; a value outside 1 to 4 leaves only the cleared rules.
            switch (display_format) {
                case 1:
                    mVideo.setAspectRatio("0");
                    lp.setMargins(0, 0, 0, 0);
                    break;
                case 2:
                    mVideo.setAspectRatio("1");
                    mVideo.setAspectRatio("1");
                    break;
                case 3:
                    if (mChannel.ar == null || mChannel.ar.equals("4:3")) // если канал нельзя растянуть, то у нас все черное и оставляем 4x3
                    {
                        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    }
                    mVideo.setAspectRatio("3");
                    break;
                case 4: // подгоняем 4:3 под 16:9
                    mVideo.setAspectRatio("4");
                    // Left and right margins of scaleVal(160), with none at top and bottom.
                    lp.setMargins(GlobalVar.scaleVal(80 * 2), 0, GlobalVar.scaleVal(80 * 2), 0);
                    break;
            }

            mVideo.setLayoutParams(lp);
        }
    }

    public void play(Channel.Stream stream, long position, Channel channel) {
        // The first progress value is position converted to ms, or the current time when position
        // is 0.
        if (position != 0) action("progress", position * 1000);
        else action("progress", System.currentTimeMillis());

        action("pbLoading", 1);

        // nPatchTime restarts at 0, so the first history patch of this stream comes after 30 s of
        // playing.
        nPatchTime = 0;
        mStream = stream;
        mChannel = channel;

        Uri vidUri = Uri.parse(stream.url);

        action("loadTime", System.currentTimeMillis());
        mVideo.stopPlayback();

        try {
            Log.i(TAG, "play:" + vidUri);
            // Stream type id 1 forces the Android player with render 1 and skips the
            // display-format settings; any other type goes through playerProperty and then
            // initPlayerIJK.
            if (Channel.Stream.streamType().getId() == 1) {
                mVideo.setAndroidPlayer(true);
                mVideo.setRender(1);
            } else {
                playerProperty();
                initPlayerIJK();
            }

            Log.i(TAG, "setVideoURI:" + vidUri);

            mVideo.setVideoURI(vidUri);
        } catch (UnsatisfiedLinkError e) {
            if (GlobalVar.GlobalVars().getPrefBoolean("player_type")) {
                WinTools.alert("Ошибка",
                        "Невозможно инициализировать плеер!\n" +
                                "Снимите галочку с пункта \"Сторонний плеер\".",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                action("showSettings", 0);
                            }
                        }
                );
            }
            return;
        }
        mVideo.start();
        Log.i(TAG, "setVideoURI:" + vidUri + " mVideo.start");

        GlobalVar.GlobalVars().setPrefInt("channel", channel.id);
        action("channel", channel.id);
        // Position 0 bases progress on the current time; otherwise position seconds become ms, so
        // 1700000000 becomes 1700000000000.
        if (position == 0) {
            int delta = GlobalVar.GlobalVars().getPrefInt("timeError");
            long millis = System.currentTimeMillis();
            startPlayback = millis;
            Log.i(TAG, "!FixTime: server:" + TimeFunc.dateFormat().format(millis) +
                    " second:" + String.valueOf(millis) +
                    " || device: " + TimeFunc.timeShort().format(1000L * (delta + millis)));
            action("search_guide", System.currentTimeMillis());
        } else {
            startPlayback = position * 1000;
            action("search_guide", startPlayback);
        }
        // Because positionPlayback equals the base, the first tick sends progress only once the
        // player position has moved from 0.
        positionPlayback = startPlayback;
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        super.onEvent(action, value, intent);

        switch (action) {
            case "playUrl":
                // The stream arrives as the serializable extra "obj", and value is the start
                // position in seconds. The channel is looked up from the last_channel preference,
                // which defaults to 1.
                Channel.Stream stream = (Channel.Stream) intent.getSerializableExtra("obj");
                Log.i(TAG, "play_url: hls=" + stream.hls + " udp=" + stream.url);
                long channel_id = GlobalVar.GlobalVars().getPrefInt("last_channel", 1);
                Channel channel = DataMain.instance().get(channel_id);
                play(stream, value, channel);
                break;
            case "pause":
                Log.i(TAG, "Pause");
                mVideo.pause();
                break;
            case "stop":
                Log.i(TAG, "Stop");
                mVideo.stopPlayback();
                break;
            case "togglePlay":
                if (mVideo.isPlaying()) {
                    mVideo.pause();
                } else if (mChannel != null) {
                    Log.i(TAG, "currentTimeMillis:" + (System.currentTimeMillis() / 1000 - startTime));
                    // startTime is in seconds here (set by "startTime"), so this compares the
                    // seconds elapsed since it; under 30 seconds, playback resumes 45 seconds
                    // before now instead of from startTime.
                    if (System.currentTimeMillis() / 1000 - startTime < 30L) {
                        Log.i(TAG, "resume");
                        mChannel.playBack(System.currentTimeMillis() / 1000 - 30L - 15L, Channel.bPlaybackGuideLive);
                    } else {
                        Log.i(TAG, "restart");
                        mChannel.playBack(startTime, Channel.bPlaybackGuideLive);
                    }
                }
                break;
            case "resume":
                // Shows loading before playback from startTime; with no channel, only the loading
                // state changes.
                action("pbLoading", 1);
                if (mChannel != null) {
                    mChannel.playBack(startTime, Channel.bPlaybackGuideLive);
                }
                break;
            case "startTime":
                // value is read as ms and truncated to seconds on a multiple of ten: 1700000012345
                // / 10000 = 170000001, and times 10 gives 1700000010.
                startTime = value / 10000;
                startTime = startTime * 10;
                break;
            case "restart":
                Log.i(TAG, "progress:" + Math.round(startTime / 1000) + TimeFunc.dateFormat().format(startTime));

                VideoMods mVideoMode = GlobalVar.GlobalVars().videoMode();
                /*повторное воспроизведение для HLS режим*/
                if (mVideoMode == VideoMods.HLS && (Math.abs(startTime - System.currentTimeMillis()) < 30000))
                    positionPlayback = System.currentTimeMillis() - 30000; // 30 second before

                if (mChannel != null) {
                    // Live playback restarts at 0; otherwise it restarts at startTime.
                    mChannel.playBack(Channel.bPlaybackLive ? 0 : startTime, Channel.bPlaybackGuideLive);
                }
                break;
        }
    }
}
