/*
 * Shows one channel's programme schedule as a vertical list in a TV-style fragment and keeps
 * keyboard focus on the right entry. Broadcast actions arriving in onEvent pick the channel and
 * the entry to focus, loadData requests a day of entries from the channel, and onLoad builds a
 * fresh adapter whose select callback fetches neighbouring days as focus nears either end.
 * nGuideId is the shared target: onEvent, loadData, onLoad and uploadGuide set it, and the delayed
 * selectGuide(boolean, int) scrolls to and focuses that row after each rebuild. Focus attempts on
 * rows not yet laid out are retried on a timer, and a scheduled task refreshes the visible rows'
 * state every two minutes.
 */
package ag.a24h.v4.epg2;

import ag.a24h.Main2Activity;
import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.BaseFragment;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.holders.EpgGuideHolder;
import ag.common.models.JObject;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.ListVertical;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the Schedule.Loader for its own day requests, so each guideList(day, this) answer lands
 * in onLoad or onError.
 */
public class EpgGuide extends BaseFragment implements Schedule.Loader, ApiViewAdapter.OnLongClickListener {
    public static final String TAG = EpgGuide.class.getSimpleName();
    protected ScheduledExecutorService myScheduledExecutorService;
    protected ListVertical mGuideView;
    /**
     * Channel whose schedule is shown; taken from DataMain's cache or fetched by Channel.one, and
     * null until the first channel event.
     */
    protected Channel mChannel;
    /**
     * Replaced by each onLoad call that gets past its early returns; null before the first list is
     * built.
     */
    protected ApiViewAdapter mGuidesAdapter;
    /**
     * Id of the entry to focus after the next load; -1 means none is chosen, and onLoad then looks
     * for the entry airing now.
     */
    protected long nGuideId = -1; // текщий и актвный тепрь телек
    protected long nGuideSelectId = -1;  // фокус геоид

    /**
     * Last entry selected in the list; onLoad keeps its id as the target when it belongs to the
     * shown channel, and the arrow keys act on it.
     */
    protected Schedule mSelectGuide = null;

