/*
 * Shows the recommended channels in a horizontal list and starts playback of a clicked channel.
 * Users.channelsRecommended fills the list through the Channel.Loader callbacks. The first
 * non-empty result builds the adapter and pulls focus onto the first item, later results replace
 * its data, and an empty one only raises "menuHide". A fixed-delay timer refreshes the state of
 * the visible channel holders every ten seconds while the main menu view is visible. Clicking a
 * channel stops that holder's playback, then after short delays plays the channel and raises the
 * actions that swap the catalog for the player.
 */
package ag.a24h.v4.main;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.common.BaseFragment;
import ag.a24h.v4.holders.FavChannelHolder;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.ListHorizontal;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class ChannelsFragment extends BaseFragment implements Channel.Loader {

    protected ApiViewAdapter mChannelAdapter;
    protected ListHorizontal mChannelsList;
    /**
     * Last channel focused or clicked; menuLostFocus tries to put focus back on it.
     */
    protected Channel selectChannel;
    protected View mMainMenuView;
    /**
     * Single-thread timer created in onCreateView and shut down in onDestroyView.
     */
    protected ScheduledExecutorService myScheduledExecutorService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_v4_fav_channels, container, false);
        init();

        mChannelsList = (ListHorizontal) mMainView.findViewById(R.id.channeList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mMainView.getContext(), ListHorizontal.HORIZONTAL, false);
        mChannelsList.setLayoutManager(mLayoutManager);

        // The executor is shut down with the view. Each tick is posted through monitorHandler, so
        // updateScreen runs on the thread that created the handler and not on the pool thread.
        myScheduledExecutorService = Executors.newScheduledThreadPool(1);
        // The first tick runs at delay 0, then every 10000 ms, measured from the end of the
        // previous tick.
        myScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                monitorHandler.sendMessage(monitorHandler.obtainMessage());
            }
        }, 0, 10000, TimeUnit.MILLISECONDS);

        updateChannelList();

        return mMainView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        myScheduledExecutorService.shutdown();
    }

    /**
     * Requests the recommended list with this fragment as loader, so the result comes back through
     * onLoad or onError. Called at creation and on the "channel" action.
     */
    protected void updateChannelList() {
        Users.channelsRecommended(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                // Up presses are swallowed here and never reach the base class; all other keys and
                // all key-up events go to super.
                case KeyEvent.KEYCODE_DPAD_UP:
                    res = true;
                    break;
                default:
                    res = super.dispatchKeyEvent(event);
            }
        } else {
            res = super.dispatchKeyEvent(event);
        }
        return res;
    }

    /**
     * Acts only on holders currently attached as children of the list, not on the whole data set.
     * It does so only while the MainMenuFragment view exists and is visible.
     */
    protected void updateScreen() {
        if (mChannelsList != null && getActivity() != null) {
            mMainMenuView = getActivity().findViewById(R.id.MainMenuFragment);
            if (mMainMenuView != null
                    && mMainMenuView.getVisibility() == View.VISIBLE) {
                for (int i = 0; i < mChannelsList.getChildCount(); i++) {
                    View iv = mChannelsList.getChildAt(i);
                    RecyclerView.ViewHolder viewHolder = mChannelsList.getChildViewHolder(iv);
                    if (viewHolder instanceof FavChannelHolder) {
                        FavChannelHolder channelHolder = (FavChannelHolder) viewHolder;
                        channelHolder.updateState();
                    }
                }
            }
        }
    }

    /**
     * Receives the timer's empty messages; their content is not read.
     */
    Handler monitorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateScreen();
        }
    };

    /**
     * True until firstSelect manages to focus item 0.
     */
    protected boolean bFirst = true;

    @Override
    public void onError(final int code, ag.a24h.api.Message message) {

    }

    @Override
    public void onLoad(final Channel[] channels) {

        // An empty result sends menuHide 1 and leaves any existing adapter unchanged. It is posted:
        // the cached list arrives while the home's fragments are still being created.
        if (channels.length == 0) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    action("menuHide", 1);
                }
            });
        } else {
            // recFocus is true only for the first adapter built, and it is passed to that
            // adapter's constructor.
            boolean recFocus = false;
            if (mChannelAdapter == null) {
                recFocus = true;
            }
            if (mChannelAdapter == null) {
                mChannelAdapter = new ApiViewAdapter(channels, new ApiViewAdapter.onSelectItem() {
                    @Override
                    public void select(View view, JObject item, FocusType bClick) {
                        // Order on each selection: scroll, highlight the first menu title
                        // (menuHide 1), report the list position, remember the channel, and play
                        // it only on a click. An unselected view is first offered to updateFocus;
                        // if that returns true, the handler stops there.
                        if (view != null) {
                            action("scrollToPos", 0);
                            if (!view.isSelected()) {
                                if (mChannelAdapter.updateFocus())
                                    return;
                                else
                                    view.setSelected(true);
                            }
                            action("menuHide", 1);
                            action("listPos", mChannelAdapter.getPositionId(item.getId()));
                            selectChannel = (Channel) item;
                            if (bClick == FocusType.click)
                                selectChannel(selectChannel);
                        }
                    }
                }, FavChannelHolder.class, channels[0].getId(), recFocus);
                mChannelsList.setAdapter(mChannelAdapter);
                if (bFirst)
                    firstSelect();
            } else {
                // Later loads keep the adapter and its select handler and swap only the data.
                mChannelAdapter.setDataSet(channels);
            }
        }
    }

    /**
     * Retries every 100 ms until the holder at position 0 exists and is, or becomes, focused.
     * Meanwhile focus is parked on the fragment's root view, and there is no retry limit. Success
     * clears bFirst.
     */
    protected void firstSelect() {
        Log.i(TAG, "firstSelect()");
        JViewHolder jv = (JViewHolder) mChannelsList.findViewHolderForAdapterPosition(0);
        if (jv == null || (!jv.itemView.isFocused() && !jv.itemView.requestFocus())) {
            mMainView.requestFocus();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    firstSelect();
                }
            }, 100);
        } else
            bFirst = false;
    }

    /**
     * Stops the holder's current playback first, then plays the channel 100 ms later.
     */
    protected void selectChannel(final Channel select) {
        selectChannel = select;
        FavChannelHolder jv = (FavChannelHolder) mChannelsList.findViewHolderForItemId(select.getId());
        if (jv != null) {
            jv.stopPlayback();
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                playChannel(select);
            }
        }, 100);

    }

    protected void playChannel(final Channel select) {
        // Only a successful playBack(0, false) clears the active adapter and, after another 100
        // ms, hides the catalog and shows the player with its controls.
        if (select.playBack(0, false)) {
            ApiViewAdapter.activeAdapter = null;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    action("hideCatalog", 0);
                    action("showPlayer", 0);
                    action("showPlayerControls", 0);
                }
            }, 100);
        }
    }


    @Override
    protected void onEvent(String action, long value, Intent intent) {
        switch (action) {
            case "menuLostFocus":
                Log.i(TAG, "menuLostFocus");
                JViewHolder jv;
                // First choice: refocus the remembered channel if its holder is bound and accepts
                // focus; otherwise fall back to item 0.
                if (selectChannel != null
                        && (jv = (JViewHolder) mChannelsList.findViewHolderForItemId(selectChannel.getId())) != null
                        && jv.itemView.requestFocus()) {

                } else {
                    mChannelsList.scrollToPosition(0);
                    jv = (JViewHolder) mChannelsList.findViewHolderForAdapterPosition(0);
                    // retry until the first item takes focus or the counter reaches -10
                    if (value != -10 && (jv == null || !jv.itemView.requestFocus())) {
                        // Each retry is posted 50 ms later with the value one lower; starting from
                        // 0, that gives ten retries, the last attempt running with -10.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                action("menuLostFocus", value - 1);
                            }
                        }, 50);
                    }
                }
                break;
            case "channel":
                // The reload ends in onLoad, which refreshes the existing adapter in place.
                updateChannelList();
                break;
        }
    }
}
