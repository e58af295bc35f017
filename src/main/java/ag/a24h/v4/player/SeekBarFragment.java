/*
 * Turns D-pad presses on a focused seek button into a seek within the current guide program and
 * starts playback at the chosen point. Playback times arrive in milliseconds through onEvent.
 * nProgressVal holds the seek offset from the program start in milliseconds, and nMaxVal holds the
 * program length. Left and right keys step the offset by dx seconds, which initDx enlarges the
 * longer a key is held. seekChange checks the target, switches DataMain to seek mode -2 and sends
 * seekChanged with the preview time in seconds. Enter in seek mode runs playNew, and Back returns
 * to seek mode 0.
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

public class SeekBarFragment extends BaseFragment {
    public static final String TAG = SeekBarFragment.class.getSimpleName();
    protected Button mSeekBar;

    protected Channel mChannel;
    protected Schedule mGuide;
    /**
     * Set to the current guide when a key first steps past either end of the program.
     */
    protected Schedule mSeekGuide;

    /**
     * Latest playback time in milliseconds; it is also moved to the searched time when a key steps
     * past a program edge.
     */
    protected long currentTime;
    /**
     * Preview time in seconds from the previewTime event; 0 means none, and playNew then plays the
     * seek offset instead.
     */
    protected long nProgressTime = 0;
    protected long nMaxVal = 0;
    protected long nProgressVal = 0;
    /**
     * Step in seconds for one left or right press; initDx sets it to a value from 10 to 60.
     */
    protected int  dx = 10;


    /**
     * Runs updateTimer for each message it is sent.
     */
    Handler monitorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateTimer();
        }
    };
    /**
     * lastTime is the time of the last key-down in ms; lastStop is an absolute time in ms,
     * recorded by updateTimer or at the first leftward step.
     */
    protected long lastTime = 0;
    protected long lastStop = 0;
    protected int lastKey = 0;

    /**
     * intLastTime marks when the current run of repeated presses began, and lastTimeClick the
     * previous press; both feed initDx.
     */
    protected long intLastTime = 0;
    protected long lastTimeClick = 0;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_seek_bar, container, false);
        mSeekBar = (Button) mMainView.findViewById(R.id.seekBar);

        // init runs after the button is found, because it installs the focus listener on it.
        init();
        return mMainView;
    }


    /**
     * value is a time in ms, and the offset is truncated to whole seconds; for example, a program
     * starting at 1000 s with value 1,065,500 gives nProgressVal 65000, and nMaxVal becomes
     * duration × 1000.
     */
    protected void updateGuide(long value) {
        if (mGuide != null) {
            long nMax = (mGuide.duration * 1000);
            int nProgress = (int) Math.round((value - (mGuide.timestamp * 1000)) / 1000);
            nMaxVal = nMax;
            nProgressVal = nProgress * 1000;
        }
    }

     @Override
    protected void init() {
        super.init();
        mSeekBar.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus resyncs the offset to playback when seek mode is 0; gaining focus
                // clears the preview time and leaves seek mode.
                if (!hasFocus) updateProgress();
                else {

                    nProgressTime = 0;
                    DataMain.instance().setSeekMode(0);
                }
            }
        });
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        super.onEvent(action, value, intent);

        switch (action) {

            case "focusVideo" :
                // While focus cannot be taken, the same action is sent again 50 ms later.
                if(!mSeekBar.requestFocus()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            action("focusVideo", 0L);
                        }
                    }, 50);
                }
                break;

            case "previewTime":
                nProgressTime = value;
                break;

            case "hideCatalog" :
                mSeekBar.requestFocus();
                break;

            case "showPlayerControlsSeekTest":
                mSeekBar.requestFocus();
                break;

            case "showPlayerControlsSeek":
            case "showPlayerControls":
                // A value of 20 is ignored. If focus fails, showPlayerControlsSeek is sent after
                // 500 ms; if it succeeds, showPlayerControlsSeekTest asks for focus once more 500
                // ms later.
                if (value != 20) {
                    Log.i(TAG, action);
                    if(!mSeekBar.requestFocus()) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                action("showPlayerControlsSeek", 0L);
                            }
                        }, 500);
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                action("showPlayerControlsSeekTest", 0L);
                            }
                        }, 500);
                    }
                }
                break;

            case "channel":
                mChannel = DataMain.instance().get(value);
                // A new channel restarts key acceleration.
                intLastTime = 0;

                break;

            case "guideUpdate" :
                mGuide = DataMain.instance().getGuide();
                // value is used as the playback time in ms for the new program.
                updateGuide(value);
                break;


            case "progress":
                currentTime = value;
                updateProgress();
                break;
        }



        }


    /**
     * Pauses, leaves seek mode and plays the chosen point, with the offset rounded down to 10 s
     * (nProgressVal 65000 gives timestamp + 60). A preview time within 15 s of now plays from 0
     * with the guide-live flag; an older one sets both static playback flags and plays from that
     * time.
     */
    protected void playNew() {
        action("pause", 0L);
        DataMain.instance().setSeekMode(0);
        long nTime = mGuide.timestamp + (Math.round(nProgressVal / 10000)*10);
        Log.i(TAG, "Play seek:"+ nTime + " guide:" +
                TimeFunc.dateFormat().format(mGuide.timestamp *1000) + " progress:" + nProgressVal + " va:" +
                TimeFunc.dateFormat().format(nTime *1000));

        Channel cnl = DataMain.instance().get(mGuide.channel_id);
        if(nProgressTime==0) cnl.playBack(nTime, false);
        else {
            if(System.currentTimeMillis()/1000 - nProgressTime < 15L) cnl.playBack(0L, Channel.bPlaybackGuideLive);
            else {
                Channel.bPlaybackLive = false;
                Channel.bPlaybackGuideLive = true;
                cnl.playBack(nProgressTime, true);
            }
        }
    }

    protected void updateProgress() {
        if(mGuide != null) {
            // The offset follows playback only in seek mode 0, so an active seek keeps its
            // position.
            int nProgress = (int) Math.round((currentTime - (mGuide.timestamp * 1000)) / 1000);
            if (DataMain.instance().getSeekMode() == 0) nProgressVal = nProgress * 1000;
        }

    }

    /**
     * process left right
     */
    protected boolean seekChange(int progress, boolean down) {
        // Seek mode -2 is set before any check, so even a rejected step leaves mode 0. Returns
        // true without a guide, and false when the channel is unknown, when a leftward target is
        // not available or when checkNow returns true for the target.
        DataMain.instance().setSeekMode(-2);
        if (mGuide == null) return true;
        Log.i(TAG, "seekChange:" + progress);
        // progress is in ms from the program start; nTime is the target in seconds.
        long nTime = Math.round(mGuide.timestamp + (progress / 1000));
        if (mChannel == null) return false;
        if (down == true && mChannel.isAvailable(nTime) != true) return false;
        if (TimeFunc.checkNow(nTime)) return false;
        String ch = "+";
        long nSeekProgress = (mGuide.timestamp + (progress / 1000)) * 1000;
        Log.i(TAG, "diff:" + Math.round((currentTime - nSeekProgress) / 1000));
        long tmSec;
        long tmMin;
        // Splits the distance between the target and playback into a sign, minutes and seconds for
        // the log; for example, 65 s ahead gives +1'05".
        if (nSeekProgress > currentTime) {
            tmSec = ((nSeekProgress - currentTime) / 1000) % 60;
            tmMin = (nSeekProgress - currentTime) / (60000);
        } else {
            ch = "-";
            tmSec = ((currentTime - nSeekProgress) / 1000) % 60;
            tmMin = (currentTime - nSeekProgress - tmSec) / (60000);
        }

        String sSec = String.valueOf(tmSec);
        if(sSec.length() < 2 ) sSec= "0" + sSec;

        if (DataMain.instance().getSeekMode() != 0) {
            String nm = ch + tmMin + "'" + sSec + "\"";
            Log.i(TAG, "SeekPos:" + nm + " mGuide:" + mGuide.program.name);
            // The preview time is the program start plus the offset rounded down to 10 s, the same
            // rounding as playNew, so the timeline shows the point that Enter would play.
            long imageTime = Math.round(progress / 10000) * 10 + mGuide.timestamp;

            Log.i(TAG, "seekChange:" + imageTime + " real:" + Math.round(nTime / 10) * 10);
            Log.i(TAG, "ImageSeekPos:" + imageTime + " mGuide:" + mGuide.program.name + " time" +TimeFunc.dateFormat().format(imageTime*1000));
            action("seekChanged", imageTime);
        }
        return true;
    }

    /**
     * After more than 10 s without a key press, records the absolute seek position in ms.
     */
    protected void updateTimer() {
        long tm = System.currentTimeMillis();
        if ((tm - lastTime) > 10000 && mGuide != null) lastStop = (mGuide.timestamp * 1000) + nProgressVal;
    }

    /**
     * A new key, or a pause of over 1 s, restarts the step at 10 s. Holding longer then raises it
     * to 20 after 2 s, 30 after 5 s, 40 after 7 s and 60 after 10 s; for example, 6 s of repeats
     * gives dx 30.
     */
    protected void initDx(KeyEvent event) {
        long currentTime =  System.currentTimeMillis();
        if (lastKey != event.getKeyCode()) {
            lastKey = event.getKeyCode();
            dx = 10;
            intLastTime = 0;
        } else if(currentTime - lastTimeClick > 1000) {
            dx = 10;
            intLastTime = 0;
        }
        lastTimeClick = currentTime;
        if (intLastTime == 0) intLastTime = currentTime;
        long difTime = currentTime - intLastTime;
        if (difTime > 2000) dx = 20;
        if (difTime > 5000) dx = 30;
        if (difTime > 7000) dx = 40;
        if (difTime > 10000) dx = 60;
        Log.i(TAG, "diff time:" + difTime + " seek dx:" + dx);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only key-down events are handled, and each one feeds the acceleration in initDx.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

        lastTime = System.currentTimeMillis();

        initDx(event);

        // Keys are handled only while the seek button has focus; keys not handled return false.
        if(mSeekBar.isFocused())
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if(mGuide!=null) {
                        // Without archive days, seeking is refused with a message and the key is
                        // consumed.
                        if( mChannel != null && (mChannel.archived_days == 0)) {
                            Toasty.info(getContext(), getString(R.string.no_archive), Toast.LENGTH_SHORT).show();
                            return true;
                        }

                        if (nProgressVal < nMaxVal) {
                            int prog = (int) nProgressVal;
                            // Rounds down to a 10 s step, then adds dx s; within dx × 5 s of the
                            // end it snaps to nMaxVal. For example, with nMaxVal 3,600,000 and dx
                            // 10, 3,560,000 becomes 3,570,000, which is at least 3,550,000, so the
                            // offset becomes 3,600,000.
                            prog = (Math.round(prog / 10000) * 10000);
                            long nProg = prog + dx * 1000;
                            if (nProg >= nMaxVal - (dx * 5000)) nProg = nMaxVal;
                            // A rejected step breaks out, and the key is not consumed.
                            if (seekChange((int) nProg, false) != true) break;
                            nProgressVal = nProg;
                        } else {
                            // At the end of the program, requests the guide dx seconds past its
                            // end, in ms.
                            if(mSeekGuide == null) mSeekGuide = mGuide;
                            long time = (mGuide.timestamp + mGuide.duration + dx)*1000;
                            action("search_guide", time);
                            currentTime = time;
                        }
                        return true;
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if(mGuide!=null) {
                        if( mChannel != null && (mChannel.archived_days == 0)) {
                            Toasty.info(getContext(), getString(R.string.no_archive), Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        // The offset can drop below zero (5000 rounds to 0, and minus 10 s gives
                        // −10000), so the next press takes the else branch and searches dx seconds
                        // before the program start.
                        if (nProgressVal >= 0) {
                            int prog = (int) nProgressVal;
                            prog = (Math.round(prog / 10000) * 10000);
                            int nProg = prog - dx * 1000;
                            if (seekChange(nProg, true) != true) break;
                            // The playback time at the first leftward step is kept in lastStop.
                            if (lastStop == 0) lastStop = currentTime;
                            Log.i(TAG, "dx: " + dx + " progress:" + nProg + " time: " + TimeFunc.dataShort().format(mGuide.timestamp + nProg) + " current: " + TimeFunc.dataShort().format(currentTime));
                            nProgressVal = nProg;

                        } else {
                            if(mGuide==null) break;
                            if(mSeekGuide == null) mSeekGuide = mGuide;
                            long time = (mGuide.timestamp-dx)*1000;
                            action("search_guide", time);
                            currentTime = time;
                        }
                        return true;
                    }
                    break;


                case KeyEvent.KEYCODE_BACK :
                case KeyEvent.KEYCODE_ESCAPE :
                    intLastTime = 0;
                    // In seek mode, Back leaves seek mode and is consumed; outside seek mode it is
                    // passed on.
                    if(DataMain.instance().getSeekMode() != 0) {
                        DataMain.instance().setSeekMode(0);
                        nProgressTime = 0;
                        action("endSeek", 0L);
                        return true;
                    } break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    intLastTime = 0;
                    action("mooreGuide", 1L);
                    return true;


                case KeyEvent.KEYCODE_DPAD_UP:
                    intLastTime = 0;
                    action("hideCatalogProduct", 0L);
                    // The catalog is shown 100 ms after the product view is hidden.
                    new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    action("showCatalog", 2L);
                                }
                            },100);

                    return true;

                case KeyEvent.KEYCODE_DPAD_CENTER :
                case KeyEvent.KEYCODE_ENTER :
                    intLastTime = 0;
                    if(mChannel != null && (mChannel.archived_days == 0)) {
                        Toasty.info(getContext(), getString(R.string.no_archive), Toast.LENGTH_SHORT).show();
                        return true;
                    }

                    // In seek mode 0, Enter toggles play; in any other mode it resets the step and
                    // plays the chosen point.
                    if(DataMain.instance().getSeekMode() == 0) {
                        action("togglePlay", 0L);
                        return true;
                    }
                    else {
                        dx = 10;
                        playNew();
                        return true;
                    }

                default :
                    // Any other key restarts acceleration and is not consumed.
                    intLastTime = 0;
            }
        return false;

    }

}