    protected int scroll = 8;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_epg2_guide, container, false);

        init();

        mGuideView = mMainView.findViewById(R.id.epgGuideVerticalList);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mMainView.getContext());
        mGuideView.setLayoutManager(mLayoutManager);
        // A single thread refreshes row states every two minutes, starting at once; the rows are
        // updated on the list's own thread. It is shut down with the view.
        myScheduledExecutorService = Executors.newScheduledThreadPool(1);

        myScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                mGuideView.post(new Runnable() {
                    @Override
                    public void run() {
                        updateGuides();
                    }
                });
            }
        }, 0, 2, TimeUnit.MINUTES);

        mGuideView.setOnDelegate(new ListVertical.listDelegate() {

                @Override
                public boolean onUp() {
                    //Если выход за пределы списка предыдущих
                    return true;
                }

                @Override
                public boolean onDown() {
                    //если выход предыдущих телеков за пределы
                    return true;
                }
                @Override
                public boolean onLeft() {
                    return false;
                }
                @Override
                public boolean onRight(){
                    return true;
                }
        });

        return mMainView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the refresh task so it no longer posts updates to a list whose view is gone.
        myScheduledExecutorService.shutdown();
    }

    /**
     * Clears the list's selected row, if the view exists.
     */
    public void clear(){
        if( mGuideView != null){
            mGuideView.clearSelect();
        }
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        // value holds an entry id for return_epg and a channel id for the channel-related actions.
        switch (action) {
            case "return_epg":
                JViewHolder jv = (JViewHolder) mGuideView.findViewHolderForItemId(value);
                if (jv != null) {
                    jv.itemView.requestFocus();
                }
                break;
            case "selectGuideList":
                // Nothing can be focused before a schedule has loaded, so the request is dropped.
                if(mGuidesAdapter == null || mGuidesAdapter.getItemCount() == 0){
                    return;
                }
                if( mGuidesAdapter != null ){
                    ApiViewAdapter.activeAdapter = mGuidesAdapter;
                }
                if (mChannel == null || mChannel.getId() != value) {
                    mChannel = DataMain.instance().get(value);
                }
                // bFirst true allows one delayed retry if the target row is not yet laid out.
                selectGuide(true);
                break;
            case "channel":

                // For the same channel only the row states are refreshed; another channel resets
                // the target and loads today's schedule.
                if (mChannel != null && mChannel.getId() == value) {
                    updateGuides();
                } else {

                    mChannel = DataMain.instance().get(value);
                    mSelectGuide = null;
                    nGuideId = -1;
                    loadData(0, true);
                }
                break;
            case "loadEpgGuide":
                // A request for the channel already shown is ignored.
                if (mChannel != null && mChannel.getId() == value) {

                } else {

                    nGuideId = -1;
                    mChannel = DataMain.instance().get(value);
                    // Detaching the adapter empties the list while the new day loads.
                    mGuideView.setAdapter( null );
                    // Channels missing from DataMain's cache are fetched first and their day is
                    // loaded when they arrive; a failed fetch leaves the list empty.
                    if(mChannel == null){
                        Channel.one((int)value, new Channel.LoaderOne() {
                            @Override
                            public void onLoad(Channel obj) {
                                mChannel = obj;
                                loadData(0, true);
                            }

                            @Override
                            public void onError(int code, Message message) {

                            }
                        });
                        break;
                    }
                    mSelectGuide = null;
                    nGuideId = 0;
                    loadData(0, true);
                }
                break;

            case "showEpgGuide":
                Schedule gdn = DataMain.instance().getGuide();

                // If the guide to show is already the selected entry of the shown channel and its
                // row takes focus, nothing is reloaded.
                if(mSelectGuide != null && gdn != null && mSelectGuide.channel_id == gdn.channel_id && mChannel != null && mChannel.getId() == gdn.channel_id && mSelectGuide.getId() == gdn.getId() ) {
                    jv = (JViewHolder) mGuideView.findViewHolderForItemId(gdn.getId());
                    if( jv != null && jv.itemView.requestFocus()) {
                        break;
                    }
                }
                ApiViewAdapter.activeAdapter = mGuidesAdapter;
                if( gdn != null ){
                    if( mChannel == null || mChannel.getId() != gdn.channel_id ){
                        mChannel =  DataMain.instance().get(gdn.channel_id);
                    }
                    mSelectGuide  = gdn;
                    nGuideId = gdn.getId();
                    // Schedule timestamps are in seconds, so the day to load is taken from
                    // timestamp * 1000 milliseconds.
                    loadData( mSelectGuide.timestamp*1000, true );
                    action("hideChannels", value);

                }
                break;
            case "guideUpdate":
                updateGuides();
                break;
        }
    }

    /**
     * Focuses the row holding the given entry id. When that row is bound it becomes the selection
     * and loadData is called with its timestamp; otherwise the list scrolls smoothly eight rows
     * past it, clamped to the last row, and the call repeats after 100 ms until the row is bound.
     * Example: position 20 of 40 rows scrolls to 28; with 25 rows it scrolls to 24.
     */
    protected void focusGuide(long gdn_id){
        JViewHolder jv = (JViewHolder) mGuideView.findViewHolderForItemId( gdn_id  );
        if( jv != null){
            mSelectGuide  = (Schedule)jv.data() ;
            loadData( mSelectGuide.timestamp, true );
        } else {
            int pos = (int)mGuidesAdapter.getPositionId( gdn_id);
            if(mGuidesAdapter.getItemCount() < pos+8) {
                pos = mGuidesAdapter.getItemCount() -1;
            } else {
                pos = pos + 8 ;
            }
            mGuideView.getLayoutManager().smoothScrollToPosition(mGuideView, null , pos);
            mGuideView.postDelayed(new Runnable() {
                public void run() {
                    focusGuide( gdn_id  );
                }
            },100);

        }
    }

    /**
     * Focuses the entry currently playing. DataMain's playing guide is used as is when it belongs
     * to the shown channel; for another channel the adapter is scanned for the first entry
     * starting after now and the one before it is taken. Example: entries at 10:00, 11:00 and
     * 12:00 with local time 11:30 pick 11:00. If no later entry exists, the other channel's guide
     * stays the target.
     */
    protected  void selectGuide(boolean bFirst){
        Schedule mGuidePlay = DataMain.instance().getGuide();
        if( mChannel != null && mGuidePlay != null && mGuidePlay.channel_id != mChannel.getId() ){
            // Local time in seconds: UTC seconds plus TimeFunc.gmt(), the same clock onLoad uses.
            int time = (int)( System.currentTimeMillis() / 1000 )  + TimeFunc.gmt();
            // Starting at 1 keeps i-1 a valid position.
            for(int i=1; i < mGuidesAdapter.getItemCount() ; i++ ){
                Schedule iGuide =  (Schedule)mGuidesAdapter.getObjectByPos(i);
                if( iGuide.timestamp > time   ){
                    mGuidePlay = (Schedule)mGuidesAdapter.getObjectByPos(i-1);
                    Log.i(TAG, "mGuidePlay" + mGuidePlay.program.name) ;
                    break;
                }
            }
        }

        if( mGuidePlay != null ){
            JViewHolder jv = (JViewHolder) mGuideView.findViewHolderForItemId(mGuidePlay.getId());
            Log.i(TAG, "mGuidePlay" + mGuidePlay.program.name) ;
            // An unbound row is scrolled into view; the first call retries once after 100 ms, the
            // second settles for focusing the list itself.
            if( jv == null ) {
                Log.i(TAG, "mGuidePlay" + mGuidePlay.program.name + " null") ;
                mGuideView.scrollToPosition( (int)( mGuidesAdapter.getPositionId( mGuidePlay.getId() ) ));
                if(bFirst) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            selectGuide( false);
                        }
                    }, 100);
                } else {
                    mGuideView.requestFocus();
                }
            } else {
                Log.i(TAG, "mGuidePlay"+mGuidePlay.program.name+" select") ;
                jv.itemView.requestFocus();
            }
        } else  if(nGuideId > 0){
            JViewHolder jv = (JViewHolder) mGuideView.findViewHolderForItemId( nGuideId  );
            if(jv == null || !jv.itemView.requestFocus()) {
                action("selectChannelListReturn", mChannel.getId());
            }
        } else {
            action("selectChannelListReturn", mChannel.getId());

        }
    }
    /**
     * Requests the schedule day containing tm, a time in milliseconds, or today when tm is 0; the
     * answer comes to onLoad or onError. With firstLoad false, days for which existDay is true are
     * skipped one day at a time, so follow-up loads move forward to the next day not yet held.
     */
    protected void loadData(long tm, boolean firstLoad) {
        isLoading = false;
        if (mChannel == null) return;
        String day =  TimeFunc.sysDayFormat().format(tm == 0 ? System.currentTimeMillis() : tm);
        Log.i(TAG, "loadData:" + day + " select:" + nGuideId + " channel:" + mChannel.name);

        // For today's load, a playing guide on this channel becomes the target and, if exist
        // reports its day as absent, that day is loaded instead.
        if (tm == 0) {
            Schedule mGuidePlay = DataMain.instance().getGuide();
            if(mGuidePlay != null ) {
                if (mChannel != null) {
                    Log.i(TAG, "Current:" + mGuidePlay.program.name + " date:" + TimeFunc.sysDayFormat().format(mGuidePlay.timestamp * 1000l));

                    if( mGuidePlay.channel_id == mChannel.id ) {
                        String day2 = TimeFunc.sysDayFormat().format(mGuidePlay.timestamp * 1000l);
                        if (!mChannel.exist(day2)) {
                            day = day2;
                        }
                        nGuideId = mGuidePlay.getId();
                    }
                }
            }
        }
        Log.i(TAG, "view_guides_show:" + day);

        if (mChannel != null) {
            // Example: tm on a Monday with existDay true and firstLoad false moves on to Tuesday
            // and checks again.
            if( mChannel.existDay(day)  && !firstLoad){
                long tm2 = tm + 1000 * 60 * 60 * 24;
                loadData(tm2, false);
                return;
            }
            mChannel.guideList(day, this);
        }
        Log.i(TAG, "Focus: load "+day+" tm:"+tm + " channel:"+mChannel.name );
    }
    boolean isLoading = false;
    @Override
    public void onLoad(Schedule[] list) {
        isLoading = false;
        // A null list, like onError, leaves the current list unchanged.
        if ( list == null ) {
            return;
        }
        Log.i(TAG, "onLoad channel:" + mChannel.name);
        long time = (int) (System.currentTimeMillis() / 1000) + TimeFunc.gmt();

        if (list.length > 0 && list[list.length - 1].timestamp * 1000l < time) {
            long tm2 = (list[list.length - 1].timestamp + 24 * 60 * 60) * 1000l;
            String sDate = TimeFunc.dayFormat().format(tm2);
            Log.i(TAG, "load future:" + mChannel.name + " date" + tm2 + " day:" + sDate);
            loadData(tm2, false);
            return;
        }

        // An answer for a channel other than the one now shown arrives after a switch and is
        // dropped.
        if( list.length > 0 && list[0].channel_id != mChannel.id ) {
            return;
        }

        // focusedNow records whether an entry was already selected; it decides whether the new
        // list takes focus at once and whether the adapter is blocked until then.
        final boolean focusedNow = (mSelectGuide != null ) ;
        if(mSelectGuide != null && mSelectGuide.channel_id == mChannel.getId()) {
            nGuideId = mSelectGuide.getId();
        } else {
            nGuideId = -1;
        }

        // With no kept selection, the target is the last entry starting at or before now, found
        // when the first later entry is met. Example: 10:00, 11:00, 12:00 at 11:30 gives 11:00.
        if(nGuideId < 0) {
            Schedule gdn = null;
            for (Schedule gd : list) {
                if (time < gd.timestamp) {
                    if (gdn != null) {
                        nGuideId = gdn.getId();
                        Log.i(TAG, "Search auto:" + gdn.program.name );
                    }
                    break;
                }
                gdn = gd;
            }
            // No match in a list of more than two entries means all of them lie on one side of
            // now: all later loads the previous day, all earlier loads the day after the last
            // entry unless checkNow accepts that time, in which case the last entry is the target.
            // Lists of two or fewer entries keep -1.
            if (nGuideId == -1 && list.length > 2) {

                if (gdn == null) {
                    long tm = (time - (24 * 60 * 60)) * 1000l;
                    loadData(tm, false);
                    return;
                } else {
                    long tm = (gdn.timestamp + (24 * 60 * 60)) * 1000l;
                    if (!TimeFunc.checkNow(tm / 1000)) {
                        Log.i(TAG, "Search:" + TimeFunc.dateFormat().format(tm));
                        loadData(tm, false);
                        return;
                    }
                    nGuideId = gdn.getId();
                }
            }
        }

        // Every onLoad that gets this far builds a new adapter; the callback below runs when a row
        // is focused or clicked, with bClick telling which.
        mGuidesAdapter = new ApiViewAdapter<>( list, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View view, JObject item, FocusType bClick) {

                if(view != null) {
                    // A row not yet selected clears the old selection first; when updateFocus
                    // returns true the event stops here.
                    if( !view.isSelected() ) {
                        mGuideView.clearSelect();
                        if (mGuidesAdapter.updateFocus()) return;
                        view.setSelected(true);
                    }

                    nGuideSelectId = item.getId() ;
                    action("hideChannels" , mChannel.getId());
                    // Row-level work needs the bound holder; without it only the selection and the
                    // selectGuide action below run.
                    JViewHolder vh = (JViewHolder)mGuideView.findViewHolderForItemId(item.getId());
                    if(vh != null) {
                        vh.focus(true);
                        Schedule gd = (Schedule)item;
                        int nPos = vh.getAdapterPosition();
                        // Near the top of the list, uploadGuide may load the previous day.
                        uploadGuide(nPos, gd);

                        // On the last row, when checkNow rejects the entry's end time, the next
                        // day is requested unless existDay already holds it, and in either case
                        // the method returns before the selection is updated. Example: an entry
                        // ending at 23:30 asks for the day of 23:30 plus 24 hours.
                        if(nPos + 1 == mGuidesAdapter.getItemCount() && !TimeFunc.checkNow(gd.timestamp + gd.duration)) {
                            String sDate = TimeFunc.dayFormat().format((gd.timestamp + gd.duration + (24 * 60 * 60)) * 1000l);
                            if(!mChannel.existDay(sDate)) {
                                Log.i(TAG, "Search:" + sDate);
                                nGuideId = gd.getId();
                                // Set before the next-day request; this callback replaces the
                                // data set and clears bBlock again, as does a failed request.
                                ApiViewAdapter.bBlock = true;
                                mChannel.guideList(sDate, new Schedule.Loader() {

                                    @Override
                                    public void onLoad(Schedule[] list) {
                                        // The next day replaces the adapter's data set rather than
                                        // building a new adapter.
                                        mGuidesAdapter.setDataSet(list);
                                        isLoading = false;
                                        ApiViewAdapter.bBlock = false;
                                    }

                                    @Override
                                    public void onError(int code, Message message) {
                                        ApiViewAdapter.bBlock = false;
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Only rows past the checks above become the selection; a click on an
                    // available entry also starts its playback.
                    mSelectGuide =  (Schedule)item;

                    if(bClick == FocusType.click && mSelectGuide.isAvailable() ){
                        mSelectGuide.playBack();// Тапнули по линии времени и переход в видео
                    }

                    // Tells the rest of the screen about the new selection, passing the entry
                    // itself.
                    action("selectGuide", item.getId(), item);
                    Log.i(TAG, "select:"+((Schedule) item).program.name + " focus:" + bClick);
                }
            }
        }, EpgGuideHolder.class, nGuideId, focusedNow);
        mGuidesAdapter.setOnLongClickListener(this);
        // With an earlier selection, the adapter stays blocked until the delayed focus step below
        // runs.
        if(focusedNow) ApiViewAdapter.bBlock = true;


        mGuideView.setAdapter(mGuidesAdapter);
        // selectGuide(boolean, int) reads this value: 15 - 8 gives seven rows of extra scroll.
        mGuideView.scroll = 8;

        // The 10 ms delay lets the list take the new adapter before focus is placed on the target
        // row.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ApiViewAdapter.bBlock = false;
                selectGuide(focusedNow, 0);
            }
        }, 10);
    }

    /**
     * Loads the day before gd when the focused row is among the first eight and the channel's
     * backLoad is false. That day must lie inside the window of archived_days+1 days back from
     * now, the channel must be available at sTimeDay, and the list's first entry must not already
     * be on that day; nGuideId is set to gd before the request.
     */
    protected void uploadGuide(long nPos,  Schedule gd){
        Log.i(TAG, "uploadGuide:" + nPos + " backLoad" + mChannel.backLoad + "  nPos:" + nPos);
        if(nPos > 7 || mChannel.backLoad) return;

        Schedule schedule = (Schedule)mGuidesAdapter.getObjectByPos(0);
        long time = (gd.timestamp - (24 * 60 * 60)) * 1000l;

        long minTime = System.currentTimeMillis() - (mChannel.archived_days+1) * 1000 * 24 * 3600;
        if( time >= minTime) {
            String sDate = TimeFunc.dayFormat().format(time);
            String sGuideDate = TimeFunc.dayFormat().format(schedule.timestamp * 1000l);
            // Whole days since the epoch for time, plus one, back in seconds: the start of the
            // following UTC day. Example: a time on day 19000 gives 19001 * 86400 = 1641686400.
            long sTimeDay = ( Math.round(time/1000/24/3600) +1 )*24*3600;
            if( mChannel.isAvailable(sTimeDay) ) {
                Log.i(TAG, "Prev:" + sDate + " loadDate: " + sGuideDate);
                if (!sGuideDate.equals(sDate)) {
                    Log.i(TAG, "uploadGuide:" + TimeFunc.dayFormat().format(gd.timestamp * 1000l));
                    Log.i(TAG, "uploadGuide:" + sDate + "exist:" + mChannel.existDay(sDate));

                    Log.i(TAG, "Search:" + sDate);
                    nGuideId = gd.getId();
                    mChannel.guideList(sDate, this);
                }
            }
        }
    }

    /**
     * Scrolls to the target row nGuideId and, when bFocused, focuses its mainHolder view, retrying
     * every 100 ms for up to 100 further attempts. nShow counts attempts; during the first five
     * the scroll overshoots the target by 15 minus the list's scroll value, clamped to the last
     * row, so the row lands inside the view rather than at its edge.
     */
    protected void selectGuide(boolean bFocused, int nShow){


        int ps =  (int)( mGuidesAdapter.getPositionId(nGuideId) );
        // Example: a target at position 20 becomes 21, and with scroll 8 and focus the list
        // scrolls to 28, or to the last row when fewer than 29 rows exist.
        if(ps > 15 ){ ps++;}

        int psScroll = 15 - mGuideView.scroll;

        if( bFocused && nShow < 5 ) {
            if (ps + psScroll >= mGuidesAdapter.getItemCount()) {
                ps = mGuidesAdapter.getItemCount() - 1;
            } else {
                ps = ps + psScroll;
            }
        }
        // Negative positions are clamped to the top.
        if (ps < 0) ps = 0;

        mGuideView.scrollToPosition(ps);

        Log.i(TAG, "Search auto:" + ps + " count:" + mGuidesAdapter.getItemCount());
        if(bFocused) {
            JViewHolder jv = (JViewHolder) mGuideView.findViewHolderForItemId(nGuideId);
            if( jv != null && jv.itemView.findViewById(R.id.mainHolder).requestFocus() ) {
                jv.focus(true);
            } else {
                if(nShow < 100) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            selectGuide(bFocused, nShow + 1);
                        }
                    }, 100);
                }
            }
        }
    }
    /**
     * Only rows attached to the list are refreshed, and only those held by EpgGuideHolder.
     */
    protected  void updateGuides(){
        if( mGuideView != null) {
            for (int i = 0; i < mGuideView.getChildCount(); i++) {
                View iv = mGuideView.getChildAt(i);
                RecyclerView.ViewHolder viewHolder = mGuideView.getChildViewHolder(iv);
                if (viewHolder instanceof EpgGuideHolder) {
                    EpgGuideHolder guideHolder = (EpgGuideHolder) viewHolder;
                    guideHolder.updateState();
                }
            }
        }
    }
    /**
     * Focuses the selected entry's row, scrolling to it while it is unbound and retrying every 50
     * ms up to n = 1000; rows at positions below 4 are scrolled to two places earlier.
     * dispatchKeyEvent reaches this int overload, since 0 is an int literal.
     */
    protected void focusGuide(final int n){
        Log.i(TAG, "focusGuide:" + (mSelectGuide == null) + " n:"+n);
        if( mSelectGuide != null && n <= 1000 ) {
            JViewHolder jv = (JViewHolder) mGuideView.findViewHolderForItemId( (int)mSelectGuide.getId()   );
            Log.i(TAG, "focusGuide: jv" + (jv == null) + " guide:" + (mSelectGuide.program.name));
            if( jv == null ) {
                int ps = (int)mGuidesAdapter.getPositionId( (int)mSelectGuide.getId()  );
                mGuideView.scrollToPosition(  ps<4 ?  ps - 2 : ps );
            } else {
                if( jv.itemView.requestFocus() ) {
                    return;
                }
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    focusGuide(n + 1);
                }
            }, 50);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Arrow presses are all consumed: left leaves for the channel list and drops the
        // selection, up and down only re-assert focus on the selected row, right opens info for
        // it.
        if(event.getAction() == KeyEvent.ACTION_DOWN ){
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if(mChannel !=null) {
                        mSelectGuide = null;
                        action("selectChannelListReturn", mChannel.getId() );
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    Log.i(TAG, "KeyFack");
                    focusGuide(0);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if(mSelectGuide != null ) {
                        action("infoGuide", mSelectGuide.getId(), mSelectGuide);
                    }
                    return true;
            }
        } else {
            // Releases of up and down are consumed too, matching their presses.
            if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) return true;
        }

        return false;
    }

    @Override
    public void onError(int code, Message message) {

    }

    @Override
    public boolean onLongClick(JViewHolder obj) {
        String[] strList = getResources().getStringArray(( Channel.isFav(mChannel) ?  R.array.channel_delete : R.array.channel_action) );
        Name[] namesList = Name.fromStrings(strList);
        WinTools.select(getActivity().getResources().getString(R.string.channel_management, mChannel.name), namesList  , new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ((Main2Activity) getActivity()).restoreView();
                switch (which) {
                    // Option 0 plays the channel from position 0.
                    case 0:
                        mChannel.playBack(0, false);
                        break;
                    // Option 1 toggles favourite state and reloads the favourites list afterwards.
                    case 1:
                        // Удалить канал из избранного
                        if (Channel.isFav(mChannel)) {
                            Channel channelFav = Channel.fav(mChannel);
                            Users.favoritesDelete(channelFav.favorite.id, new Program.LoaderOne() {
                                @Override
                                public void onLoad(Program obj) {
                                    Channel.favorites(new Channel.Loader() {
                                        @Override
                                        public void onLoad(Channel[] obj) {
                                        }

                                        @Override
                                        public void onError(int code, Message message) {
                                        }
                                    });
                                }

                                @Override
                                public void onError(int code, Message message) {
                                }
                            });
                        } else {
                            Users.favorites(mChannel, new Channel.LoaderOne() {
                                @Override
                                public void onLoad(Channel obj) {//Добавляем канал в избранное
                                    Channel.favorites(null);
                                }
                                @Override
                                public void onError(int code, Message message) {
                                }
                            });
                        }
                        break;
                    // Option 2 does nothing when the channel is already a favourite.
                    case 2:

                        // Добавить канал в избранное и посмотреть
                        if( !Channel.isFav(mChannel)) {
                            Users.favorites(mChannel, new Channel.LoaderOne() {
                                @Override
                                public void onLoad(Channel obj) {//Добавляем канал в избранное
                                    Channel.favorites(null);
                                    mChannel.playBack(0, false);
                                }
                                @Override
                                public void onError(int code, Message message) {
                                }
                            });
                        }
                        break;
                }

            }
        });
        return true;
    }

}
