/*
 * Shows one channel's schedule as a vertical list of programs and moves focus and scrolling to a
 * chosen or currently airing entry. App-wide actions arrive in onEvent and set mChannel,
 * mSelectGuide and nGuideId, then call loadData, which asks the channel for its schedule with this
 * fragment as loader. onLoad builds a fresh adapter, picks the row to mark, and 100 ms later calls
 * selectGuide(bFocused, 0) to scroll to it and, if a selection was requested, focus it. Clicking a
 * row starts archive or live playback or opens program info, and Left, Right and a long click lead
 * to the channel list, program info and a channel menu.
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
import ag.common.tools.GlobalVar;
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
import android.widget.TextView;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class EpgGuide2 extends BaseFragment implements Schedule.Loader, ApiViewAdapter.OnLongClickListener {
    public final static String TAG = EpgGuide.class.getSimpleName();
    /**
     * The list of schedule rows; its scroll field is set to 6 in onLoad and is read by
     * selectGuide(boolean, int) as the row offset.
     */
    protected ListVertical mGuideView;
    boolean isLoading;
    /**
     * True until onLoad installs a list and again after clearEpgGuide; while true, selectGuideList
     * is ignored.
     */
    protected boolean bEmpty =true;
    /**
     * Channel whose schedule is shown or being loaded; null after clearEpgGuide or while a channel
     * fetched by id is still pending.
     */
    protected Channel mChannel;
    /**
     * Replaced by a new adapter on each non-empty onLoad for the current channel.
     */
    protected ApiViewAdapter mGuidesAdapter;
    protected ScheduledExecutorService myScheduledExecutorService;
    /**
     * nGuideId is the schedule id to mark and focus, with -1 meaning none chosen; nGuideSelectId
     * is the id of the row last passed to the selection callback.
     */
    protected  long nGuideId=-1, nGuideSelectId=-1;
    /**
     * Entry requested by showEpgGuide or last selected in the list; when it is non-null at load
     * time, onLoad focuses the list.
     */
    protected Schedule mSelectGuide=null;
    protected int scroll = 8;
    /**
     * Pending one-minute scroll-back, kept so the next selectGuide call can cancel it before
     * posting its own.
     */
    protected Runnable runReturnGuide;

    public EpgGuide2() {
        isLoading = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_epg2_guide, container, false);
        init();
        mGuideView = mMainView.findViewById(R.id.epgGuideVerticalList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mMainView.getContext());
        mGuideView.setLayoutManager(mLayoutManager);

        myScheduledExecutorService = Executors.newScheduledThreadPool(1);
        // The delegate answers true for Up, Down and Right and false only for Left, which matches
        // the key handler letting Left leave the list.
        mGuideView.setOnDelegate(new ListVertical.listDelegate() {
            @Override
            public boolean onUp() {
                return true;
            }

            @Override
            public boolean onDown() {
                return true;
            }

            @Override
            public boolean onLeft() {
                return false;
            }


            @Override
            public boolean onRight() {
                return true;
            }
        });
        return mMainView;
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        switch (action) {

            // Both product-hide actions are forwarded under one name with the same value.
            case "productHideDetail_epg":
            case "epgProductHide":
                action("epgProductHideInfo", value);
                break;

            // value is a schedule id; the row gets focus only if it is laid out now, otherwise
            // nothing happens.
            case "return_epg": {
                JViewHolder jv = (JViewHolder) mGuideView.findViewHolderForItemId(value);
                if(jv != null) jv.itemView.requestFocus();
                break;
            }

            // Works only once a non-empty list is shown; makes this adapter the active one,
            // switches mChannel when value names another channel, then focuses the playing or
            // marked program.
            case "selectGuideList":
                if (!bEmpty && mGuidesAdapter!=null && mGuidesAdapter.getItemCount() != 0) {
                    if(mGuidesAdapter != null) ApiViewAdapter.activeAdapter = mGuidesAdapter;
                    if(mChannel == null || mChannel.getId() != value)
                        mChannel =  DataMain.instance().get(value);
                    selectGuide(true);
                }
                break;
            // For the channel already shown, only the bound rows refresh their state; another
            // channel drops the selection and reloads without taking focus.
            case "channel":
                if (mChannel != null && mChannel.getId() == value) {
                    updateGuides();
                    break;
                }

                mChannel =  DataMain.instance().get(value);
                mSelectGuide=null;
                nGuideId=-1;
                loadData(0, true);
                break;

            // Marks the list empty and drops the channel; the list is hidden only if an adapter
            // exists, and the loading text is shown in its place.
            case "clearEpgGuide": {
                bEmpty =true;
                mChannel=null;
                Schedule[] list={new Schedule()};
                list[0].program=new Program();
                list[0].program.name="";
                if(mGuidesAdapter!=null) mGuideView.setVisibility(View.GONE);
                ((TextView) mMainView.findViewById(R.id.emptyEpg)).setText(getString(R.string.loading_epg));
                mMainView.findViewById(R.id.emptyEpg).setVisibility(View.VISIBLE);
                break;
            }

            case "loadEpgGuide":
                // Repeating the same channel does nothing, so its list is not reloaded.
                if (mChannel != null && mChannel.getId() == value) break;
                nGuideId=-1;
                mChannel =  DataMain.instance().get(value);
                // A channel missing from DataMain is fetched by id and its schedule loaded on
                // arrival; a failed fetch leaves mChannel null and nothing loads.
                if(mChannel==null) {
                    Channel.one((int) value, new Channel.LoaderOne() {
                        @Override
                        public void onLoad(Channel obj) {
                            mChannel = obj;
                            loadData(0, true);
                        }

                        @Override
                        public void onError(int code, Message message) {

                        }

                    });
                }
                else {
                    mSelectGuide=null;
                    nGuideId=0;
                    loadData(0, true);
                }
                break;

            // gdn is the entry DataMain holds as the current guide.
            case "showEpgGuide": {
                Schedule gdn = DataMain.instance().getGuide();

                // If gdn is already the selected entry of the shown channel and its row is laid
                // out and takes focus, nothing is reloaded.
                if (gdn != null && mSelectGuide != null && mSelectGuide.channel_id == gdn.channel_id && mChannel != null && mChannel.getId() == gdn.channel_id && mSelectGuide.getId() == gdn.getId() ) {
                    JViewHolder jv = (JViewHolder) mGuideView.findViewHolderForItemId(gdn.getId());
                    if (jv != null)
                        if (jv.itemView.requestFocus()) break;
                }
                ApiViewAdapter.activeAdapter = mGuidesAdapter;

                // Otherwise the list switches to gdn's channel if needed, marks gdn and reloads
                // with focus, because onLoad treats a non-null mSelectGuide as a focus request.
                if (gdn != null) {
                    if (mChannel==null || mChannel.getId() != gdn.channel_id)
                        mChannel =  DataMain.instance().get(gdn.channel_id);

                    mSelectGuide= gdn;
                    nGuideId=mSelectGuide.getId();
                    loadData(mSelectGuide.timestamp*1000L, true);
                    action("hideChannels", value);

                }
                break;
            }

            case "guideUpdate":
                updateGuides();
                break;
        }
    }

    /**
     * Calls updateState on each EpgGuideHolder currently attached to the list; rows that are not
     * laid out are not touched.
     */
    protected void updateGuides(){
        if(mGuideView != null)
        for(int i=0; i<mGuideView.getChildCount(); i++) {
            View iv = mGuideView.getChildAt(i);
            RecyclerView.ViewHolder viewHolder = mGuideView.getChildViewHolder(iv);
            if (viewHolder instanceof EpgGuideHolder){
                EpgGuideHolder guideHolder = (EpgGuideHolder) viewHolder;
                guideHolder.updateState();
            }
        }
    }

    /**
     * id and bFirst are not read; the channel's schedule is requested with this fragment as
     * loader, so the result comes to onLoad or onError. Without a channel nothing is requested.
     */
    protected void loadData(long id, boolean bFirst) {
        isLoading = false;
        if(mChannel != null)
            mChannel.loadSchedule(this, true);
    }

    protected void selectGuide(boolean bFirst){
        // The target is DataMain's current guide, replaced below when it belongs to another
        // channel.
        Schedule mGuidePlay = DataMain.instance().getGuide();
        // Finds the entry on air in this list: the first entry starting after now means the one
        // before it is airing. With starts 1000, 2000 and 3000 and time 2500, i is 2 and the entry
        // at 2000 is chosen. When no entry starts later, the other channel's guide stays the
        // target.
        if(mChannel != null && mGuidePlay != null && mGuidePlay.channel_id != mChannel.getId() ){
            // Current time in seconds, shifted by TimeFunc.gmt() so it can be compared with entry
            // timestamps.
            final int time = (int) (System.currentTimeMillis()/1000) + TimeFunc.gmt();
            for(int i=1; i<mGuidesAdapter.getItemCount(); i++){
                Schedule iGuide = (Schedule) mGuidesAdapter.getObjectByPos(i);
                if(iGuide.timestamp > time)  {
                    mGuidePlay = (Schedule) mGuidesAdapter.getObjectByPos(i-1);
                    Log.i(TAG, "mGuidePlay"+mGuidePlay.program.name);
                    break;
                }
            }
        }

        if (mGuidePlay != null){
            JViewHolder jv = (JViewHolder) mGuideView.findViewHolderForItemId(mGuidePlay.getId());
            Log.i(TAG, "mGuidePlay"+mGuidePlay.program.name);
            // When the row is not laid out, the list scrolls to its position; on the first call
            // one retry follows after 100 ms, once the row can exist, and if it is still missing
            // the list itself gets focus.
            if (jv == null) {
                Log.i(TAG, "mGuidePlay"+mGuidePlay.program.name+" null");
                mGuideView.scrollToPosition((int)mGuidesAdapter.getPositionId(mGuidePlay.getId()));
                if(bFirst)
                    new Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    selectGuide(false);
                                }
                            }, 100);
                else mGuideView.requestFocus();
            }
            else {
                Log.i(TAG, "mGuidePlay"+mGuidePlay.program.name+ " select");
                jv.itemView.requestFocus();
            }

        } else {
            // With no target, the row of nGuideId is tried; if it cannot take focus, focus goes
            // back to the channel list for this channel.
            if(nGuideId>0){
                JViewHolder jv = (JViewHolder) mGuideView.findViewHolderForItemId(nGuideId);
                if(jv != null){
                    if(jv.itemView.requestFocus()) {
                        return;
                    }
                }

            }

            action("selectChannelListReturn", mChannel.getId());
        }
    }


    @Override
    public void onLoad(Schedule[] list) {
        isLoading = false;
        // An empty result only swaps the message text; any earlier list stays as it was.
        if (list == null || list.length == 0) {
            ((TextView) mMainView.findViewById(R.id.emptyEpg)).setText(getString(R.string.empty_epg));
        } else {
            if(mChannel == null) return ;
            Log.i(TAG, "onLoad channel:" + mChannel.name);
            long time = (int) (System.currentTimeMillis()/1000) + TimeFunc.gmt();
            // A list whose first entry belongs to another channel is dropped, so a schedule for a
            // channel no longer shown is not displayed.
            if(list.length <= 0 || list[0].channel_id == mChannel.id){
                // Focus is taken only when an entry was requested, as showEpgGuide does; a plain
                // channel switch leaves focus where it is.
                boolean bFocused= (mSelectGuide != null);
                // A requested entry is kept only if it belongs to this channel.
                if (mSelectGuide != null && mSelectGuide.channel_id == mChannel.getId())
                    nGuideId=mSelectGuide.getId();
                else
                    nGuideId=-1;

                if (nGuideId < 0){
                    //  надо автоматически показать текущую программу
                    Schedule gdn = null;
                    // Walks the entries in order, remembering the last one already started; the
                    // first future entry ends the walk and the remembered one is marked. With
                    // starts 1000, 2000 and 3000 and time 2500, the entry at 2000 is marked. If
                    // the first entry is still in the future, or every entry has started, nGuideId
                    // stays -1.
                    for( Schedule gd: list){
                        if(time < gd.timestamp) {
                            if(gdn == null)  break;
                            nGuideId=gdn.getId();
                            Log.i(TAG, "Search auto:" + gdn.program.name);
                            break;
                        } else
                            gdn = gd;
                    }
                }
                else {
                    boolean bFound = false;
                    for( Schedule gd: list)
                        if (gd.getId() == nGuideId){
                            bFound = true;
                            break;
                        }
                    // A requested id that is not in this schedule falls back to the first entry.
                    if (!bFound && list.length>0 ) nGuideId = list[0].getId();
                }

                mGuideView.scroll = 6;
                mGuideView.setVisibility(View.VISIBLE);
                // The adapter gets the marked id and bFocused as arguments; its callback handles
                // every focus change and click on a row.
                mGuidesAdapter = new ApiViewAdapter<>(list, new ApiViewAdapter.onSelectItem() {
                    @Override
                    public void select(View view, JObject item, FocusType bClick) {
                        if (view != null) {
                            // Only a row not already selected clears the others; when updateFocus
                            // returns true the event ends here and the row is not marked.
                            if (!view.isSelected()) {
                                mGuideView.clearSelect();
                                if( mGuidesAdapter.updateFocus()) return;
                                view.setSelected(true);
                            }
                            nGuideSelectId = item.getId();
                            action("hideChannels", mChannel.getId());
                            JViewHolder vh = (JViewHolder) mGuideView.
                                    findViewHolderForItemId(item.getId());
                            if( vh != null) {
                                vh.focus(true);
                            }


                            mSelectGuide = (Schedule)item;
                            // A click plays the entry when it is available. If it is not and the
                            // channel keeps no archive, the first click shows a notice and stamps
                            // nClickTime, and a click within 180000 ms of that stamp starts the
                            // live channel, shows the player and, 100 ms later, its controls. A
                            // channel that keeps an archive opens the program's product page
                            // instead.
                            if(bClick == FocusType.click) {
                                if (  mSelectGuide.isAvailable()){
                                    mSelectGuide.playBack();
                                } else {
                                    if(   mChannel.archived_days == 0){
                                        if (System.currentTimeMillis()-nClickTime<=3*60*1000) {
                                            if (mChannel.playBack(0, false)) {
                                                action("hideCatalog", 0);
                                                action("showPlayer", 0);
                                                ApiViewAdapter.activeAdapter = null;
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        action("showPlayerControls", 0);

                                                    }
                                                }, 100);
                                            }
                                        } else{
                                            nClickTime = System.currentTimeMillis();
                                            Toasty.info(getContext(),  getString(R.string.schedule_no_archive, mSelectGuide.program.name),  Toast.LENGTH_LONG).show();
                                        }
                                    } else
                                        action("showGuideProduct",  mSelectGuide.program.id);
                                }
                            }

                            // Sent on every selection, focus or click, with the entry attached.
                            action("selectGuide", item.getId(), item);

                            Log.i(TAG, "select:" + ((Schedule) item).program.name +" focus:"+bClick);
                        }
                    }
                }, EpgGuideHolder.class, nGuideId, bFocused);
                mGuidesAdapter.setOnLongClickListener(this);

                // The static block stays on while a focused list is installed and is cleared in
                // the delayed step below.
                if(bFocused) ApiViewAdapter.bBlock = true;
                mGuideView.setAdapter(mGuidesAdapter);
                Log.i(TAG, "set guide:" + nGuideId);

                // Scrolling and focus wait 100 ms so the new adapter's rows can be laid out;
                // bEmpty is cleared at once.
                new Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            ApiViewAdapter.bBlock = false;
                            selectGuide( bFocused, 0);
                            mMainView.findViewById(R.id.emptyEpg).setVisibility(View.GONE);
                        }
                    }, 100);

                bEmpty=false;
            }
        }
    }

    protected void selectGuide( boolean bFocused, int nShow){
        // ps is the list position of nGuideId; positions past 8 are moved down by one more row.
        int ps = (int)mGuidesAdapter.getPositionId(nGuideId);
        if(ps>8) ps++;
        int psScroll = -mGuideView.scroll;


        // In the first five attempts of a focused call, the target moves up by scroll rows, capped
        // at the last index. With scroll 6 and 30 rows, position 3 gives -3 and row max(-3 + 6, 0)
        // = 3, while position 14 becomes 15, then 9, and row 15.
        if(bFocused && nShow<5) {
            if(ps + psScroll>=mGuidesAdapter.getItemCount()) ps = mGuidesAdapter.getItemCount() -1;
            else ps+= psScroll;
        }
        // Adding scroll back means that for ps 14 the list is asked to show row 20. Jumping to the
        // end first makes the second jump approach from below, so the requested row ends up near
        // the top edge rather than the bottom. A target in the first rows is asked for as it is.
        final int row = Math.max(ps + mGuideView.scroll, 0);

        mGuideView.scrollToPosition(mGuidesAdapter.getItemCount());
        mGuideView.scrollToPosition(row);
        Log.i(TAG, "scrollToPosition:" + row+" or:"+ps);
        // The same jump is repeated a minute later, so the list returns to this program even if it
        // has been scrolled away meanwhile. A pending jump is replaced, so only the list now shown
        // returns to its program.
        if(runReturnGuide != null) mGuideView.removeCallbacks(runReturnGuide);
        mGuideView.postDelayed(runReturnGuide = new Runnable() {
            @Override
            public void run() {
                mGuideView.scrollToPosition(row);
                Log.i(TAG, "scrollToPosition:" + row);
            }
        }, 60000);

        Log.i(TAG, "Search auto:" + ps+" count:"+mGuidesAdapter.getItemCount());
        // If the marked row is not laid out or its mainHolder refuses focus, the call repeats
        // every 100 ms until nShow reaches 100, so at most 100 retries in about 10 seconds. From
        // the fifth retry on, the upward shift is skipped, and each retry also replaces the
        // pending minute jump.
        if(bFocused )
        {
            JViewHolder jv = (JViewHolder) mGuideView.findViewHolderForItemId(nGuideId);
            if(jv != null &&  jv.itemView.findViewById(R.id.mainHolder).requestFocus()) {
                jv.focus(true);
            } else {
                if(nShow<100)
                    new Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                selectGuide( bFocused,nShow+1);
                            }
                    }, 100);
            }
        }
    }


    /**
     * Load failures are ignored, so the list and message stay as they were.
     */
    @Override
    public void onError(int code, Message message) {

    }



    /**
     * Time of the last click on an entry with no archive, used for the 180000 ms repeat rule; 0
     * means no click is pending.
     */
    protected long nClickTime=0;
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Enter resets nClickTime. Up and Down are left to the list, whose delegate keeps them in
        // it at its ends. Left goes back to the channel list, and Right opens the info of the
        // chosen program.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if(GlobalVar.isEnter(event)) {
                nClickTime=0;
            }
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Left also clears mSelectGuide, so the next load of this list does not take
                    // focus; the key is consumed even without a channel.
                    if( mChannel != null) {
                        mSelectGuide = null;
                        action("selectChannelListReturn", mChannel.getId());
                    }
                    return true;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_UP:
                    Log.i(TAG, "KeyFack" );
                    return false;

                // Right is consumed whether or not an entry is selected.
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if( mSelectGuide != null) {
                        action("infoGuide", mSelectGuide.getId(), mSelectGuide);
                    }
                    return true;
            }
        } else
            if( event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN
                    ||  event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP)
                    return true;

        return false;
    }

    @Override
    public boolean onLongClick(JViewHolder obj) {

        String[] strList =  getResources().getStringArray(Channel.isFav(mChannel) ?  R.array.channel_delete : R.array.channel_action );
        Name[] namesList =  Name.fromStrings(strList);

        WinTools.select(getActivity().getResources().getString(R.string.channel_management, mChannel.name), namesList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((Main2Activity)getActivity()).restoreView();

                switch (which)
                {
                    // Item 0 starts the channel live.
                    case 0:
                        mChannel.playBack(0, false);
                        break;
                    // Item 1 toggles the favorite: a favorite is removed by the id of its favorite
                    // record and the favorites list is reloaded; otherwise the channel is added
                    // and the list refreshed. Errors are ignored.
                    case 1:
                        if(Channel.isFav(mChannel)) {
                            Channel channelFav=Channel.fav(mChannel);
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
                                public void onLoad(Channel obj) {
                                    Channel.favorites( null);
                                }

                                @Override
                                public void onError(int code, Message message) {

                                }
                            });
                        }
                        break;
                    // Item 2 adds the channel to favorites and starts it once the add succeeds;
                    // for a channel that is already a favorite it does nothing.
                    case 2:
                        if(!Channel.isFav(mChannel))
                        {
                            Users.favorites(mChannel, new Channel.LoaderOne() {
                                @Override
                                public void onLoad(Channel obj) {
                                    Channel.favorites( null);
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
