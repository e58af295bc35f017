/*
 * Shows a horizontal list of the episodes in the same season as the current one and moves focus
 * through it. A "vodVideo" event with a non-zero id stores that episode and rebuilds the adapter
 * through load. Later selection events focus that episode's row, scrolling and retrying until its
 * view exists. Focusing an item reports "selectList"; clicking it sends "vodVideo" with the item's
 * id and "hideList". While the list is visible, LEFT and RIGHT step one item, and UP or BACK send
 * "showSeekLine".
 */
package ag.a24h.v4.vod;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.a24h.common.BaseFragment;
import ag.a24h.v4.holders.VodVideoHolder;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class VodVideoListFragment extends BaseFragment {
    protected RecyclerView mContent;
    /**
     * The episode named by the last non-zero "vodVideo" event; selection events focus its row.
     */
    protected Video.Episode episode;
    /**
     * The item most recently reported by the adapter.
     */
    protected Video.Episode current;
    protected Video mVodVideo;
    protected ApiViewAdapter mVideoAdapter;
    protected FrameLayout mVideoList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_vod_video_list, container, false);
        mContent = mMainView.findViewById(R.id.VideoList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mMainView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        mContent.setLayoutManager(mLayoutManager);

        mVideoList = mMainView.findViewById(R.id.main);


        init();
        return mMainView;
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        super.onEvent(action, value, intent);
        switch ( action ) {
            case "vodVideo":
                mVodVideo = (Video)intent.getSerializableExtra("obj");
                // With id 0 only mVodVideo is replaced; the old episode and adapter stay.
                if ( value != 0 ) {
                    episode = mVodVideo.get(value);
                    load();
                }
                break;

            case "returnProduct":
                // With no video received yet, the first view is asked for instead of the list.
                if ( mVodVideo == null )
                    action("showFirstView", 0);
                else action("selectVideo", 0);
                break;

            case "needSelectList":
            case "needSelectList2":
            case "selectVideo":
                boolean select = false;
                // Without a prior "vodVideo" with a non-zero id there is no episode and no
                // adapter, so there is nothing to select.
                if ( episode == null ) break;
                // Only rows that are already laid out can be found by id. scrollToPosition takes
                // effect at the next layout, so the second lookup can still be null; the retry
                // below covers that case.
                JViewHolder vh  = (JViewHolder)mContent.findViewHolderForItemId( episode.getId() );
                if ( vh == null ) {
                    long pos = mVideoAdapter.getPositionId(episode.getId());
                    mContent.scrollToPosition( (int)pos );
                    vh  = (JViewHolder)mContent.findViewHolderForItemId( episode.getId() );
                }
                if ( vh != null )
                    select = vh.itemView.requestFocus();
                if ( !select ) {
                    // элемент ещё не создан, повторяем попытку позже
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            action("selectVideo", 0);
                        }
                    }, 10);
                }
                break;

            case "showList":
                action("selectVideo", 0);
                break;

            case "hideList":
                break;

            case "prev":
                break;

            case "next":
                break;
        }
    }

    public void load() {
        // Only the episodes of the stored episode's season are listed. The episode's id is passed
        // to the adapter along with the holder class.
        Video.Episode[] list = mVodVideo.getList( episode.season );
        mVideoAdapter = new ApiViewAdapter(list,
                new ApiViewAdapter.onSelectItem() {
                    @Override
                    public void select(View view, JObject value, FocusType bClick) {
                        current = (Video.Episode) value;
                        action("selectList", 0);

                        // A focus change only reports "selectList"; a click also switches playback
                        // to the item and closes the list.
                        if (bClick == FocusType.click) {
                            action("vodVideo", current.getId(), mVodVideo);
                            action("hideList", 0);
                        }
                    }
                }, VodVideoHolder.class, episode.getId(), false);

        mContent.setAdapter(mVideoAdapter);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean  bProcessed = false;
        //только реагируем на нажатия
        if (event.getAction() != KeyEvent.ACTION_DOWN )
            return  bProcessed;

        // While the list is visible every key except DOWN is consumed, so those keys do not reach
        // other handlers.
        if (  mVideoList.getVisibility() == View.VISIBLE)
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    left();
                    bProcessed = true;
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    right();
                    bProcessed = true;
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                    // UP passes control back to the seek bar with the value 4; BACK and ESCAPE
                    // pass their own key code.
                    action("showSeekLine", 4);
                    bProcessed = true;
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    break;

                case KeyEvent.KEYCODE_ESCAPE:
                case KeyEvent.KEYCODE_BACK:
                    action("showSeekLine", event.getKeyCode());
                    bProcessed = true;
                    break;

                // ENTER clicks the focused episode: the player switches to it and the list closes.
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    if ( mContent.getFocusedChild() != null )
                        mContent.getFocusedChild().performClick();
                    bProcessed = true;
                    break;

                default:
                    bProcessed = true;
                    break;
            }

        return  bProcessed;
    }

    @Override
    public boolean focus() {
        return false;
    }

    /**
     * Steps from the adapter's active position. With active item 5, row 4 is focused and the list
     * scrolls to 2. If row 4 is not laid out yet, the list only scrolls (when active > 2), so the
     * focus can move on a later press.
     */
    protected  void left() {
        ApiViewAdapter adp = (ApiViewAdapter)mContent.getAdapter();
        int ap = adp.getActive();
        if ( ap > 0 ) {
           JViewHolder vh = (JViewHolder)mContent.findViewHolderForAdapterPosition( ap - 1 );
            if ( vh != null ) {
                vh.itemView.requestFocus();
                mContent.scrollToPosition( ap - 3);
            } else {
                if ( ap > 2 ) {
                    mContent.scrollToPosition( ap - 3 );
                }
            }
        }

    }

    /**
     * Mirror of left. With 10 items and active item 5, row 6 is focused and the list scrolls to 8.
     * Without a laid-out row it only scrolls, and only while active is below itemCount - 4, which
     * is 6 here.
     */
    protected  void right() {
        ApiViewAdapter adp = (ApiViewAdapter)mContent.getAdapter();
        int ap = adp.getActive();
        if ( ap < adp.getItemCount() - 1 ) {
            JViewHolder vh = (JViewHolder)mContent.findViewHolderForAdapterPosition( ap + 1 );
            if ( vh != null ) {
                vh.itemView.requestFocus();
                mContent.scrollToPosition( ap + 3);
            } else {
                if ( ap < adp.getItemCount() - 4 )
                    mContent.scrollToPosition( ap + 3 );
            }
        }
    }

}
