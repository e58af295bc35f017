/*
 * Turns remote-control key presses on a focused seek button into archive seeking for the current
 * channel. The position arrives through "progress" events into nProgressTime, in epoch
 * milliseconds, while DataMain's seek mode is 0. The first left or right press snaps that position
 * to a 10-second boundary and sets the mode to -2. Later presses step by dx seconds, which initDx
 * raises the longer one key is held. Each step is broadcast in seconds as "seekChanged" and
 * "showGuide". Enter in seek mode calls playNew with nPlayTime, which arrives through
 * "previewTime", and Back leaves seek mode with "endSeek".
 */
package ag.a24h.v4.player;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.BaseFragment;
import ag.a24h.tools.DataMain;
import ag.common.tools.TimeFunc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

public class SeekBarFragment2 extends BaseFragment {
    public static final String TAG = SeekBarFragment2.class.getSimpleName();
    /**
     * Stands in for the seek bar: keys are handled only while this button has focus.
     */
    protected Button mSeekBar;
    // прогресс просмотра в милисекундах
    protected long nProgressTime = 0;
    protected long nMaxVal = 0;
    // живое значение текущей позиции
    protected long nProgressVal = 0;
    // время воспроизведения
    protected long currentTime;
    /**
     * Seek target in seconds, set by the "previewTime" event and used by playNew.
     */
    protected long nPlayTime = 0;

    /**
     * Step in seconds for each left or right press in seek mode; initDx sets it to 10, 20, 30, 40
     * or 60, and Enter in seek mode resets it to 10.
     */
    protected int dx = 10;
    /**
     * Set from DataMain on each "channel" event; while it is null, left, right and Enter are not
     * handled and return false.
     */
    protected Channel mChannel;
    /**
     * Current programme from DataMain, refreshed on "guideUpdate"; updateTimer reads its timestamp
     * in seconds.
     */
    protected Schedule mGuide;
    protected Schedule mSeekGuide;

