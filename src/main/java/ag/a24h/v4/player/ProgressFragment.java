/*
 * Shows a two-hour timeline of the current channel's programs around a seek position, with a
 * marker for the playing time. Events arriving through onEvent set the playing time (nCurrentTime)
 * and the seek position (nSeekPos), both in seconds. updateView then moves the marker. Only while
 * the seekBar button in the activity has focus, it also loads the channel schedule and passes it
 * with nSeekPos to the inner ProgressLineView. That view centres its window on the passed time,
 * draws each program as a coloured block and places start and end labels around the program under
 * the centre.
 */
package ag.a24h.v4.player;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.BaseFragment;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ProgressFragment extends BaseFragment {
    public static final String TAG = ProgressFragment.class.getSimpleName();
    protected ProgressLineView mProgressLine;
    protected View mCurrentTime;
    protected Channel mChannel;
    protected TextView txStart;
    protected TextView txEnd;
    /**
     * Playing time in seconds; 0 means none has arrived yet, and updateView then draws nothing.
     */
    protected long nCurrentTime = 0;
    /**
     * Time in seconds that the timeline is centred on: it equals nCurrentTime while seek mode is 0
     * and takes seekChanged values otherwise.
     */
    protected long nSeekPos = 0;
    protected long nUpdateTime = 0;
    protected View mMain;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_progress, container, false);
        init();
        mMain = mMainView.findViewById(R.id.main);
        txStart = (TextView) mMainView.findViewById(R.id.tmStart);
        txEnd = (TextView) mMainView.findViewById(R.id.tmEnd);
        mProgressLine = new ProgressLineView(getActivity());
        mProgressLine.setBackgroundColor(Color.parseColor("#aa202020"));
        ((ViewGroup) mMainView).addView(mProgressLine);
        // The cast relies on the root view being a FrameLayout, whose addView gives the child
        // FrameLayout params.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mProgressLine.getLayoutParams();

        lp.height = GlobalVar.scaleVal(40);
        txStart.bringToFront();
        txEnd.bringToFront();
        mCurrentTime = mMainView.findViewById(R.id.curerntTime);
        mCurrentTime.bringToFront();
        return mMainView;
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {

        switch (action) {
            case "progress":
                // value arrives in milliseconds and is stored as seconds.
                if (nCurrentTime != value) {
                    nCurrentTime = value / 1000;

                    // Seek mode 0 means no seek is in progress, so the centre follows playback; in
                    // any other mode the seek position is kept.
                    if (DataMain.instance().getSeekMode() == 0) {
                        nSeekPos = nCurrentTime;
                    }
                    updateView();
                }
                break;

            // A new guide program resets both times to its start; nothing is redrawn until the
            // next event.
            case "guideUpdate":
                Schedule gdn = DataMain.instance().getGuide();
                nSeekPos = gdn.timestamp;
                nCurrentTime = gdn.timestamp;
                break;

            case "channel":
                // Repeated events for the channel already shown are ignored.
                if (mChannel != null && mChannel.getId() == value) return;

                mChannel = DataMain.instance().get((int) value);
                if (mChannel != null) {
                    if (mChannel.archived_days == 0) {}
                }
                updateView();
                break;

            case "seekChanged":
                if (nSeekPos != value) {
                    nSeekPos = value;
                    updateView();
                }
                break;

        }
    }

    /**
     * Converts a span in seconds to unscaled pixels at 1280 px per 7200 s, the two-hour window;
     * for example, 900 s gives 160 px.
     */
    protected long tm2Pos(long value) {
        long max = (3600 + 3600);
        long pix = (640 * 2);
        return Math.round(value * pix / max);
    }

    /**
     * Returns early while no playing time is known, or within 100 ms of nUpdateTime.
     */
    protected void updateView() {
        if (nCurrentTime == 0 || (System.currentTimeMillis() - nUpdateTime) < 100) return;
        // The offset of the playing time from the centre is added to 640 px, the window centre,
        // minus 2 px; for example, playing 900 s ahead of the seek position gives scaleVal(798).
        int newPos = (int) tm2Pos(nCurrentTime - nSeekPos);
        int ps = GlobalVar.scaleVal(640 + newPos -2);

        Button button = (Button) getActivity().findViewById(R.id.seekBar);
        // The marker and the timeline update only while the seek button has focus; otherwise the
        // call does nothing.
        if(button != null && button.isFocused()){
            if(1509031583 < nCurrentTime) Log.i(TAG, "nCurrentTime " + nCurrentTime + " nCurren Date :" +TimeFunc.dateFormat().format(nCurrentTime*1000));
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mCurrentTime.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                lp.leftMargin = ps;
                mCurrentTime.setLayoutParams(lp);
                // The schedule loads through a callback, which hands the list and nSeekPos, as
                // read when the callback runs, to the line and forces a redraw; load errors are
                // ignored.
                if(DataMain.instance().getChannel()!=null)DataMain.instance().getChannel().loadSchedule(new Schedule.Loader() {
                    @Override
                    public void onLoad(Schedule[] list) {
                        mProgressLine.set(list, nSeekPos);
                        mProgressLine.invalidate();
                    }

                    @Override
                    public void onError(int code, Message message) {

                    }
                }, false);
            }
        }
    }

    /**
     * Draws the programs that overlap the window from tm − 3600 s to tm + 3600 s across 1280
     * unscaled pixels, with tm at 640 px.
     */
    public class ProgressLineView extends View {

        Paint paint;
        Paint newGuide;
        Paint newGuide2;
        Paint paintActive;
        Paint stroke;
        Path path;

        protected Schedule[] list;

        protected long tm;

        public ProgressLineView(Context context) {
            super(context);
            init();
        }

        public ProgressLineView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public ProgressLineView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init();
        }

        /**
         * paint fills programs already aired, newGuide fills programs still ahead of the clock and
         * the unaired rest of the program airing now, paintActive fills the program under tm, and
         * stroke draws the separators.
         */
        private void init() {
            paint = new Paint();
            paint.setColor(Color.parseColor("#cc3f70aa"));
            paint.setStyle(Paint.Style.FILL);
            newGuide = new Paint();
            newGuide.setColor(Color.parseColor("#cc4a4a4a"));
            newGuide.setStyle(Paint.Style.FILL);

            newGuide2 = new Paint();
            newGuide2.setColor(Color.parseColor("#dd00FF00"));
            newGuide2.setStyle(Paint.Style.FILL);


            paintActive = new Paint();
            paintActive.setColor(Color.parseColor("#FFFFFF"));
            paintActive.setStyle(Paint.Style.FILL);

            stroke = new Paint();
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(2f);
            stroke.setColor(Color.parseColor("#FFFFFF"));
        }

        /**
         * Stores the schedule and the centre time for the next onDraw; the caller must invalidate
         * to redraw.
         */
        protected void set(Schedule[] _list, long _tm) {
            this.list = _list;
            tm = _tm;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            long sysTime = System.currentTimeMillis() / 1000;
            long start = tm - 3600;
            long end = tm + 3600;

            if (list != null) {
                for (Schedule itm : list) {
                    // полностью за гранью
                    if (itm.endTime() <= start || itm.timestamp >= end) continue;

                    // After the skip above, each item ends after start and begins before end; an
                    // item that starts exactly at start and ends at or after end matches none of
                    // these clauses and is not drawn.
                    if ((itm.endTime() > start && itm.endTime() < end) || (itm.timestamp > start && itm.timestamp < end) ||
                            (itm.timestamp < start && itm.timestamp < end))
                        if (itm.endTime() > tm && itm.timestamp <= tm) {
                            txStart.setText(itm.time());
                            txEnd.setText(itm.timeEnd());
                            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) txStart.getLayoutParams();
                            if (lp instanceof ViewGroup.MarginLayoutParams) {
                                long ps = tm2Pos(itm.timestamp) - GlobalVar.scaleVal(62);
                                lp.leftMargin = (int) ps;
                                txStart.setLayoutParams(lp);
                            }

                            FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) txEnd.getLayoutParams();
                            if (lp instanceof ViewGroup.MarginLayoutParams) {
                                long ps = tm2Pos(itm.endTime());
                                lp2.leftMargin = (int) ps;
                                txEnd.setLayoutParams(lp2);
                            }

                            drawGuide(canvas, itm, paintActive, paintActive);
                        } else if (sysTime < itm.timestamp) drawGuide(canvas, itm, newGuide, paintActive);
                        else drawGuide(canvas, itm, paint, stroke);
                }
            }
        }
        /**
         * Unlike the outer tm2Pos, maps an absolute time in seconds to a scaled x position
         * relative to tm. The long division truncates toward zero before rounding, so tm − 1800
         * gives −320 + 640, which is scaleVal(320).
         */
        protected long tm2Pos(long value) {
            long max = (3600 + 3600);
            long pix = (640 * 2);
            int newPos = (int) Math.round(((value - tm) * pix) / max);
            return GlobalVar.scaleVal(640 + newPos);
        }

        /**
         * Fills the program from its start to one pixel before its end, reaching 5 px above the
         * view and 10 px below the 40 scaled px height, then draws a 1 px separator at its end
         * with the given stroke paint.
         */
        protected void drawGuide(Canvas canvas, Schedule gdn, Paint current, Paint stroke) {
            long h = GlobalVar.scaleVal(40);
            long x1 = tm2Pos(gdn.timestamp);
            long x2 = tm2Pos(gdn.endTime());
            canvas.drawRect(x1, -5, x2 - 1, h + 10, current);
            canvas.drawRect(x2 - 1, -5, x2, h + 10, stroke);

            long ctm = System.currentTimeMillis() / 1000;
            // For the program airing at the wall clock, the part from now to its end is painted
            // over with newGuide, so that part reads as not yet aired.
            if (gdn.timestamp < ctm && ctm < gdn.endTime()) {
                long xo1 = tm2Pos(ctm);
                long xo2 = tm2Pos(gdn.endTime());
                canvas.drawRect(xo1 + 1, -5, xo2 - 1, h + 10, newGuide);
                canvas.drawRect(xo1, -5, xo2, h + 10, newGuide);
            }
        }
    }
}
