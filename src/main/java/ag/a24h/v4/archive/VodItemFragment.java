/*
 * Shows one video product passed in as a serialized argument and starts its playback. When the
 * product has numbered seasons, they fill a vertical season list whose adapter uses this fragment
 * as its delegate, so up and down key moves arrive in onUp and onDown and shift focus between
 * season holders. A product without numbered seasons is treated as a single video and the list is
 * hidden. Playback requests arrive through onEvent and go through playVideo, which checks that the
 * source exists and, for adult titles, asks for the parental password before launching
 * VodActivity.
 */
package ag.a24h.v4.archive;

import ag.a24h.R;
import ag.a24h.SettingsActivity;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.common.BaseFragment;
import ag.a24h.v4.holders.SeasonHoldes;
import ag.a24h.v4.vod.VodActivity;
import ag.a24h.views.PasswordDialog;
import ag.common.models.JObject;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.ListHorizontal;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import es.dmoral.toasty.Toasty;

public class VodItemFragment extends BaseFragment implements ListHorizontal.Delegate {
    private static final String PRODUCT_ID = "PRODUCT_ID";
    /**
     * Read back from the arguments in onCreate; onCreateView dereferences it, so the fragment must
     * be built through newInstance with a non-null product.
     */
    private Video product;

    /**
     * Set when there are no numbered seasons; onEvent then sends a return to the first view
     * instead of focusing the season list.
     */
    protected boolean bSingleVideo = false;
    protected ApiViewAdapter mVideoAdapter;
    protected ListHorizontal mSeasonsList;
    protected ApiViewAdapter mSeasonAdapter;
    protected ListHorizontal mProductList;

    /**
     * Index i in this array is position i in the season list, which lets onUp and onDown map a
     * season id to the holder next to it.
     */
    protected Video.Season[] seasons;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            product = (Video) getArguments().getSerializable(PRODUCT_ID);
        }
    }

    public static VodItemFragment newInstance(Video product) {
        VodItemFragment fragment = new VodItemFragment();
        Bundle args = new Bundle();
        args.putSerializable(PRODUCT_ID, product);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_vod_item, container, false);
        init();

        mSeasonsList = (ListHorizontal) mMainView.findViewById(R.id.seasontList);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mMainView.getContext(), LinearLayoutManager.VERTICAL, false);
        mSeasonsList.setLayoutManager(mLayoutManager);

        seasons = product.seasons();
        // No numbered seasons: the product is a single video, so the season list is hidden
        if(seasons.length < 1 || seasons[0].n == 0) {
            bSingleVideo = true;
            mSeasonsList.setVisibility(View.GONE);
        } else {
            // The season with the id of seasons[0] starts selected; focusing a season that is not
            // yet selected refreshes the adapter's focus state.
            mSeasonAdapter = new ApiViewAdapter(seasons, new ApiViewAdapter.onSelectItem() {
                @Override
                public void select(View view, JObject item, FocusType bClick) {
                    if (view != null && !view.isSelected()) {
                        mSeasonAdapter.updateFocus();
                    }
                }
            }, SeasonHoldes.class, seasons[0].getId(), false);
            // Key moves inside the season list are passed to onLeft, onRight, onUp and onDown
            // below.
            mSeasonAdapter.delegate = this;

            mSeasonsList.setAdapter(mSeasonAdapter);
        }

        return mMainView;
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        switch(action) {
            case "returnProduct":
                if(bSingleVideo) {
                    action("showFirstView", 0);
                }else
                    mSeasonsList.focus();
                break;
            case "playVod":
                playVideo(value);
                break;
 
            // Playback starts with episode id 0 in either mode.
            case "playNow":
                if(bSingleVideo) {
                    playVideo(0);
                } else {
                    playVideo(0);
                }
 
                break;
        }
    }

    /**
     * Checks run in order: a missing source shows the product's access message; age 18 or more
     * needs recent parental access or a correct password, after which this method runs again with
     * the same episode id; only then VodActivity starts with the product and episode id, using
     * request code 1.
     */
    protected void playVideo( final long episode_id) {
        if(!Video.exist(product.source.id)) {
            product.accessMessage();
            return;
        }

        // Adult content requires the parental control password unless access was granted recently
        if(product.age >= 18 && !AgeTime.access()) {
            SettingsActivity.accessPassword(getResources().getString(R.string.parent_control),
                    new PasswordDialog.PasswordDialogAccess() {
                        @Override
                        public void onAccessDialog(String password, boolean bValid) {
                            if(bValid) {
                                // The access time is recorded before the recursive call, so that
                                // call passes the age check instead of asking again.
                                AgeTime.setAccessTime();

                                playVideo(episode_id);
                            }else {
                                Toasty.error(WinTools.getActivity(), getResources().getString(R.string.error_invalid_password)).show();
                            }
                        }
                    });
            return;
        }
        
        Intent myIntent = new Intent(getActivity(), VodActivity.class);
        myIntent.putExtra("video", product);
        myIntent.putExtra("episode_id", episode_id);
        getActivity().startActivityForResult(myIntent, 1);

    }

    @Override
    public boolean onLeft(long id) {
        // Horizontal moves are not handled for the season list.
        return false;
    }

    @Override
    public boolean onRight(long id) {
        return false;
    }

    /**
     * Example with four seasons: the id at index 3 focuses position 2 and smooth-scrolls because 3
     * > 2. The loop starts at 1, so the id at index 0 never matches, and "lostVideoList" is sent
     * to take focus out of the list. Always returns true.
     */
    @Override
    public boolean onUp(final long id) {
        for( int i = 1 ; i < seasons.length; i++) {
            if(seasons[i].getId() == id) {
                SeasonHoldes jv = (SeasonHoldes) mSeasonsList.findViewHolderForAdapterPosition(i -1);
                if (jv == null) {
                    // Holder not laid out yet: scroll to it and retry
                    mSeasonsList.scrollToPosition(i - 1);
                    // Retries every 100 ms until the holder at position i - 1 has been laid out.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onUp(id);
                        }
                    }, 100);
                } else {
                    jv.focusItem();
                    if (i > 2) mSeasonsList.smoothScrollToPosition( i -1);
                }
                return true;
            }
        }
        action("lostVideoList", 0);

        return true;
    }

    @Override
    public boolean onDown(final long id) {

        for( int i = 0 ; i < seasons.length - 1; i++) {
            if(seasons[i].getId() == id) {
                SeasonHoldes jv = (SeasonHoldes) mSeasonsList.findViewHolderForAdapterPosition(i + 1);
                if (jv == null) {
                    // Holder not laid out yet: scroll to it and retry
                    mSeasonsList.scrollToPosition(i + 1);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onDown(id);
                        }
                    }, 100);
                } else {
                    jv.focusItem();
                    mSeasonsList.smoothScrollToPosition( i + 1);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Focuses the holder at position i and scrolls to ps. While that holder is not laid out, it
     * scrolls to ps and tries again every 50 ms.
     */
    void  widgetFocus(final int i, final int ps) {

        SeasonHoldes jv = (SeasonHoldes) mSeasonsList.findViewHolderForAdapterPosition(i);
        if(jv != null) {
            jv.focusItem();
            mSeasonsList.scrollToPosition(ps);
        } else {
            mSeasonsList.scrollToPosition(ps);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    widgetFocus(i, ps);
                }
            }, 50);
        }
    }
}
