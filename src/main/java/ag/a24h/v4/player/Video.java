/*
 * Plays channel streams in a VideoView and reports the player's state as broadcast actions. play
 * takes a stream, its channel and a start time in seconds (0 for live), sets the URI, starts
 * playback and keeps in startPlayback the wall-clock millisecond that player position 0 stands
 * for. A single pool thread ticks every 500 ms into the static monitorHandler, which calls
 * updateTimer on the instance held in self. updateTimer reports play and pause changes, reports
 * progress as startPlayback plus the player position, and patches the stream's position every 30
 * seconds. onEvent turns actions such as "playUrl", "togglePlay", "resume" and "restart" into
 * player calls or Channel.playBack, and playback errors schedule a restart.
 */
package ag.a24h.v4.player;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.common.BaseFragment;
import ag.a24h.constant.PlayState;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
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
import android.widget.VideoView;

import es.dmoral.toasty.Toasty;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Video extends BaseFragment implements MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    /**
     * Static copy of the URL of the last stream given to play.
     */
    public static String liveUrl;
    protected VideoView mVideo;
    public static final String TAG = Video.class.getSimpleName();
    /**
     * Epoch milliseconds matching player position 0; set in play.
     */
    protected long startPlayback = 0;
    /**
     * Last reported absolute position in ms; onError resumes archive playback from it.
     */
    protected long positionPlayback = 0;
    /**
     * Resume point in seconds, rounded down to a multiple of 10 by the "startTime" event; used by
     * restart, resume and togglePlay.
     */
    protected long startTime;
    /**
     * Player position, in seconds, at which the stream was last patched; play resets it to 0.
     */
    protected long nPatchTime;
    protected Channel mChannel;

    protected Channel.Stream mStream;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_video, container, false);
        mVideo = (VideoView) mMainView.findViewById(R.id.Video);
        if ( mVideo != null ) {
            initVideo();
            // The surface never takes focus itself. The listener below replaces the one set in
            // initVideo, since a view holds one focus listener, and it forwards any focus gain to
            // the seek bar as "focusVideo" after 100 ms.
            mVideo.setFocusable(false);
            mVideo.setFocusableInTouchMode(false);
            mVideo.setOnPreparedListener(this);
            mVideo.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    if ( hasFocus ) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                action("focusVideo", 0);
                            }
                        }, 100);
                    }
                }
            });
        }

        // Makes this instance the target of the static monitorHandler; the most recently created
        // view replaces any earlier one.
        self = this;
        return mMainView;
    }

    // убиваем остановленное воспроизведение
    @Override
    public void onStop() {
        // Stopping in both onStop and onPause means nothing keeps playing once the fragment leaves
        // the foreground; play must run again to resume.
        super.onStop();
        if ( mVideo!=null )
            mVideo.stopPlayback();
    }

    @Override
    public void onPause() {
        super.onPause();
        if ( mVideo!=null )
            mVideo.stopPlayback();
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
         // Returning true marks the error as handled. A restart is scheduled 5 s later: live
         // playback restarts from 0, while archive playback resumes from the current position,
         // positionPlayback in seconds.
         Toasty.error(getContext(), "Не удается запустить воспроизведение, проверьте интернет", Toast.LENGTH_SHORT, true).show();

        final Handler mRestartHandler = new Handler();
        final Runnable mRestartRunnable = new Runnable() {
            @Override
            public void run() {
                action( "restart", 0);

                if ( Channel.bPlaybackLive ) {
                    mChannel.playBack( 0, false);
                }
                else {
                    // Positions are absolute milliseconds, so for example 5000500 becomes 5000
                    // seconds for playBack.
                    long ps = positionPlayback / 1000;
                    mChannel.playBack( ps, Channel.bPlaybackGuideLive);

                }

                mRestartHandler.removeCallbacks(this);
            }
        };
        mRestartHandler.postDelayed(mRestartRunnable, 5000);
        return true;
    }

    /**
     * Maps player info codes onto actions: rendering start and buffering end hide the loading
     * indicator, and buffering start reports BUFFERING. Returning false reports the info as not
     * handled.
     */
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.i(TAG, "what:" + what + " extra:" + extra);
        switch (what) {
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                action("pbLoading", 0);
                break;

            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                action("playState", PlayState.BUFFERING.getCode());
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                action("pbLoading", 0);
                break;
        }
        return false;
    }

    protected boolean isPlaying = false;
    protected ScheduledExecutorService myScheduledExecutorService;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the 500 ms ticks along with the view; initVideo creates a new executor when the
        // view is built again.
        if ( myScheduledExecutorService != null )
            myScheduledExecutorService.shutdown();
    }


    protected void initVideo() {
        if (mVideo != null) {
            try {
                // On platforms without this method the error is caught and playback goes on
                // without info callbacks.
                mVideo.setOnInfoListener(this);
            }catch(NoSuchMethodError err) {
                err.printStackTrace();
            }

            // Ticks every 500 ms on a pool thread and hands the work to monitorHandler, so
            // updateTimer touches the VideoView on the handler's thread. This executor is shut
            // down with the view.
            myScheduledExecutorService = Executors.newScheduledThreadPool(1);
            myScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    monitorHandler.sendMessage(monitorHandler.obtainMessage());
                }
            }, 0, 500, TimeUnit.MILLISECONDS);

            mVideo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.i(TAG, "ClickVideo");
                       action("ClickVideo", -1);
                }
            });

            mVideo.setOnErrorListener(this);
            mVideo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if ( hasFocus ) {
                        action("FocusVideo", -1);
                    }
                }
            });
            // Clickable and focusable are cleared after the listeners are set, because
            // setOnClickListener makes a view clickable.
            mVideo.setClickable(false);
            mVideo.setFocusable(false);
        }
    }

    /**
     * Runs on monitorHandler's thread on every tick and does work only while the player is
     * playing.
     */
    protected void updateTimer() {
        playState();

        if (mVideo.isPlaying()) {
            // Absolute position in epoch ms. The "progress" action is held back while
            // Channel.startingPlayback is set, but positionPlayback still follows the player.
            long prg = mVideo.getCurrentPosition() + startPlayback;
            if ( prg != positionPlayback ) {
                if (! Channel.startingPlayback)
                    action( "progress", prg );
                positionPlayback = prg;
            }

            // Patches once per 30 seconds of play: with nPatchTime 30 and position 61500 ms the
            // gap is 31500, so nPatchTime becomes 61 and the stream is patched at its history
            // seconds plus 61. The patch's result and errors are ignored.
            if ( mVideo.getCurrentPosition() - nPatchTime * 1000 > 30000) {

                int historySeconds = (mStream.history !=null)? mStream.history.seconds:0;

                nPatchTime = Math.round(mVideo.getCurrentPosition()/1000);

                mStream.patch( historySeconds + nPatchTime, new Channel.Stream.LoaderOne() {
                    public void onLoad(Channel.Stream obj) {
                    }
                    public void onError(int code, ag.a24h.api.Message err) {
                    }
                });
            }

        }
    }
    // вызываем свои сообщения о состоянии плеера
    public void playState() {
        // Actions are sent only when isPlaying changes, so the 500 ms ticks do not repeat them.
        if ( isPlaying != mVideo.isPlaying() ) {

            if ( mVideo.isPlaying() ) {
                // Скрываем анимацию загрузки
                action("pbLoading", 0);
                action("playState", PlayState.PLAYING.getCode());
            } else
                action("playState", PlayState.PAUSED.getCode());

            isPlaying = mVideo.isPlaying();
        }
    }

    /**
     * Static so the tick thread can reach it; every message calls updateTimer on self, which must
     * be set before the first message is handled or the call fails with a NullPointerException.
     */
    static Handler monitorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            self.updateTimer();
        }
    };

    static Video self;


    /**
     * Sizes the video from the display_format preference and the channel's aspect ratio, where a
     * null ratio counts as 4:3. Alignment rules are removed first so those added by format 3 do
     * not carry over. Format 1 centres 4:3 at width 960 between 160 margins (160+960+160 = 1280);
     * format 2 enlarges 4:3 to 1440x1080 with negative margins; format 3 fills the parent with
     * negative side padding; format 4 adds 160 side margins. Wide video in formats 1 and 2 gets
     * width 1280 with no margins.
     */
    protected void playerProperty() {
        int display_format = GlobalVar.GlobalVars().getPrefInt("display_format");
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mVideo.getLayoutParams();

        lp.removeRule( RelativeLayout.ALIGN_PARENT_RIGHT );
        lp.removeRule( RelativeLayout.ALIGN_PARENT_LEFT );
        lp.removeRule( RelativeLayout.ALIGN_PARENT_TOP );
        lp.removeRule( RelativeLayout.ALIGN_PARENT_BOTTOM );

        Log.i(TAG, "Aspect ration:" + mChannel.ar);

        switch ( display_format ) {
            case 1:
                if ( mChannel.ar == null  || mChannel.ar.equals("4:3") ) {
                    lp.width = GlobalVar.scaleVal(960);
                    lp.setMargins( GlobalVar.scaleVal(160), 0, GlobalVar.scaleVal(160), 0 );
                }
                else {
                    lp.width = GlobalVar.scaleVal(1280);
                    lp.setMargins( 0,0, 0,0 );
                }
                break;
            case 2:
                if ( mChannel.ar == null  || mChannel.ar.equals("4:3") ) {
                    lp.width = GlobalVar.scaleVal(1440);
                    lp.height = GlobalVar.scaleVal(1080);
                    lp.setMargins(-GlobalVar.scaleVal(80), -GlobalVar.scaleVal(180),-GlobalVar.scaleVal(80), -GlobalVar.scaleVal(180) );
                }
                else {
                    lp.width = GlobalVar.scaleVal(1280);
                    lp.setMargins( 0,0, 0,0 );
                }
                mVideo.setLayoutParams(lp);
                break;

            case 3:
                if ( mChannel.ar == null  || mChannel.ar.equals("4:3") ) {
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    mVideo.setPadding(-GlobalVar.scaleVal(160), 0, -GlobalVar.scaleVal(160), 0);
                }
                break;

            case 4:
                lp.setMargins( GlobalVar.scaleVal(160),0, GlobalVar.scaleVal(160),0  );
                break;

            default:
                break;
        }


        mVideo.setLayoutParams(lp);
    }


    /**
     * seekTime is in seconds, 0 for live. The player is stopped before the new URI is set and
     * started. For live, startPlayback is the current time; otherwise, for example, seekTime 5000
     * gives 5000000 ms. A missing native player library ends the call before start, and an alert
     * is shown only when the player_type preference is set.
     */
    public void play ( Channel.Stream stream, long seekTime, Channel channel) {

        action( "StartTime", seekTime);

        // показываем загрузку потока
        action("pbLoading", 1);

        nPatchTime = 0;

        mStream = stream;
        mChannel = channel;
        playerProperty();
        liveUrl = stream.url;

        Uri vidUri = Uri.parse(stream.url);

        action( "loadTime", System.currentTimeMillis() );
        mVideo.stopPlayback();


        try {
            Log.i(TAG, "play:" + vidUri);
            mVideo.setVideoURI(vidUri);
        }catch( UnsatisfiedLinkError e ) {
            if ( GlobalVar.GlobalVars().getPrefBoolean("player_type") )
                WinTools.alert("Ошибка", "Невозможно инициализировать плеер!\nСнимите галочку с пункта \"Сторонний плеер\".",
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                action("showSettings", 0);
                            }
                        });
            return;
        }

        mVideo.start();

        GlobalVar.GlobalVars().setPrefInt("channel", channel.id);
        action("channel", channel.id);

        if ( seekTime == 0 ) {
            int timeError = GlobalVar.GlobalVars().getPrefInt("timeError");
            long time = System.currentTimeMillis();
            startPlayback = time;
            Log.i(TAG, "!FixTime: server:" + TimeFunc.dateFormat().format(startPlayback) + " second:" + String.valueOf(startPlayback)
                    + " || device: " + TimeFunc.timeShort().format( 1000*(timeError + time)) );

            action( "search_guide", System.currentTimeMillis());
        }
        else {
            startPlayback = 1000 * seekTime;
            action( "search_guide", startPlayback);

        }
        positionPlayback = startPlayback;
        // Clears the flag that holds back "progress" actions in updateTimer.
        Channel.startingPlayback = false;
    }


    @Override
    protected void onEvent(String action, long value, Intent intent) {
        super.onEvent(action, value, intent);
        if ( mVideo == null ) return;
        switch (action) {
            case "playUrl":
                // The stream comes from the intent's "obj" extra and the channel from the
                // last_channel preference (default 1); value is the start time in seconds.
                Channel.Stream stream = (Channel.Stream) intent.getSerializableExtra("obj");
                Log.i(TAG, "play_url:" + stream.hls);
                long channel_id = GlobalVar.GlobalVars().getPrefInt("last_channel", 1);
                Channel channel = DataMain.instance().get(channel_id);
                play( stream, value, channel);
                break;

            case "restart":
                // Ищем начало прогресс бара
                Log.i(TAG, "progress:" +  Math.round(startTime/1000)+ TimeFunc.dateFormat().format(startTime));
                if ( mChannel != null )
                    mChannel.playBack( Channel.bPlaybackLive?0:startTime, Channel.bPlaybackGuideLive );
                break;
            case "startTime":
                // value 1234567 becomes 123 and then 1230, so the result is one thousandth of the
                // value, rounded down to a multiple of 10.
                startTime = value;
                startTime /= 10000;
                startTime *= 10;

                break;
            case "resume":
                action("pbLoading", 1);
                if ( mChannel != null )
                    mChannel.playBack( startTime, Channel.bPlaybackGuideLive );
                break;

            case "togglePlay":
                if (mVideo.isPlaying()) {
                    mVideo.pause();
                }
                else if ( mChannel != null ) {
                    Log.i(TAG, "currentTimeMillis:" +  ((System.currentTimeMillis()) / 1000 - startTime));

                    // If paused within 30 seconds of the present, playback resumes 45 seconds
                    // behind now; otherwise it starts from startTime. For example, now at 5000 s
                    // and startTime 4980 gives 20, so playback starts at 4955.
                    if (  ((System.currentTimeMillis()) / 1000 - startTime) < 30) {
                        Log.i(TAG, "resume");
                        mChannel.playBack( System.currentTimeMillis()/1000 - 45, Channel.bPlaybackGuideLive);
                    }
                    else {
                        Log.i(TAG, "restart");
                        mChannel.playBack( startTime, Channel.bPlaybackGuideLive );   // Старая позиция
                    }
                }
                break;
            case "pause":
                Log.i(TAG, "Pause");
                mVideo.pause();
                break;

            case "stop":
                Log.i(TAG, "Stop");
                mVideo.stopPlayback();
                break;
        }
    }


    @Override
    public void onPrepared(MediaPlayer mp) {
        // Scale-to-fit keeps the picture within the view's bounds; the video size is only logged.
        // mChannel is set by play before the URI is given to the player.
        int w = mp.getVideoWidth();
        int h = mp.getVideoHeight();
        mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);

        Log.i(TAG, "onPrepared w:" + w + " h:" + h + " ar:" + mChannel.ar);
    }
}
