/*
 * Shows the channels of one catalog as a vertical list on the program-guide screen, and keeps the
 * chosen channel, list focus and guide loading in step. load builds an adapter over the catalog's
 * channels and schedules scrolling and focusing. The adapter's select callback and showGuides turn
 * focus changes into a delayed loadEpgGuide event. Other panels drive the list through named
 * events handled in onEvent, and it answers through action. mCatalog and mChannelsSelect are
 * shared by every path, and searchChannel can switch both to another catalog.
 */
package ag.a24h.v4.epg2;

import ag.a24h.Main2Activity;
import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Categorie;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.BaseFragment;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.holders.EpgChannelHolder;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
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

/**
 * Also serves as its own adapter's long-click listener, which opens the channel actions dialog.
 */
public class EpgChannel extends BaseFragment implements ApiViewAdapter.OnLongClickListener {
    public static final String TAG = EpgChannel.class.getSimpleName();
    /**
     * Catalog whose channels are listed. Set by load and searchChannel; load checks it for null
     * because DataMain may not know the id.
     */
    protected Categorie mCatalog;
    /**
     * Channel whose name is drawn in the header and which the right key and returnPacket act on;
     * stays null until a load or search finds a channel.
     */
    protected Channel mChannelsSelect;
    protected ApiViewAdapter mChannelsAdapter;
    protected ListVertical mChannelsView;
    /**
     * Debounce for guide loading used by showGuides; runShowGuides holds the pending task and is
     * null when none is waiting.
     */
    protected Handler mShowGuides = new Handler();
    protected Runnable runShowGuides;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_epg2_channel, container, false);
        init();

        mChannelsView = (ListVertical)mMainView.findViewById(R.id.channelList);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mMainView.getContext());
        mChannelsView.setLayoutManager(mLayoutManager);

        // Reopens the catalog that updateChannel saved under selectCatalog, falling back to
        // catalog 8; lastChannel 0 makes load use the saved channel.
        int lastCatalog = GlobalVar.GlobalVars().getPrefInt("selectCatalog", 8);
        load(lastCatalog, 0, false);
        return mMainView;
    }

    protected void showChannels() {
        // Events can reach this fragment when no layout is inflated, so the call is ignored then.
        if( mMainView == null || mMainView.findViewById(R.id.channelsView) == null) return;
        Log.i(TAG, "showChannels");
        // Sets the open width (561 scaled), undoing the wider 621 set by hideChannels, then shows
        // the list and hides the closed-state view.
        mMainView.findViewById(R.id.channelsView).getLayoutParams().width = GlobalVar.scaleVal(561);
        mChannelsView.setVisibility(View.VISIBLE);
        mMainView.findViewById(R.id.closeState).setVisibility(View.GONE);
    }

    protected void hideChannels() {
        Log.i(TAG, "hideChannels");
        // Collapsed state: only the closed-state view and the width change here; the list's own
        // visibility is left untouched.
        mMainView.findViewById(R.id.closeState).setVisibility(View.VISIBLE);
        mMainView.findViewById(R.id.channelsView).getLayoutParams().width = GlobalVar.scaleVal(621);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down is handled; key-up and any other key return false so the event is passed
        // on.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                // Left hands focus back to the category list for the current catalog, so mCatalog
                // must be set by then.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    Log.i(TAG, "selectCategory:"+mCatalog.getId());
                    action("selectCategory", mCatalog.getId());
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // A pending delayed guide load is cancelled so it cannot fire after focus has
                    // moved into the guide.
                    if(runShowGuides!=null) mShowGuides.removeCallbacks(runShowGuides);
                    // With no channel selected yet (e.g. an empty catalog) the key does nothing.
                    if(mChannelsSelect!=null) action("selectGuideList", mChannelsSelect.getId());
                    break;
                default:
                    return false;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onEvent(String action, final long value, Intent intent) {
        switch (action) {
            // Another panel returns focus; the selected channel's row is refocused only when the
            // event names that channel.
            case "returnPacket":{
                if(mChannelsSelect!=null && mChannelsSelect.getId() == value) {
                    selectChannel(true, mChannelsSelect.getId(),0 );
                }
                return;
            }
            case "showChannels":{
                showChannels();
                return;
            }
            // Same catalog: scroll to the saved channel, or to the first row when this catalog
            // lacks it. Any other id: switch to that catalog and rebuild the list.
            case "showCategory":{
                if(mCatalog!=null && mCatalog.getId() == value) {
                    long lastChannel = GlobalVar.GlobalVars().getPrefInt("channel", 1);
                    if (mCatalog != null && !mCatalog.existChannel(lastChannel)) {
                        lastChannel = mChannelsAdapter.getItemId(0);
                    }
                    scrollTo(lastChannel);
                }else {
                    mCatalog = DataMain.instance().getCatalog(value);
                    load(value, 0, false);
                }
                return;
            }
            case "selectChannelListReturn":{
                action("showChannels", 0 );                // показываем заголовокView Channel
                mMainView.findViewById(R.id.channelList).setVisibility(View.VISIBLE);
                showChannels();

                // A channel outside the current catalog is located by searchChannel, which
                // switches catalog and reloads with focus.
                if (mCatalog != null && mCatalog.existChannel(value)) {
                    ApiViewAdapter.activeAdapter = mChannelsAdapter;

                    JViewHolder jv = (JViewHolder)mChannelsView.findViewHolderForItemId(value);
                    if (jv == null) {                           // не нашли - перезагружаем список и пробуем снова
                        // The list is rebuilt with this channel selected and scrolled to its
                        // position, then the event is reposted every 100 ms until the row exists
                        // and takes focus.
                        load( mCatalog.getId(), value, true);

                        long ps = mChannelsAdapter.getPositionId(value);
                        mChannelsView.scrollToPosition( (int)ps);

                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                action("selectChannelListReturn", value);
                            }
                        }, 100);
                    } else {
                        jv.itemView.requestFocus();
                    }
                } else {
                    searchChannel(value, true,true);
                }
                return;
            }
            case "hideChannels": {
                // Needs mCatalog to be set; when the current catalog holds the channel it becomes
                // the selection directly.
                if (mCatalog.existChannel(value) ) {
                    mChannelsSelect = mCatalog.getChannel(value);
                } else {
                    // The channel lives in another catalog. searchChannel switches mCatalog and
                    // mChannelsSelect without reloading the list, so the header below shows the
                    // found channel.
                    searchChannel(value, false,false);
                }
                drawChannel();
                hideChannels();
                return;
            }
            case "showEpgChannel":{
                // When live playback-guide mode is off, focus is put on the last watched channel.
                // If its row is not laid out yet, the list scrolls to it and this event is posted
                // again 50 ms later, the value counting the attempts, at most 100.
                if( Channel.bPlaybackGuideLive == false ) {
                    showChannels();
                    long lastChannel = GlobalVar.GlobalVars().getPrefInt("channel", 1);
                    action("loadEpgGuide", lastChannel);
                    if (mCatalog.existChannel(lastChannel)) {
                        JViewHolder jv = (JViewHolder)mChannelsView.findViewHolderForItemId(lastChannel);
                        if (jv != null && jv.itemView.requestFocus()) {
                            return;
                        } else if (value < 100) {
                            mChannelsView.scrollToPosition((int) mChannelsAdapter.getPositionId(lastChannel));
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    action("showEpgChannel", value + 1);
                                }
                            }, 50);
                        }
                    } else {
                        // The saved channel belongs to another catalog: switch to it and reload
                        // with focus.
                        searchChannel(lastChannel, true, true);
                    }
                    // Value 1 makes EpgFragment move the category list away instantly instead of
                    // animating; showGuides then starts the delayed guide load.
                    action("hideCategory", 1);
                    showGuides(lastChannel);
                } else {
                    // Live playback-guide mode: the channel shown comes from DataMain's current
                    // schedule entry, not from the list.
                    long lastChannel = GlobalVar.GlobalVars().getPrefInt("channel", 1);
                    action("loadEpgGuide", lastChannel);

                    Schedule gdn = DataMain.instance().getGuide();


                    // With no current schedule entry nothing happens beyond the guide load above.
                    if(gdn!=null){
                        // Either way the header shows the schedule's channel, whether or not the
                        // current catalog contains it, and the panel is collapsed.
                        if( mCatalog!=null && mCatalog.existChannel(gdn.channel_id) ){
                            mChannelsSelect = DataMain.instance().get(gdn.channel_id);
                            drawChannel();
                            hideChannels();
                        } else {
                            mChannelsSelect = DataMain.instance().get(gdn.channel_id);
                            drawChannel();
                            hideChannels();
                        }
                        action("hideCategory", 1);
                        action("showEpgGuide", gdn.channel_id);
                    }
                }
                return;
            }
            case "selectChannelList": {
                // Empty catalog: there is no row to focus, so focus goes back to the category
                // list.
                if(mCatalog.channels.length == 0 ) {
                    action("selectCategory", mCatalog.getId());
                    return;
                }
                ApiViewAdapter.activeAdapter = mChannelsAdapter;
                long lastChannel = GlobalVar.GlobalVars().getPrefInt("channel", 1);
                Log.i(TAG, "selectChannelList:"+lastChannel);

                // ps stays 0, and the first row is tried, when the saved channel is not in this
                // catalog.
                int ps = 0;
                JViewHolder jv ;
                if( mCatalog.existChannel(lastChannel) ) {
                    action("loadEpgGuide", lastChannel);
                    ps = (int) ((ApiViewAdapter)mChannelsView.getAdapter()).getPositionId(lastChannel);
                    jv = (JViewHolder)mChannelsView.findViewHolderForItemId(lastChannel);
                }
                else jv = (JViewHolder)mChannelsView.findViewHolderForAdapterPosition(0);
                // Only the first call (value 0) retries: it scrolls and reposts with value 2 after
                // 100 ms, so a second miss leaves focus where it was.
                if(jv == null && value == 0) {
                    mChannelsView.scrollToPosition(ps);

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            action("selectChannelList", 2);
                        }
                    }, 100);
                }else {
                    if(jv!=null && jv.itemView.requestFocus()) {

                    }
                }
                return;
            }
            case "channel":{
                updateChannel(value);
                return;
            }
        }
    }

    /**
     * Reacts to a new current channel. Nothing happens if it is already selected. If this catalog
     * has it, the catalog is saved for the next start and visible rows are refreshed; otherwise
     * its catalog is found and the list is reloaded there without taking focus.
     */
    protected void updateChannel(long lastChannel) {
        if (mChannelsSelect != null &&  lastChannel == mChannelsSelect.getId()) {
            return;
        }

        if (mCatalog != null &&  mCatalog.existChannel(lastChannel)) {
            GlobalVar.GlobalVars().setPrefInt("selectCatalog", (int)mCatalog.getId());

            // Only rows attached to the RecyclerView right now are walked and refreshed through
            // updateState.
            for (int i=0; i < mChannelsView.getChildCount(); i++) {
                View iv = mChannelsView.getChildAt(i);
                RecyclerView.ViewHolder viewHolder = mChannelsView.getChildViewHolder(iv);
                if(viewHolder instanceof EpgChannelHolder) {
                    EpgChannelHolder channelHolder = (EpgChannelHolder) viewHolder;
                    channelHolder.updateState();

                }
            }
        } else {
            searchChannel(lastChannel, false,true);
        }
    }

    /**
     * Takes the first catalog in DataMain order that contains the channel, skipping catalog 16,
     * makes it current and announces it with updateCatalog. If bReload is set it also rebuilds the
     * list, passing bSelect on. When no catalog contains the channel, nothing changes.
     */
    public void searchChannel(long channel_id, boolean bSelect, boolean bReload) {
        for( Categorie itm : DataMain.instance().getCatalogs() ) {
            if(itm.getId() == 16) continue;
            if(itm.existChannel(channel_id)) {
                mChannelsSelect = itm.getChannel(channel_id);
                mCatalog = itm;
                action("updateCatalog", itm.getId());
                if(bReload) load(itm.getId(), channel_id, bSelect);
                break;
            }
        }
    }

    /**
     * Rebuilds the list for a catalog. lastChannel 0 means the saved channel, and bSelect asks for
     * that row to take focus once it is laid out.
     */
    public void load(long category_id, long lastChannel, final boolean bSelect) {
        if(lastChannel == 0) lastChannel = GlobalVar.GlobalVars().getPrefInt("channel", 1);

        mCatalog = DataMain.instance().getCatalog(category_id);
        // An unknown catalog, or one without a channel array, leaves the previous adapter in
        // place.
        if(mCatalog!=null && mCatalog.channels != null) {
            Channel []iChannels = new Channel[mCatalog.channels.length];
            boolean bSearch = false;
            int search=0;
            int el = 0;
            // Accessible channels come first in catalog order and the rest follow in a second
            // pass, e.g. [A open, B locked, C open] becomes [A, C, B]. The matching channel
            // becomes the selection and its name is drawn.
            for (Channel iCnl : mCatalog.channels) {
                if (iCnl.getId() == lastChannel) {
                    bSearch = true;
                    mChannelsSelect = iCnl;
                    drawChannel();
                }
                if( iCnl.access()) {
                    iChannels[el++] = iCnl;
                }
                if (!bSearch) search++;
            }
            for (Channel iCnl : mCatalog.channels) {
                if( !iCnl.access()) {
                    iChannels[el++] = iCnl;
                }
            }
            // If the wanted channel is absent, the first row's channel is used instead, or 0 for
            // an empty catalog.
            if(bSearch==false) {
                search = 0;
                if(iChannels.length > 0) lastChannel = iChannels[0].id;
                else lastChannel = 0;
            }
            final int[] p = { search };
            // Runs on row focus or click. It slides the category list away with animation, shows
            // the channel panel, starts the delayed guide load and records the channel. A click
            // also starts playback.
            mChannelsAdapter = new ApiViewAdapter<>(iChannels, new ApiViewAdapter.onSelectItem() {
                @Override public void select(View view, JObject item, FocusType bClick) {
                    Log.i(TAG, "Focus: mChannels ");

                    action("hideCategory", 0);
                    action("showChannels", 0); // покаызваем весь фрагмент Channel без изменения размера

                    if( view != null ) {

                        if(view.isSelected() == false) {
                            showGuides(item.getId());

                            mChannelsSelect = (Channel) item;
                            // When updateFocus returns true the callback stops here, before the
                            // view is marked selected and before a click can start playback.
                            if(mChannelsAdapter.updateFocus()) return;
                            view.setSelected(true);
                        } else {
                            showGuides(item.getId());
                        }

                        mChannelsSelect = (Channel) item;
                        if(bClick == FocusType.click) startPlayback(mChannelsSelect);
                    }
                }
            }, EpgChannelHolder.class, lastChannel, bSelect);

            mChannelsView.setAdapter(mChannelsAdapter);

            // Scrolls near the row now; 100 ms later selectChannel positions the row and, with
            // bSelect, focuses it.
            scrollTo(lastChannel);
            final long finalLastChannel = lastChannel;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    selectChannel(bSelect, finalLastChannel, 0);
                }
            }, 100);

            mChannelsAdapter.setOnLongClickListener(this);
        }
    }

    /**
     * playBack decides whether anything switches. Only when it returns true is the catalog hidden,
     * the player shown and the active adapter cleared, and the controls follow 100 ms later.
     */
    protected void startPlayback(Channel channel){
        if(channel.playBack(0,false)) {
            action("hideCatalog", 0);
            action("showPlayer", 0);          // показываем Ploer
            ApiViewAdapter.activeAdapter = null;

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    action("showPlayerControls", 0);
                }
            }, 100);
        }
    }

    /**
     * Scrolls to the channel's row shifted by the list's scroll offset, clamped to the last row:
     * with 20 rows and offset 3, position 10 gives 13 and position 18 gives 19. With bSelect it
     * then focuses the row, retrying every 100 ms while nShow is below 50, so for about 5 seconds.
     */
    protected void selectChannel(final boolean bSelect, final long lastChannel, final int nShow) {
        int ps =  (int) mChannelsAdapter.getPositionId(lastChannel);
        if(mChannelsView.scroll + ps > mChannelsAdapter.getItemCount())
            ps = mChannelsAdapter.getItemCount() - 1;
        else ps += mChannelsView.scroll;
        mChannelsView.scrollToPosition(ps);

        Log.i(TAG, "Search auto:"+ps+" count:"+mChannelsAdapter.getItemCount());
        if(bSelect) {
            JViewHolder jv = (JViewHolder)mChannelsView.findViewHolderForItemId( lastChannel );
            if(jv!=null && jv.itemView.requestFocus()) {

                jv.focus(true);
            }
            else if( nShow < 50) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        selectChannel(bSelect, lastChannel, nShow + 1);
                    }
                }, 100);
            }
        }
    }

    /**
     * Smooth-scrolls 5 rows past the channel, clamped to the last row, so rows after it are
     * visible; e.g. position 3 targets 8. The scroll runs 100 ms later and is skipped for a target
     * of 0 or less, which includes an empty list (-1).
     */
    protected void scrollTo(long lastChannel) {
        final int[] p = { (int) mChannelsAdapter.getPositionId( lastChannel ) };
        p[0] = p[0] + 5;
        if(p[0] >= mChannelsAdapter.getItemCount())
            p[0] = mChannelsAdapter.getItemCount() - 1;
        if(mChannelsView != null) new Handler().postDelayed(new Runnable() {
            public void run() {
                Log.i(TAG, "VP:NULL");
                if(p[0] > 0) mChannelsView.smoothScrollToPosition(p[0]);
            }
        }, 100);
    }

    protected void drawChannel() {
        if( mChannelsSelect != null )
            ((TextView)mMainView.findViewById(R.id.selectChannels)).setText(
                    mChannelsSelect.name);
    }


    /**
     * Clears the guide and redraws the header at once, but delays the real loadEpgGuide by 500 ms.
     * Each call cancels the previous pending task, so moving quickly across rows loads only the
     * last one. Does nothing while no channel is selected.
     */
    protected void showGuides(long channel_id) {
        if( mChannelsSelect != null ) {
            action("clearEpgGuide", 0);
            drawChannel();
            mChannelsSelect.backLoad = false;

            if(runShowGuides != null) mShowGuides.removeCallbacks(runShowGuides);
            mShowGuides.postDelayed( runShowGuides = new Runnable() {
                public void run() {
                    // Cleared before the load so later calls don't try to cancel a task that
                    // already ran.
                    runShowGuides = null;
                    /** Вытащить программу из сервиса по каналу */
                    Log.i(TAG, "showEpgGuide:"+channel_id);
                    action("loadEpgGuide", channel_id);
                }
            }, 500);
        }
    }

    @Override
    public boolean onLongClick(JViewHolder obj) {
        final Channel channel = (Channel)obj.data();

        String []strList = getResources().getStringArray(
                Channel.isFav(channel) ?  R.array.channel_delete : R.array.channel_action);

        Name[] namesList = Name.fromStrings(strList);

        WinTools.select(getActivity().getResources().getString(R.string.channel_management, channel.name), namesList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((Main2Activity)getActivity()).restoreView();

                // Index 0 plays the channel, 1 toggles favorite, 2 adds to favorites and then
                // plays; for a channel already in favorites, 2 does nothing.
                switch (which) {
                    case 0:  // play channel
                        startPlayback(channel);
                        break;
                    case 1:  // add or remove favorite list
                        if  (Channel.isFav(channel)) {
                            // Deletion uses the id of the favorite record from Channel.fav, then
                            // refetches favorites and rebuilds this catalog with focus.
                            Channel channelFav = Channel.fav(channel);
                            Users.favoritesDelete(channelFav.favorite.id, new Program.LoaderOne() {
                                @Override
                                public void onLoad(Program obj) {
                                    Channel.favorites(new Channel.Loader() {
                                        @Override
                                        public void onLoad(Channel[] obj) {
                                            mChannelsAdapter.notifyDataSetChanged();
                                            load(mCatalog.getId(), 0, true);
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
                            Users.favorites(channel, new Channel.LoaderOne() {
                                @Override
                                public void onLoad(Channel obj) {
                                    Channel.favorites(null); // сбросим кеш
                                    // Rebuilds the catalog with focus on the channel just added.
                                    load(mCatalog.getId(), obj.getId(), true);
                                }

                                @Override
                                public void onError(int code, Message message) {

                                }
                            });
                        }
                        break;
                    case 2:  // add to favorite list and play
                        if  (Channel.isFav(channel) == false) {
                                Users.favorites(channel, new Channel.LoaderOne() {
                                @Override
                                public void onLoad(Channel obj) {
                                    Channel.favorites(null); // сбросим кеш
                                    startPlayback(channel);
                                }

                                @Override
                                public void onError(int code, Message message) {

                                }
                            });
                        }break;
                    }
            }
        });

        return true;
    }
}
