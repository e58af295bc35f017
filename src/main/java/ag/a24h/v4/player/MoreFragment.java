/*
 * Shows a horizontal strip of schedule entries for the current program and lets the user pick one
 * to play back. A "guideUpdate" event takes the guide from DataMain, keeps its program and asks
 * that program for its schedule with this fragment as the Schedule.Loader, so the result comes
 * back through onLoad or onError. onLoad builds the adapter, clears bEmpty and makes the first
 * entry current, which showGuide needs before it can scroll and focus. Focus moves update
 * mCurrentGuide, a click starts playback, and up, back or a failed or empty load send "mooreGuide"
 * with 0 to leave the panel.
 */
package ag.a24h.v4.player;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.BaseFragment;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.holders.GuideBigHolder;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.ListHorizontal;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

public class MoreFragment extends BaseFragment implements Schedule.Loader {

    public static final String TAG = MoreFragment.class.getSimpleName();
    protected ListHorizontal mList;
    /**
     * Program whose schedule is listed; it is set from the guide on each "guideUpdate" and must be
     * non-null when loadList runs.
     */
    protected Program nCurrentProduct;
    /**
     * Guide read from DataMain at the last update, kept together with the program taken from it.
     */
    protected Schedule nCurrentGuide;
    /**
     * Entry that showGuide scrolls to and focuses; onLoad sets it to the first entry, then each
     * selection in the list replaces it.
     */
    protected Schedule mCurrentGuide;
    protected long current_guide_id;
    protected ApiViewAdapter mGuidesAdapter;
    /**
     * True from the start of each schedule request until onLoad gets a non-empty list; the delayed
     * retry in showGuide polls it.
     */
    boolean bEmpty = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_more, container, false);
        init();
        mList = mMainView.findViewById(R.id.guideListMore);
        LinearLayoutManager mLayoutManager;
        mLayoutManager = new LinearLayoutManager(mMainView.getContext(), LinearLayoutManager.HORIZONTAL, false);

        mList.setLayoutManager(mLayoutManager);
        // Only moving up out of the list is handled, by closing the panel; every direction returns
        // false.
        mList.setDelegate(new ListHorizontal.Delegate() {
            @Override
            public boolean onLeft(long id) {
                return false;
            }

            @Override
            public boolean onRight(long id) {
                return false;
            }

            @Override
            public boolean onUp(long id) {
                action("mooreGuide", 0);
                return false;
            }

            @Override
            public boolean onDown(long id) {
                return false;
            }
        });
        return mMainView;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Up, Escape and Back on key-down all close the panel and consume the key; key-up events
        // and other keys return false.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    action("mooreGuide", 0);
                    return true;
                case KeyEvent.KEYCODE_ESCAPE:
                case KeyEvent.KEYCODE_BACK:
                    action("mooreGuide", 0);
                    return true;
            }
        }
        return false;
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        super.onEvent(action, value, intent);
        JViewHolder jvh;
        Schedule gdn;
        switch (action) {
            // The value is a widget id, and only an id matching this fragment's list closes the
            // panel.
            case "widgetUP":
                if (value == mList.getId())
                    action("mooreGuide", 0);
                break;

            case "mooreGuideShow":
                // Only value 1 triggers showGuide; other values are ignored here.
                if (value == 1) {
                    showGuide();
                }
                break;
            case "guideUpdate":
                Log.i(TAG, "guideUpdate");
                gdn = DataMain.instance().getGuide();
                if (gdn != null) {
                    nCurrentGuide = gdn;
                    nCurrentProduct = gdn.program;
                    loadList();
                }
                break;

            // Passes the playback position to the row of the guide now playing; if that row has no
            // view holder or is not a GuideBigHolder, nothing happens.
            case "progress":

                gdn = DataMain.instance().getGuide();
                if (gdn != null) {
                    jvh = (JViewHolder) mList.findViewHolderForItemId(gdn.getId());
                    if (null != jvh && jvh instanceof GuideBigHolder)
                        ((GuideBigHolder) jvh).setCurrentProgress(value);
                }
                break;
        }
    }

    protected void loadList() {
        // Resetting bEmpty before the request makes a pending showGuide retry wait for the new
        // result. The title is set at once, before the schedule arrives.
        bEmpty = true;
        nCurrentProduct.schedule(this);

        ((TextView) mMainView.findViewById(R.id.title)).setText(nCurrentProduct.name);
    }

    protected void showGuide() {
        if (mCurrentGuide != null) {
            Log.i(TAG, "showGuide1");
            long id = (int) mCurrentGuide.getId();
            int ps = (int) mGuidesAdapter.getPositionId(id);
            // Scrolls to the entry's position before asking for its view holder, which is null
            // when the row is not attached.
            mList.scrollToPosition(ps);
            JViewHolder jvh = (JViewHolder) mList.findViewHolderForItemId(id);
            // fall back to the first item when the current one cannot take focus
            if (null == jvh || !jvh.itemView.requestFocus()) {
                jvh = (JViewHolder) mList.findViewHolderForAdapterPosition(0);
                if (null == jvh || !jvh.itemView.requestFocus()) {
                    // Value 1 is sent here, unlike the 0 used everywhere else to close the panel.
                    action("mooreGuide", 1);
                    Log.i(TAG, "now Focus");
                }
            }
        } else {
            // With no guide selected yet, retry in 100 ms; the retry fires once a non-empty
            // schedule has loaded, re-entering through the "mooreGuideShow" event, and waits
            // again while the load is pending and the panel is shown.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!bEmpty) {
                        action("mooreGuideShow", 1);
                        Log.i(TAG, "mooreGuideShow");
                    } else if (mMainView.isShown())
                        mMainView.postDelayed(this, 100);
                }
            }, 100);
        }


    }

    @Override
    public void onError(int code, Message message) {
        // Any failure closes the panel; the toast appears only when both the message and its error
        // are present.
        action("mooreGuide", 0);
        if (null != message && message.error != null)
            Toasty.info(getContext(), message.error.message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLoad(Schedule[] list) {
        Log.i(TAG, "onLoad");
        // An empty schedule closes the panel and leaves bEmpty true, so no adapter is built.
        if (list.length == 0)
            action("mooreGuide", 0);
        else {
            bEmpty = false;
            // Runs on both focus and click: focus only updates mCurrentGuide and current_guide_id.
            // A click plays the entry when its channel is found in DataMain; otherwise it passes
            // the channel id to Channel.accessMessage and the panel stays open.
            ApiViewAdapter.onSelectItem listener = new ApiViewAdapter.onSelectItem() {
                @Override
                public void select(View view, JObject item, FocusType bClick) {
                    Log.i(TAG, "select");
                    mCurrentGuide = (Schedule) item;
                    current_guide_id = item.getId();

                    if (bClick == FocusType.click) {
                        Schedule mGuide = (Schedule) item;

                        Channel mChannel = DataMain.instance().get(mGuide.channel_id);
                        if (mChannel != null) {
                            mGuide.playBack();
                            DataMain.instance().setGuide(mGuide);
                            Log.i(TAG, "view_guides:" + mGuide.getId());
                            action("view_guides", mGuide.getId());
                            action("mooreGuide", 0);

                        } else {
                            Channel.accessMessage(mGuide.channel_id);
                        }
                    }
                }
            };
            long firstId;
            if (list.length != 0)
                firstId = list[0].getId();
            else
                firstId = 0;

            // The adapter receives the first entry's id, e.g. 501 for a list starting with id 501,
            // and mCurrentGuide is set to that same entry, so showGuide targets it until the user
            // moves focus.
            mGuidesAdapter = new ApiViewAdapter(list, listener, GuideBigHolder.class, firstId, false);
            mList.setAdapter(mGuidesAdapter);

            mCurrentGuide = list.length == 0 ? null : list[0];
        }
    }


}
