/*
 * Promotions row on the home screen: it loads promotions through Api.promotions, shows them with
 * TopVodHolder rows and routes each one by its destination type. Selecting a promotion hides the
 * menu, reports its position and stores its id for focus(). A click opens a program or serial card
 * in FirstFragment, or plays a channel taken from DataMain or fetched with Channel.one.
 * playChannel shows the player only if playback starts.
 */
package ag.a24h.v4.main;

import ag.a24h.R;
import ag.a24h.api.Api;
import ag.a24h.api.Message;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Promotion;
import ag.a24h.common.BaseFragment;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.holders.TopVodHolder;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.ListHorizontal;

import android.os.Bundle;
import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TopFragment extends BaseFragment implements Promotion.Loader {

    protected ListHorizontal mContent;
    protected ApiViewAdapter mPromotionAdapter;
    /**
     * A boxed Long, so it can stay null until the first selection; focus() tests this before the
     * lookup unboxes it.
     */
    protected Long ser_id;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_top, container, false);
        init();

        mContent = (ListHorizontal) mMainView.findViewById(R.id.topList);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mMainView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        mContent.setLayoutManager(mLayoutManager);

        Api.promotions(this);

        return mMainView;
    }

    @Override
    public boolean focus() {
        // nothing has been selected yet
        if (ser_id == null)
            return false;
        RecyclerView.ViewHolder vh = mContent.findViewHolderForItemId(ser_id);
        if(vh != null) {
            return vh.itemView.requestFocus();
        }
        return false;
    }


    @Override
    public void onLoad(Promotion[] list) {
        ApiViewAdapter.onSelectItem selectListener = new ApiViewAdapter.onSelectItem() {
                @Override
                public void select(View view, final JObject item, FocusType bClick) {
                    // With value 2, FirstFragment's menuHide takes its normal path: no forced zero
                    // duration and no menuLostFocus.
                    action("menuHide", 2L);

                    // For a row not yet selected, the adapter may move focus first. If updateFocus
                    // reports that it did, handling stops here; otherwise the row is marked
                    // selected and handling continues.
                    if(!view.isSelected()) {
                        if(mPromotionAdapter.updateFocus())
                            return;
                        else
                            view.setSelected(true);
                    }

                    ser_id = item.getId();
                    action("listPos", mPromotionAdapter.getPositionId(item.getId()));
                    if (bClick == FocusType.click) {
                        final Promotion promotion = (Promotion) item;

                        // A program opens a card in mode 1 with type 0, and a video opens a serial
                        // card with type 1; other types do nothing.
                        switch (promotion.destination.type)
                        {
                            case "program":
                                action("showFirstProgram", promotion.destination.id);
                                break;
                            case "video":
                                action("showFirstSerials", promotion.destination.id);
                                break;
                            case "channel":
                                // Uses the cached channel when DataMain has it; otherwise it loads
                                // the channel by its id cast to int and plays it in the callback,
                                // and a load error plays nothing.
                                Channel cnl = DataMain.instance().get(promotion.destination.id);
                                if (cnl == null) {

                                    Channel.one((int) promotion.destination.id, new Channel.LoaderOne() {
                                        @Override
                                        public void onLoad(Channel obj) {
                                            playChannel(obj);
                                        }

                                        @Override
                                        public void onError(int code, Message message) {

                                        }
                                    });
                                } else {
                                    playChannel(cnl);
                                }
                                break;
                            default:
                        }

                    }
                }
        };

        // An empty list gives 0 instead of reading list[0].
        long id = (list.length == 0) ? 0 : list[0].getId();

        mPromotionAdapter = new ApiViewAdapter<Promotion>(list, selectListener, TopVodHolder.class, id, false);
        mContent.setAdapter(mPromotionAdapter);
    }

    protected void playChannel(final Channel cnl) {
        // Only when playBack(0L, false) returns true does it hide the catalog, show the player and
        // clear the shared activeAdapter that MenuFragment sets. The player controls follow 100 ms
        // later.
        if (cnl.playBack(0L, false)) {
            action("hideCatalog", 0);
            action("showPlayer", 0);
            ApiViewAdapter.activeAdapter = null;
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    action("showPlayerControls", 0L);
                }
            }, 100);
        }
    }

    @Override
    public void onError(int code, Message message) {

    }
}
