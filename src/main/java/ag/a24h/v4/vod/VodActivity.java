/*
 * Plays the episodes of one video on demand and runs its sliding player controls and episode list.
 * onCreate reads the Video and the starting episode id from the intent, and onResume starts
 * playback by sending "vodVideo" (or "restart" on later resumes) through GlobalVar. Commands that
 * arrive in call slide the controls and the list in and out with 300 ms top-margin animations, and
 * walk the episode array for "next" and "prev". The field time holds the moment of the last
 * handled key: dispatchKeyEvent updates it, and a 200 ms ticker drives updateTimer, which hides
 * the list and controls after 7 seconds without a key. A key press goes first to media-key
 * commands, then to the nearest visible Common container around the focused view, and only then to
 * the activity's own back, down and show-controls rules.
 */
package ag.a24h.v4.vod;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.a24h.common.EventsActivity;
import ag.a24h.tools.Common;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class VodActivity extends EventsActivity {

    // cons
    public static final String TAG = VodActivity.class.getSimpleName();

    // controls and vars

    protected Fragment listFragment; // video list scroll view for NOT live video
    protected View listView; // video list scroll view for NOT live video
    protected View mPlayerControls; // player controls view

    /**
     * Episode now playing. It is set by "vodVideo" and is the starting point of "next" and "prev",
     * so it stays null until the first "vodVideo".
     */
    protected Video.Episode mEpisode;
    protected Video mVideo;
    /**
     * Id of the episode to play. 0 means the video has no episodes, and the list commands are then
     * ignored.
     */
    protected long videoId;

    /**
     * False until the first onResume, which starts playback with "vodVideo"; later resumes send
     * "restart" instead.
     */
    public boolean bInit = false;

    /**
     * Time in ms of the last handled key press or resume. The 10 ms key debounce and the 7000 ms
     * auto-hide in updateTimer both read it.
     */
    protected long time;
    /**
     * True while the player controls are meant to be on screen. While it is false, Back closes the
     * activity and any other unhandled key only brings the controls back.
     */
    protected boolean bShowPlayControls = true;
    /**
     * True while the episode list is shown, so updateTimer knows to slide it away.
     */
    protected boolean bNeedSelectList = false;

    /**
     * Created with the activity, so this Handler handles messages on the main thread's looper. The
     * executor's background ticks reach updateTimer through it, which keeps view changes on the
     * main thread.
     */
    Handler monitorHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            updateTimer();
        }
    };
    protected boolean bTimerWork= false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v4_vod);
        setResult(4);

        mPlayerControls = (View) findViewById(R.id.playr_controls_fragment);

        listView = (View) findViewById(R.id.video_list_fragment1);
        // The list starts pushed down by the full GlobalVar.scaleVal(720) offset and hidden.
        // needSelectList animates up from this position, and hideVideoList animates back to it.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
        params.topMargin = GlobalVar.scaleVal(720);
        listView.setVisibility(View.GONE);
        listFragment = getSupportFragmentManager().findFragmentById(R.id.video_list_fragment1);

        Intent intent = getIntent();

        mVideo = (Video)intent.getSerializableExtra("video");
        videoId = intent.getLongExtra("episode_id", 0);
        // Without an episode_id extra the first episode is chosen. A video with no episodes keeps
        // id 0 and loses both the episode button and the list fragment.
        if( videoId == 0) {
            if ( mVideo.episodes != null && mVideo.episodes.length != 0 ) {
                videoId = mVideo.episodes[0].getId();
            } else {
                videoId = 0;
                findViewById(R.id.button_fragment).setVisibility(View.GONE);
                getSupportFragmentManager().beginTransaction().remove( listFragment ).commit();
            }
        }
        restoreView();
    }

    /**
     * Slides the controls down by moving their top margin from 0 to the scaleVal(720) offset over
     * 300 ms, then makes them GONE. The animation always starts at 0, whatever the current margin
     * is.
     */
    protected void hideControls() {

        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPlayerControls.getLayoutParams();
        ValueAnimator va = ValueAnimator.ofInt(0, GlobalVar.scaleVal(720));
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                mPlayerControls.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {public void onAnimationUpdate(ValueAnimator valueAnimator) {
                params.topMargin = (Integer) valueAnimator.getAnimatedValue();
                mPlayerControls.requestLayout();
                if( params.topMargin == GlobalVar.scaleVal(720))
                    mPlayerControls.setVisibility(View.GONE);
                }
            });
        va.setDuration(300);
        va.start();
    }
    /**
     * Closes the episode list first, then makes the controls visible, because hideControls left
     * them GONE, and slides them up to margin 0. It sends "focusPlayerControls" only when the
     * margin reaches 0, so focus moves once the controls are fully on screen.
     */
    protected void showControls() {
        hideVideoList();
        mPlayerControls.setVisibility(View.VISIBLE);

        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPlayerControls.getLayoutParams();
        ValueAnimator va = ValueAnimator.ofInt(GlobalVar.scaleVal(720), 0);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                params.topMargin = (Integer) valueAnimator.getAnimatedValue();
                mPlayerControls.requestLayout();
                if( params.topMargin == 0) action("focusPlayerControls",0 );
            }
        });
        va.setDuration(300);
        va.start();
    }

    /**
     * Opens the episode list. It sends "hideSeek" so the controls slide away, then shows the list
     * and slides it up from the offset to 0. At 0 it posts "selectList" and "selectVideo" to run
     * 50 ms later.
     */
    protected void needSelectList() {
        action("hideSeek",0 );
        listView.setVisibility(View.VISIBLE);
        bNeedSelectList = true;
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
        ValueAnimator va = ValueAnimator.ofInt(GlobalVar.scaleVal(720), 0);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                params.topMargin = (Integer) valueAnimator.getAnimatedValue();
                listView.requestLayout();
                if( params.topMargin == 0) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            action("selectList", 0);
                            action("selectVideo", 0);
                        }
                    }, 50 );
                }
            }
        });
        va.setDuration(300);
        va.start();
    }
    /**
     * The flag is cleared at once, not at the end of the slide, so updateTimer does not start a
     * second hide while this one runs.
     */
    protected void hideVideoList() {
        bNeedSelectList = false;
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
        ValueAnimator va = ValueAnimator.ofInt(0, GlobalVar.scaleVal(720));
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                params.topMargin = (Integer) valueAnimator.getAnimatedValue();
                listView.requestLayout();
                if( params.topMargin == GlobalVar.scaleVal(720))
                    listView.setVisibility(View.GONE);
            }
        });
        va.setDuration(300);
        va.start();
    }