    /**
     * Every message, whatever its content, runs updateTimer on this handler's thread.
     */
    Handler monitorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateTimer();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_seek_bar, container, false);

        mSeekBar = (Button) mMainView.findViewById(R.id.seekBar);

        init();
        return mMainView;
    }

    @Override
    protected void init() {
        super.init();

        // Any focus gain resets seek mode to 0, so coming back to the bar starts a fresh seek
        // whose first press snaps to 10 seconds.
        mSeekBar.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if ( hasFocus ) {
                    DataMain.instance().setSeekMode(0);
                }
            }
        });

    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        super.onEvent(action, value, intent);
        switch (action) {
            case "channel":
                mChannel = DataMain.instance().get(value);
                // Restarts the hold timer that initDx measures acceleration from.
                intLastTime = 0;
                break;
            case "focusVideo":
                // Focus can fail while the view is not ready, so the event re-sends itself every
                // 50 ms until requestFocus succeeds.
                if ( ! mSeekBar.requestFocus() )
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            action("focusVideo", 0);
                        }
                    }, 50);
                break;

            case "previewTime":
                nPlayTime = value;
                break;

            case "showPlayerControlsSeek":
            case "showPlayerControls":
                // A value of 20 is ignored. Otherwise, if focus is taken, focus is requested again
                // after 500 ms through "showPlayerControlsSeekTest"; if not, the seek variant of
                // this event is re-sent after 500 ms, retrying until focus succeeds.
                if (value != 20) {
                    Log.i(TAG, action);
                    if ( mSeekBar.requestFocus() )
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                action("showPlayerControlsSeekTest", 0);
                            }
                        }, 500);
                    else
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                action("showPlayerControlsSeek", 0);
                            }
                        }, 500);
                }
                break;

            case "showPlayerControlsSeekTest":
                mSeekBar.requestFocus();
                break;


            case "guideUpdate":
                mGuide = DataMain.instance().getGuide();
                break;
            case "progress":
                // Player position updates are dropped while seeking, so they cannot overwrite the
                // target the user is moving.
                if ( DataMain.instance().getSeekMode()==0)
                    nProgressTime = value;
                break;

            case "hideCatalog":
                mSeekBar.requestFocus();
                break;
        }
    }

    /**
     * Pauses the player, leaves seek mode, then plays nPlayTime. Within 15 seconds of the wall
     * clock the channel plays live instead: with now at 1000000 s and nPlayTime 999990 the gap is
     * 10, so playBack(0, ...) is used, while 999980 gives 20 and plays the archive from 999980.
     */
    protected void playNew() {
        action("pause", 0);
        Log.i(TAG, "seekChanged:" + nPlayTime + " play:" + TimeFunc.timeShort().format(1000L * nPlayTime));
        DataMain.instance().setSeekMode(0);

        if ( System.currentTimeMillis() / 1000 - nPlayTime < 15 ) {
            mChannel.playBack(0, Channel.bPlaybackGuideLive);
        } else {
            // The static Channel flags are set before playBack; onError in Video reads
            // bPlaybackLive to choose between a live restart and an archive resume.
            Channel.bPlaybackLive = false;
            Channel.bPlaybackGuideLive = true;
            mChannel.playBack(nPlayTime, true);
        }
    }

    protected long lastTime = 0;
    protected long lastStop = 0;

    /**
     * Once no key has been pressed for over 10 seconds (lastTime is set on every key down), stores
     * in lastStop the programme start in milliseconds plus nProgressVal.
     */
    protected void updateTimer() {
        long tm = System.currentTimeMillis();
        if ( (tm - lastTime  ) > 10000 ) {
            if (mGuide != null) {
                lastStop = mGuide.timestamp * 1000 + nProgressVal;
            }

        }
    }


    protected int  lastKey = 0;
    /**
     * Moment in ms when the current run of one repeated key began; 0 means the run starts on the
     * next press.
     */
    protected long intLastTime = 0;
    /**
     * Time of the previous key down; a gap over 1 second ends a run.
     */
    protected long lastTimeClick = 0;
    /**
     * When the no-archive toast was last shown, for the 5-second throttle in errorShow.
     */
    protected long showErrors = 0;

    /**
     * Sets dx from how long the same key has been pressed in a run of presses at most 1 second
     * apart. A new key code, or a gap over 1 second, resets dx to 10 and starts a new run.
     * Example: holding left for 60 seconds gives difTime 60000, past 50000 but not 70000, so dx is
     * 30 and each press moves 30 seconds.
     */
    protected void initDx(KeyEvent event) {
        long currentTime = System.currentTimeMillis();

        if ( lastKey != event.getKeyCode() ) {
            lastKey = event.getKeyCode();
            dx = 10;
            intLastTime = 0;
        }
        else if ( currentTime - lastTimeClick > 1000) {
            dx = 10;
            intLastTime = 0;
        }
        lastTimeClick = currentTime;
        if ( intLastTime == 0 )
            intLastTime = currentTime;

        long difTime = currentTime - intLastTime ;
        if ( difTime  > 20000 )
            dx = 20;
        if ( difTime  > 50000 )
            dx = 30;
        if ( difTime  > 70000 )
            dx = 40;
        if ( difTime  > 100000 )
            dx = 60;
        Log.i(TAG, "diff time:" + difTime + " seek dx:" + dx);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Only key-down events count. The timestamps and step are updated for every key, even
        // without focus on the seek button, and unhandled keys return false so they pass on.
        if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
            lastTime = System.currentTimeMillis();
            initDx(event);

            if ( mSeekBar.isFocused() ) {
                long val;
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if (mChannel == null)
                            break;

                        if (errorShow())
                            return true;

                        // The first press snaps down instead of stepping: 1234567 ms becomes 1234
                        // s, then 123, then 1230000 ms. That is not above the original, so no
                        // further 10 seconds is taken off.
                        if ( DataMain.instance().getSeekMode() == 0 ) {
                            // нажатие слева
                            Log.i(TAG, "!!!!!Start! seekChanged:" + nProgressTime + " date:" + TimeFunc.timeShort().format(nProgressTime));
                            val = nProgressTime / 1000;
                            Log.i(TAG, "!!!!!Start!  val ---seekChanged round:" + val + " date:" + TimeFunc.timeShort().format(val*10000));

                            int order = 10;

                            val = val / order;
                            Log.i(TAG, "!!!!!Start!  val ---seekChanged round:" + val + " date:" + TimeFunc.timeShort().format(val*10000));

                            val = val * 10000;  // в милисекундах
                            Log.i(TAG, "!!!!!Start!  val ---seekChanged round:" + val + " date:" + TimeFunc.timeShort().format(val));
                            if ( val > nProgressTime )
                                val -= 10000;
                            nProgressTime = val;
                            Log.i(TAG, "!!!!!Start!  val ---seekChanged:" + nProgressTime + " date:" + TimeFunc.timeShort().format(nProgressTime));

                            DataMain.instance().setSeekMode(-2);
                        }
                        else
                            nProgressTime =  nProgressTime - dx * 1000;

                        Log.i(TAG, "seekChanged:" + nProgressTime + " date:" + TimeFunc.timeShort().format(nProgressTime));
                        // Both events carry the target in seconds.
                        action("seekChanged", nProgressTime / 1000);
                        action("showGuide", nProgressTime / 1000);
                        return true;

                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (mChannel == null)
                            break;

                        if (errorShow())
                            return true;

                        // Snaps up to the next 10-second boundary: 1234567 ms gives 123, then
                        // 1230000, which is below the original, so the result is 1240000. A value
                        // already on a boundary stays where it is.
                        if ( DataMain.instance().getSeekMode() == 0 ) {
                            // нажатие справа
                            val = nProgressTime / 10000;

                            val = val * 10000;  // в милисекундах
                            if ( val < nProgressTime )
                                val += 10000;
                            nProgressTime = val;

                            Log.i(TAG, "Right:" + TimeFunc.dateFormat().format(nProgressTime));
                            DataMain.instance().setSeekMode(-2);
                        }
                        else
                            nProgressTime = nProgressTime + dx * 1000; // в милисекундах

                        // A forward seek never goes past the current time.
                        if (nProgressTime > System.currentTimeMillis())
                            nProgressTime = System.currentTimeMillis();

                        Log.i(TAG, "seekChanged:" + nProgressTime + " date:" + TimeFunc.timeShort().format(nProgressTime));
                        action("seekChanged", nProgressTime / 1000);
                        action("showGuide", nProgressTime / 1000);
                        return true;

                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        intLastTime = 0;
                        if (mChannel == null)
                            break;

                        if (errorShow())
                            return true;

                        // Outside seek mode Enter toggles play and pause; in seek mode it resets
                        // the step and starts playback at the chosen time.
                        if ( DataMain.instance().getSeekMode() == 0 ) {
                            // переключаем воспроизведение
                            action("togglePlay", 0);
                        }
                        else{
                            dx = 10;
                            // запускаем плеер
                            playNew();
                        }
                        return true;

                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_ESCAPE:
                        intLastTime = 0;
                        // Back is consumed only while seeking; otherwise it returns false so the
                        // host can handle it.
                        if ( DataMain.instance().getSeekMode() != 0 ) {
                            DataMain.instance().setSeekMode(0);
                            action( "endSeek", 0);
                            return true;
                        }
                        break;

                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        // убираем с прогресс бара на панельку каталог
                        intLastTime = 0;
                        action("mooreGuide", 1);
                        return true;

                    case KeyEvent.KEYCODE_DPAD_UP:
                        // нажатие вверх
                        // убираем все панельки
                        intLastTime = 0;

                        action("hideCatalogProduct", 0);

                        // The catalog is shown 100 ms after the hide request has been sent.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                action("showCatalog", 2);
                            }
                        }, 100);
                        return true;

                    default:
                        intLastTime = 0;
                        break;
                }

            }

        }
        return false;
    }


    /**
     * Returns true when the channel has zero archive days, and then shows a no-archive toast at
     * most once per 5 seconds; the seek keys are consumed without moving. Needs mChannel to be
     * non-null, which every caller checks first.
     */
    protected boolean errorShow() {
        boolean res = true;
        if ( mChannel.archived_days == 0) {
            if ( System.currentTimeMillis() - showErrors > 5000 ) {
                Toasty.info(getContext(), getString(R.string.no_archive), Toast.LENGTH_LONG).show();
                showErrors = System.currentTimeMillis();
            }
        }
        else
            res = false;
        return res;
    }


}
