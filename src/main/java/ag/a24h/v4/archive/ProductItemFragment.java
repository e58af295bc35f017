/*
 * Lists the schedule entries of one program in a horizontal row and starts playback of an entry on
 * click. The program arrives serialized in the arguments, onCreateView asks it for its schedule,
 * and onLoad builds the adapter and keeps the first entry for the "playNow" event. Playback
 * resolves the entry's channel from the DataMain cache or by fetching it, then stores the entry in
 * DataMain and fires the events that hide the catalog and show the player.
 */
package ag.a24h.v4.archive;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.BaseFragment;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.holders.GuideBigHolder;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.ListHorizontal;

import android.content.Intent;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ProductItemFragment extends BaseFragment implements Schedule.Loader {

    private static final String PRODUCT_ID = "PRODUCT_ID";

    protected ListHorizontal mProductList;
    protected ApiViewAdapter mGuidesAdapter;
    protected Program nCurrentProduct;
    private Program product;
    /**
     * First entry of the loaded schedule, played by the "playNow" event; null until a non-empty
     * list loads.
     */
    protected Schedule first;

    /**
     * Id of the entry selected last, used by showArchive to bring focus back to it.
     */
    protected long guide_id = 0;

    public static ProductItemFragment newInstance(Program product) {
        ProductItemFragment fragment = new ProductItemFragment();
        Bundle args = new Bundle();
        args.putSerializable(PRODUCT_ID, product);
        fragment.setArguments(args);
        return fragment;
    }

    public ProductItemFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The arguments hold the whole Program, put there by newInstance.
            nCurrentProduct = (Program)getArguments().getSerializable(PRODUCT_ID);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_product_item, container, false);

        init();

        mProductList = (ListHorizontal)mMainView.findViewById(R.id.productList);

        RecyclerView.LayoutManager mLayoutManager;

        mLayoutManager = new LinearLayoutManager(mMainView.getContext(), LinearLayoutManager.HORIZONTAL, false);

        mProductList.setLayoutManager(mLayoutManager);

        // The schedule loads asynchronously into onLoad; the row stays empty until then.
        nCurrentProduct.schedule(this);
        return mMainView;
    }

    @Override
    protected void onEvent(String action, long value, Intent intent){
        super.onEvent(action, value, intent);
        switch (action) {
            case "showArchive":
                // Refocusing is deferred by 100 ms; showArchive does nothing if the holder is not
                // bound by then.
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                showArchive();
                            }
                        },100);
            break;
            case "playNow":
                if( first != null ) playGuide(first);
            break;
        }
    }

    protected void showArchive() {
        JViewHolder jh = (JViewHolder)mProductList.findViewHolderForItemId(guide_id);
        if( jh != null ) jh.itemView.requestFocus();
    }

    /**
     * callback ошибка чтения команды
     * @param code
     * @param message
     */
    @Override
    public void onError(int code, Message message) {

    }

    /**
     * callback команда прочитана (новый вариант список программ)
     * @param list список программ
     */
    @Override
    public void onLoad(Schedule[] list) {
        Log.i(TAG, "/v1 + count:" + list.length);

        if(list.length > 0) first = list[0];

        ApiViewAdapter.onSelectItem selectListener = new ApiViewAdapter.onSelectItem(){
            @Override
            public void select(View view, JObject item, FocusType bClick) {
                // Every selection, focus or click, updates guide_id; only a click plays the entry.
                guide_id = item.getId();

                if( bClick == FocusType.click ) {
                    playGuide( (Schedule) item );
                }
            }

        };

        // The first entry's id, or 0 for an empty list, is passed to the adapter.
        long firstId = list.length == 0? 0: list[0].getId();
        mGuidesAdapter = new ApiViewAdapter(list, selectListener, GuideBigHolder.class , firstId , false);
        mProductList.setAdapter(mGuidesAdapter);
    }

    protected void playGuide(final Schedule mGuide) {
        // A cached channel is used directly; otherwise it is fetched by id and playback continues
        // in the callback, and a failed fetch plays nothing.
        final Channel mChannel = DataMain.instance().get(mGuide.channel_id);
        if(mChannel == null) {
            Channel.one(mGuide.channel_id, new Channel.LoaderOne() {
                @Override
                public void onLoad(Channel obj) {
                    playChannelGuide(obj, mGuide);
                }

                @Override
                public void onError(int code, Message message) {

                }
            });
        } else {
            playChannelGuide(mChannel, mGuide);
        }
    }

    //Запустить проигрывание
    protected void playChannelGuide(Channel mChannel, Schedule mGuide) {
        // Steps run in a fixed order: start playback of the entry, store it as the current guide
        // in DataMain, report it locally as "view_guides", then send ProductPlay, hideCatalog,
        // showPlayer and backState 1 through the global bus before the local showPlayer action.
        if(mChannel != null) {
            mGuide.playBack();
            DataMain.instance().setGuide(mGuide);
            Log.i(TAG, "view_guides:" + mGuide.getId());
            action("view_guides", mGuide.getId());

            GlobalVar.GlobalVars().runAction("event", "ProductPlay", 0);
            GlobalVar.GlobalVars().runAction("event", "hideCatalog", 0);
            GlobalVar.GlobalVars().runAction("event", "showPlayer", 0);

            GlobalVar.GlobalVars().runAction("event", "backState", 1);
            action("showPlayer", 0);
        } else {
            // With no channel, the entry id is passed as an int to Channel.accessMessage instead
            // of playing.
            Channel.accessMessage((int)mGuide.getId());
        }
    }

}
