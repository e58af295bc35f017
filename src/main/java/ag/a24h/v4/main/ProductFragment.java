/*
 * Horizontal row of recommended programs on the home screen, loaded with Users.recommended and
 * shown through an adapter built in onLoad. Selecting an item hides the menu, reports its position
 * for listPos and stores its id in ser_id, which focus() uses to put focus back. A click raises
 * showFirstProduct for FirstFragment. After creation it also checks the activity's launch intent
 * and opens a card directly for a global search or start action.
 */
package ag.a24h.v4.main;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Program;
import ag.a24h.common.BaseFragment;
import ag.a24h.v4.holders.ProductHolder;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.ListHorizontal;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ProductFragment extends BaseFragment implements Program.Loader {

    protected ListHorizontal mContent;
    protected ApiViewAdapter mProductAdapter;
    /**
     * Id of the last selected item; 0 until the first selection.
     */
    protected long ser_id = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_fav_product, container, false);
        init();

        mContent = (ListHorizontal) mMainView.findViewById(R.id.topProduct);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mMainView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        mContent.setLayoutManager(mLayoutManager);

        loadData();

        // Posted: the home's fragments (FirstFragment, which opens the card) are still being created here.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                hasGlobalSearchIntent();
            }
        });
        return mMainView;
    }


    protected void loadData()
    {
        // Also rerun on updateTop.
        Users.recommended(this);
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        switch (action) {
            case "updateTop":
                loadData();
                break;
        }
    }

    @Override
    public boolean focus() {
        // Returns false when the remembered item has no view holder, for example when it is not
        // loaded or not laid out.
        RecyclerView.ViewHolder vh = mContent.findViewHolderForItemId(ser_id);
        if(vh != null) {
            return vh.itemView.requestFocus();
        }
        return false;
    }

    @Override
    public void onLoad(Program[] list) {
        // A null or empty result leaves any previous adapter in place.
        if(list != null && list.length > 0) {
            mProductAdapter = new ApiViewAdapter<Program>(list, new ApiViewAdapter.onSelectItem() {
                @Override
                public void select(View v, JObject item, FocusType bClick) {
                    // With value 3, neither the 1 nor the -1 case in FirstFragment's menuHide
                    // applies, so the slide uses the normal duration and no menuLostFocus follows.
                    action("menuHide", 3L);
                    action("listPos", mProductAdapter.getPositionId(item.getId()));
                    ser_id = item.getId();
                    if (bClick == FocusType.click) {
                        action("showFirstProduct", item.getId());
                    }
                }
            }, ProductHolder.class, list[0].getId(), false);
            mContent.setAdapter(mProductAdapter);
        }
    }

    @Override
    public void onError(int code, Message message) {

    }


    private boolean hasGlobalSearchIntent() {
        Log.i("globalSearch", "hasGlobalSearchIntent");
        Intent intent = getActivity().getIntent();
        String intentAction = intent.getAction();
        String globalSearch = getString(R.string.global_search);
        Log.i("globalSearch:", intentAction == null ? "null" : intentAction);
        // The search action name comes from resources and is compared ignoring case. The product
        // id is the data URI's last path segment, and a non-numeric segment makes Long.parseLong
        // throw NumberFormatException. A start action instead reads the long extra video,
        // defaulting to 0.
        if (globalSearch.equalsIgnoreCase(intentAction)) {
            Log.i("globalSearch:", "globalSearch.equalsIgnoreCase(intentAction)");

            Uri intentData = intent.getData();
            String videoId = intentData.getLastPathSegment();
            Log.i(globalSearch, "VideoId:" + intentData.toString());
            Log.i(globalSearch, "VideoId:" + videoId);
            action("showFirstProduct", Long.parseLong(videoId));
            return true;
        } else if ("start".equals(intentAction)) {
            Log.i("startProduct:", "startProduct(intentAction)");
            long videoId = intent.getLongExtra("video", 0);
            action("showFirstProduct", videoId);
            return true;
        }
        return false;
    }

}
