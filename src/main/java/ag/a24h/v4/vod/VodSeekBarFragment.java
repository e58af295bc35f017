/*
 * Drives the seek bar shown over video-on-demand playback, taking events from other components
 * through onEvent and sending commands through action. "duration" sets the bar's range and
 * "vodProgress" feeds nPosition, which moves the thumb only while the seek mode shared through
 * DataMain is 0. Dragging or stepping the bar sets that mode to -2, so playback updates stop
 * moving the thumb and each move is reported as "seekChanged". Releasing the touch, clicking or
 * pressing ENTER in seek mode commits through playNew, which sends "seek" and "resume" and sets
 * the mode back to 0. seekPosition is the single place that moves the thumb, and it skips a
 * position equal to the last one it applied.
 */
package ag.a24h.v4.vod;

import ag.a24h.R;
import ag.a24h.common.BaseFragment;
import ag.a24h.constant.PlayState;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.widget.TextSeekBar;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.util.Date;
import java.util.TimeZone;

public class VodSeekBarFragment extends BaseFragment {

    public static final String TAG = VodSeekBarFragment.class.getSimpleName();
    protected TextSeekBar mSeekBar;

    /**
     * Set by playNew and cleared by the first PLAYING state that arrives in a "playState" event
     * after it.
     */
    protected boolean bSeek = false;
    /**
     * Last value of a "previewSeek" event; playNew seeks to this value, not to the bar's progress.
     */
    protected long nPreviewSeek;
    /**
     * Zero means no episode is set, so DOWN on the bar is consumed without opening the episode
     * list.
     */
    protected long nVodVideo = 0;
    /**
     * While false, dispatchKeyEvent leaves every key unhandled.
     */
    protected boolean bShow = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_vod_seek_bar, container, false);
        mSeekBar = mMainView.findViewById(R.id.vodSeekBar);
        init();

        mSeekBar.requestFocus();

        return mMainView;
    }

    @Override
    protected void init() {
        super.init();

        // The thumb stays invisible until the bar gains focus, then shows at alpha 250.
        mSeekBar.getSeekBarThumb().setAlpha(0);
        // Step of 1 until a "duration" event widens it to 10 * 1000 progress units.
        mSeekBar.setKeyProgressIncrement(1);
        mSeekBar.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mSeekBar.getSeekBarThumb().setAlpha(hasFocus ? 250: 0);
                // On focus loss updateProgress runs before seek mode is reset below, so if the
                // mode was still non-zero only the secondary progress is refreshed here.
                if ( hasFocus )
                    action("focusSeek", 0);
                else
                    updateProgress();

                if ( !hasFocus ) DataMain.instance().setSeekMode(0);
            }
        });
        mSeekBar.setOnKeyListener(new View.OnKeyListener() {
            // на краях шкалы клавиши влево/вправо обрабатываем сами
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean res = false;
                switch (keyCode) {

                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        // At progress 0 the bar would not move any further. Consuming the key here
                        // stops focus from leaving the bar. The position is the bar's own, not the
                        // playback's that progress updates keep in nPosition.
                        if ( mSeekBar.getProgress() == 0 ) {
                            nPosition = mSeekBar.getProgress();
                            seekPosition();
                            res  = true;
                        }
                        break;

                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        // Mirror of the left edge: at the maximum, RIGHT is consumed so focus
                        // stays on the bar.
                        if ( mSeekBar.getMax() == mSeekBar.getProgress() ) {
                            Log.i(TAG, "SEEK RIGHT");
                            nPosition = mSeekBar.getProgress();
                            seekPosition();
                            res  = true;
                        }
                        break;
                }
                return res;
            }
        });
        mSeekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // User moves go through seekChange, which enters seek mode first. Programmatic
                // changes, including the one made by setProgress inside seekPosition, end at
                // seekPosition's repeat guard.
                if ( fromUser ) {
                    seekChange( progress );
                } else {
                    seekPosition();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // -2 holds seek mode for the whole drag, so playback updates cannot pull the thumb
                // away from the finger.
                DataMain.instance().setSeekMode( -2 );
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                DataMain.instance().setSeekMode( 0 );
                Log.i(TAG, "onStopTrackingTouch:");
                playNew();
            }
        });
        mSeekBar.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click outside seek mode does nothing.
                if ( DataMain.instance().getSeekMode() != 0 )
                playNew();
            }
        });
    }

    // перейти к выбранной позиции и продолжить воспроизведение
    protected void playNew() {
        long l = Math.round(mSeekBar.getProgress() / 100);

        l *= 100;
        Log.i(TAG, "SeekImage:Play:" + nPreviewSeek);
        // The target is the last previewed position; "resume" follows it so playback goes on from
        // there.
        action("seek",  nPreviewSeek);
        action("resume",  0);
        bSeek = true;

        // With the mode back at 0, the next "vodProgress" moves the thumb again.
        DataMain.instance().setSeekMode( 0 );
    }

    long nLastSeekPosition;
    protected boolean seekChange( int progress ) {
        // Setting the mode before seekPosition makes that call emit "seekChanged". The result is
        // always true.
        DataMain.instance().setSeekMode( -2 );
        nPosition = progress;
        seekPosition();

        return true;
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        super.onEvent(action, value, intent);
        switch ( action ) {
            case "showSeekLine":
                bShow = true;
                Log.i(TAG, "Show:" + bShow);
                break;

            case "hideSeek":
                bShow = false;
                Log.i(TAG, "Show:" + bShow);
                break;

            case "vodVideo":
                nVodVideo = value;
                break;

            case "previewSeek":
                this.nPreviewSeek = value;
                break;

            case "focusPlayerControls":
            case "showPlayerControls":
                mSeekBar.requestFocus();
                break;

            case "duration":
                Log.i(TAG, "duration:" + value);
                duration = value;
                // The cast to int keeps only the low 32 bits, so durations above Integer.MAX_VALUE
                // do not fit the bar.
                mSeekBar.setMax((int) duration);
                mSeekBar.setKeyProgressIncrement(10 * 1000);
                break;

            case "vodProgress":
                // текущее состояние для ползунка
                nPosition = (int)value;
                // The secondary progress always shows playback; the thumb follows only outside
                // seek mode.
                updateProgress();
                break;

            case "playState":
                if (bSeek ) {
                    PlayState playState = PlayState.fromCode(value);
                    if ( playState == PlayState.PLAYING )
                        bSeek = false;
                }
                break;

        }
    }

    protected long duration;
    protected long nPosition;
    protected void updateProgress() {
        // во время перемотки ползунок не двигаем
        if (  DataMain.instance().getSeekMode() == 0) {
            seekPosition();
        }
        mSeekBar.setSecondaryProgress((int) nPosition);
    }

    protected void seekPosition() {
        // Without this guard setProgress would call back through onProgressChanged into this
        // method. Because nLastSeekPosition is updated first, that nested call returns at once.
        if ( nLastSeekPosition == nPosition ) return;
        nLastSeekPosition = nPosition;

        TimeFunc.timeShort3().format(new Date( nPosition - TimeZone.getDefault().getRawOffset() ));
        // показываем текущее положение ползунка
        mSeekBar.setProgress( (int)nPosition );
        // уведомление о текущем положении, только в режиме перемотки
        if ( DataMain.instance().getSeekMode() != 0 )
        action("seekChanged", nPosition);

        int w = GlobalVar.scaleVal(100);
        GlobalVar.scaleVal(116);
        GlobalVar.scaleVal(32);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams( w, RelativeLayout.LayoutParams.MATCH_PARENT );
        Rect thumbRect = mSeekBar.getSeekBarThumb().getBounds();
        int ps = thumbRect.centerX() + w/2;
        rlp.setMargins( ps, 0, 0, 0 );
    }

    /**
     * Нарисовать текст на копии заданного изображения.
     */
    public BitmapDrawable writeOnDrawable(int drawableId, String text) {
        // The decoded resource is copied as a mutable ARGB_8888 bitmap because a Canvas can only
        // draw on a mutable bitmap. Text is black, size 20, starts at x 0, and has its baseline at
        // half the height, for example y 30 on a bitmap 60 pixels high.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextSize(20);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(text, 0, bitmap.getHeight() / 2, paint);
        return new BitmapDrawable(bitmap);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key presses are handled, and only while the bar is shown and focused. A handled key
        // returns true; anything else returns false and goes on to other handlers.
        boolean  bProcessed = false;
        //только реагируем на нажатия
        if (event.getAction() != KeyEvent.ACTION_DOWN )
            return  bProcessed;
        if ( !bShow ) return bProcessed;
        if ( mSeekBar.isFocused())
            switch (event.getKeyCode()) {

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // DOWN is always consumed; it asks for the episode list only when an episode
                    // id is set.
                    if ( nVodVideo == 0 )
                        bProcessed = true;
                    else {
                        action("needSelectList", 0);
                        bProcessed = true;
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // Outside seek mode ENTER toggles play and pause; in seek mode it commits the
                    // chosen position.
                    if ( DataMain.instance().getSeekMode() == 0 ) {
                        action("togglePlay", 0);
                        bProcessed = true;
                    } else {
                        playNew();
                        bProcessed = true;
                    }
                    break;

                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    // The first BACK only leaves seek mode and keeps the bar; a second BACK hides
                    // it.
                    if ( DataMain.instance().getSeekMode() != 0 ) {
                        DataMain.instance().setSeekMode( 0 );
                        bProcessed = true;
                    } else {
                        action("hideSeek", 0);
                        bProcessed = true;
                    }
                    break;
            }
        return  bProcessed;
    }

    @Override
    public boolean focus() {
        return mSeekBar.requestFocus();
    }
}
