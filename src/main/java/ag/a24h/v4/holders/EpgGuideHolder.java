/*
 * Binds one Schedule entry to a row of the programme guide: optional date header, start time and
 * programme name. Row colours depend on focus, on whether the entry is available, on its time
 * relative to now and on whether it is the entry DataMain reports as live, matched by string id.
 * draw stores the entry, wires focus, click and long click on the mainHolder view to this holder
 * and its adapter, fills the texts, then calls updateState. focus(true) picks one of three
 * backgrounds; focus(false) reapplies updateState and clears the background.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.models.Schedule;
import ag.a24h.tools.DataMain;
import ag.common.models.JObject;
import ag.common.tools.TimeFunc;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;

public class EpgGuideHolder extends JViewHolder {
    private String TAG = EpgGuideHolder.class.getSimpleName();
    public static int r = R.layout.holder_v4_epg_guide;
    public Schedule obj;

    public EpgGuideHolder(View itemView) {
        super(itemView);
    }

    public EpgGuideHolder(ViewGroup viewGroup, ApiViewAdapter own ) {
        this(viewGroup == null ? null : LayoutInflater.from(viewGroup.getContext())
                .inflate( r, viewGroup, false));

        adapter = own;
        itemView.setOnKeyListener( own );

    }

    @Override
    public void focus( boolean hasFocus ) {
        TextView mName = (TextView) itemView.findViewById(R.id.gdnName);
        TextView mTime = (TextView) itemView.findViewById(R.id.gdnTime);

        if( hasFocus ) {

            Schedule liveGuide = DataMain.instance().getGuide();
            // The live entry is checked first, so it keeps its own background even if the time
            // test below would also match.
            if( liveGuide != null && liveGuide.getStrId().equals( obj.getStrId() )) {
                Log.i(TAG, "Select:(" + obj.id + ") " + obj.program.name );

                itemView.findViewById(R.id.mainHolder).setBackgroundColor( Color.parseColor("#decf19") );

                mName.setTextColor( Color.parseColor("#141414" ));
                mTime.setTextColor( Color.parseColor("#141414" ));
            }
            else
            if( obj.timestamp - TimeFunc.gmt() < Calendar.getInstance().getTimeInMillis() / 1000 ) {
                itemView.findViewById(R.id.mainHolder).setBackgroundColor( Color.parseColor("#eeeeee") );

                mName.setTextColor( Color.parseColor("#141414" ));
                mTime.setTextColor( Color.parseColor("#141414" ));
            }
            else {
                mName.setTextColor( Color.parseColor("#141414" ));
                mTime.setTextColor( Color.parseColor("#141414" ));

                itemView.findViewById(R.id.mainHolder).setBackgroundColor( Color.parseColor("#77eeeeee") );

            }
        }
        else {
            updateState();

            itemView.findViewById(R.id.mainHolder).setBackgroundColor( Color.alpha(0) );
        }
    }

    @Override
    public void draw(JObject aObj) {
        super.draw(aObj);

        obj = (Schedule) aObj;

        itemView.findViewById(R.id.mainHolder).setOnFocusChangeListener( this );
        itemView.findViewById(R.id.mainHolder).setOnClickListener( this );
        // A long click is passed to the adapter's listener with this holder; with no listener it
        // returns false, so the click is not consumed.
        itemView.findViewById(R.id.mainHolder).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return adapter.onLongClickListener != null ? adapter.onLongClickListener.onLongClick(EpgGuideHolder.this) : false;
            }
        });

        TextView tTime = (TextView) itemView.findViewById(R.id.gdnTime);
        TextView tDate = (TextView) itemView.findViewById(R.id.gdnDate);

        if( obj.showDate ) {
            tDate.setText( obj.date );
            tDate.setVisibility(View.VISIBLE);
        }
        else {
            tDate.setVisibility(View.GONE);
        }

        // A zero timestamp leaves the time empty instead of formatting the epoch.
        if( obj.timestamp == 0 )
            tTime.setText("");
        else {
            // Seconds become milliseconds, less the gmt offset; e.g. timestamp 7200 with gmt 3600
            // formats 3600000 ms.
            tTime.setText( TimeFunc.dataShort().format( obj.timestamp * 1000 - TimeFunc.gmt() * 1000 ) );
        }

        TextView tName = (TextView) itemView.findViewById(R.id.gdnName);            
        tName.setText( obj.program.name );

        updateState();
    }

    public void updateState() {

        if( obj != null ) {
            TextView tTime = (TextView) itemView.findViewById(R.id.gdnTime);
            TextView tName = (TextView) itemView.findViewById(R.id.gdnName);

            // The row is selected when the adapter's focused object has the same id, so the
            // highlight follows the adapter and not only this view's focus.
            if( adapter.getFocusedObj() != null && (adapter.getFocusedObj().getId()) == (obj.getId()) ) {
                itemView.setSelected( true );
            }
            else {
                itemView.setSelected( false );
            }

            // Typefaces reset to normal first because bold is set only in some branches, and a
            // reused row must not keep it.
            tName.setTypeface( null, Typeface.NORMAL );
            tTime.setTypeface( null, Typeface.NORMAL );

            if ( obj.isAvailable() ) {
                tName.setTextColor( Color.parseColor("#606060" ));
                tTime.setTextColor( Color.parseColor("#606060" ));
                tName.setTextColor( Color.parseColor("#eeeeee" ));
                tTime.setTextColor( Color.parseColor("#eeeeee" ));

                // An available entry is bold until it ends; an unavailable one only while it airs.
                // E.g. timestamp 100, duration 50: at now 90 only the available case is bold, and
                // at now 120 both are.
                if( obj.timestamp + obj.duration > System.currentTimeMillis() / 1000 ) {
                    tName.setTypeface( null, Typeface.BOLD );
                    tTime.setTypeface( null, Typeface.BOLD );
                }
            }
            else {
                if( obj.timestamp + obj.duration > System.currentTimeMillis() / 1000
                        && obj.timestamp < System.currentTimeMillis() / 1000 ) {
                    tName.setTypeface( null, Typeface.BOLD );
                    tTime.setTypeface( null, Typeface.BOLD );
                }

                tName.setTextColor( Color.parseColor("#808080" ));
                tTime.setTextColor( Color.parseColor("#808080" ));
            }

            Schedule liveGuide = DataMain.instance().getGuide();
            // Live-entry colour is applied last so it overrides the colours set above.
            if( liveGuide != null && liveGuide.getStrId().equals( obj.getStrId() )) {
                Log.i(TAG, "Select:(" + obj.id + ") " + obj.program.name );

                tName.setTextColor( Color.parseColor("#f8e71c" ));
                tTime.setTextColor( Color.parseColor("#f8e71c" ));
            }
        }
    }
}