//  EventsActivity
    @Override
    public void call( final String command, final long val, final JObject object ) {
        // Every command reaches the base class first; the cases below add this activity's own
        // handling.
        super.call( command, val, object);
        switch (command) {
            case "showSeekLine":{
                Log.i(TAG, "run showSeekLine");
                bShowPlayControls = true;
                showControls();
                break;
            }
            case "hideSeek":{
                bShowPlayControls = false;
                Log.i(TAG, "run hideSeek");
                hideControls();
                break;
            }

            case "hideList":{
                // Moves the last key time back by 7000 ms, so the next tick finds the limit
                // reached. For example, now = 50 000 gives time = 43 000, and a tick at 50 200
                // sees 7 200 ≥ 7 000 and hides both panels.
                time = System.currentTimeMillis() - 7000;
                break;
            }
            case "needSelectList":{
                // Only a video with episodes has a list to open.
                if( videoId != 0) needSelectList();
                break;
            }
            case "selectList":{
                if( videoId == 0) return;
                break;
            }
            case "focusSeek":{
                if( System.currentTimeMillis() - time > 100) {
                }
                break;
            }

            case "finish":{

                // The end of one episode starts the next one, and after the last episode playback
                // wraps to the first.
                action("next", 0 );

                break;
            }
            case "vodVideo": {
                // mEpisode becomes the episode that the command carries (the first one for an
                // unknown id); "next" and "prev" start from it.
                if ( mVideo.episodes != null && mVideo.episodes.length > 0)
                    mEpisode = mVideo.get(val);
                // For a video without episodes, the episode button stays hidden on every new
                // playback.
                if( videoId == 0) {
                    findViewById(R.id.button_fragment).setVisibility(View.GONE);
                }
                break;
            }
            case "next": {
                boolean bSearch = false;
                // Finds the current episode and plays the one after it; if the current one is
                // last, the loop ends with bSearch set and playback wraps to the first episode. If
                // mEpisode is not in the list, or the video has no episodes, nothing is played.
                if( mEpisode == null ) break;
                // Example with episode ids 10, 20, 30 and mEpisode 20. At 10 the flag stays false
                // and at 20 it becomes true. At 30 "stop" and "vodVideo" 30 are sent, and the
                // method returns before the wrap below.
                for( Video.Episode iv : mVideo.episodes) {
                    if( bSearch) {
                        action("stop",0);
                        action("vodVideo",iv.getId(), mVideo );
                        return;
                    }
                    // The flag is reset on every episode that does not match, so only the episode
                    // right after the match is played.
                    if( iv.getId() == mEpisode.getId() )
                        bSearch = true;
                    else
                        bSearch = false;
                }
                // current episode is the last one: wrap around to the first
                if( bSearch )
                    action("vodVideo",mVideo.episodes[0].getId(), mVideo );

                break;
            }
            case "prev": {
                Video.Episode prev = null;
                // A video without episodes has nothing to go back to.
                if( mEpisode == null ) break;
                // With ids 10, 20, 30 and mEpisode 20, prev is 10 when the match breaks the loop.
                // With mEpisode 10 the loop breaks before any assignment, so the wrap below picks
                // 30.
                for( Video.Episode iv : mVideo.episodes) {
                    if( iv.getId() == mEpisode.getId() ) break;
                    prev = iv;
                }
                // Current episode is first (or absent), so prev wraps to the last episode.
                if( prev == null ) prev = mVideo.episodes[mVideo.episodes.length - 1];
                action("vodVideo",prev.getId(), mVideo );
                break;
            }
            case "exit":{
                finish();
                break;
            }
            case "showList":{
                break;
            }
            default:
            {
            }
        }
    }

    /**
     * Runs every 200 ms on the main thread. Once 7000 ms have passed since time, it closes the
     * list if it is up and sends "hideSeek" if the controls are meant to be shown.
     */
    protected void updateTimer()
    {
        bTimerWork= true;
        if( System.currentTimeMillis() - time >= 7000)  {
            if( bNeedSelectList ) {
                hideVideoList();
            }
            if (bShowPlayControls) {
                action("hideSeek", 0);
            }
        }
        bTimerWork= false;
    }

    //handle key pressed
    int[] aSys = { KeyEvent.KEYCODE_UNKNOWN,
      KeyEvent.KEYCODE_VOLUME_DOWN,
      KeyEvent.KEYCODE_VOLUME_UP,
      KeyEvent.KEYCODE_VOLUME_MUTE,
      KeyEvent.KEYCODE_MENU };
    boolean bTest = true;
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int keyCode = event.getKeyCode();
        if ( event.getAction() == KeyEvent.ACTION_DOWN ) {

            // system keys are passed through untouched
            for( int i : aSys) {
                // These keys return before the debounce and before time is reset, so volume and
                // menu presses do not keep the controls or the list on screen.
                if (i == (keyCode))
                    return super.dispatchKeyEvent(event);
            }
            // Debounce: a key down less than 10 ms after the last handled one, or after onResume,
            // is swallowed.
            if( (System.currentTimeMillis() - time) < 10) return true;
            bTimerWork= true;
            // Each handled key restarts the 7000 ms countdown in updateTimer.
            time = System.currentTimeMillis();


            boolean res = false;
            // Media keys become player commands and mark the key as handled, yet the key still
            // goes through the container search below.
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    action("togglePlay", 0);
                    res = true;
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    action("exit", 0);
                    res = true;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    action("prev", 0);
                    res = true;
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    action("next", 0);
                    res = true;
                    break;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    action("rewind", 0);
                    res = true;
                    break;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    action("forward", 0);
                    res = true;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    action("resume", 0);
                    res = true;
                    break;
                case KeyEvent.KEYCODE_F11: {
                    //displays the video at 7 min 40 time - 7x60+40 = 460 sec
                    action("seek", 460000);
                    res = true;

                    break;
                }
            }
            Log.i(TAG, "mPlayerControls getVisibility:" + mPlayerControls.getVisibility());

            // offer the key to the nearest Common container around the focused view
            // whose ancestors are all visible
            View vw = getCurrentFocus();
            if( vw != null) do {
                vw = (View) vw.getParent();
                if( vw == null) break;
                if( vw instanceof Common) {
                    View parent = vw;
                    Boolean bUse = true;
                    // Checks every ancestor of the container up to the one whose parent is not a
                    // View. A single GONE ancestor makes the container unusable.
                    do {
                        parent = (View) parent.getParent();
                        if( parent == null) break;
                        if( parent.getVisibility() == View.GONE) {
                            bUse = false;
                            break;
                        }
                        if (!( parent.getParent() instanceof View)) break;
                    } while (true);

                    if( bUse ) {
                        res = vw.dispatchKeyEvent(event);
                        if( res) break;
                    }
                }

            } while (vw.getParent() instanceof View);
            // A key handled so far skips the activity's own back, down and show-controls rules
            // below.
            if( res) {
                bTimerWork= false;
                return true;
            }


            Log.i(TAG, "getTranslationY:" + mPlayerControls.getTranslationY());
            // Back with the controls hidden closes the activity. With them shown, Back falls
            // through to the default dispatch at the end.
            if( !bShowPlayControls && GlobalVar.isBack(event) ) {
                finish();
                return super.dispatchKeyEvent(event);
            }
            // Down opens the episode list when there are episodes. This check comes before the
            // show-controls rule, so it works with the controls hidden too.
            if( keyCode  == KeyEvent.KEYCODE_DPAD_DOWN && videoId != 0 )  {
                action("needSelectList", 0);
                bTimerWork= true;
                return true;
            }
            if( GlobalVar.isBack(event) )
            {
            }
            // With the controls hidden, any remaining key only brings them back and is consumed,
            // so it never reaches the default dispatch.
            if( !bShowPlayControls ) {
                action("showSeekLine", 0);
                return true;
            }
            bTimerWork= false;
            return super.dispatchKeyEvent(event);


        }
        // Key-up events and other actions skip all of the handling above.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resuming counts as a key press, so the controls stay up for 7000 ms.
        time = System.currentTimeMillis();
        GlobalVar.GlobalVars().setActivity(this);
        WinTools.setActivity( this );

        restoreView();

        if( bInit)
        {
            action("restart",videoId );
        } else {
            bInit = true;
            action("vodVideo",videoId, mVideo );
        }
        // A new executor is created on every resume and replaces the one of the resume before,
        // which is shut down, so one 200 ms ticker runs.
        if( myScheduledExecutorService != null ) myScheduledExecutorService.shutdown();
        myScheduledExecutorService = Executors.newScheduledThreadPool(1);
        // Starts with no delay, then runs 200 ms after each tick ends. The Runnable only posts a
        // message, so the work itself runs in updateTimer on the Handler's thread.
        myScheduledExecutorService.scheduleWithFixedDelay(
                new Runnable() {
                    public void run() {
                        monitorHandler.sendMessage( monitorHandler.obtainMessage() );
                    }
                }, 0, 200, TimeUnit.MILLISECONDS );
    }
    ScheduledExecutorService myScheduledExecutorService;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the periodic ticks of the executor from the last onResume.
        myScheduledExecutorService.shutdown();
    }

    // Call
    @Override
    protected void action(String command, long val) {
        // Every command this activity sends goes through these two overrides, which log it and
        // forward it to GlobalVar.GlobalVars().
        Log.i(TAG,"send:"+command+ " val"+ val);
        GlobalVar.GlobalVars().action(command, val);
    }
    @Override
    protected void action(String command, long val, JObject object) {
        // Same as the override above, but the object is forwarded as well; "vodVideo" uses it to
        // pass mVideo.
        Log.i(TAG,"send:"+command+ " val"+ val);
        GlobalVar.GlobalVars().action(command, val, object);
    }

}
