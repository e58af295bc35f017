/*
 * One page of the settings screen: a vertical list of the properties of a single Settings group.
 * newInstance packs the group and the page position into arguments, and onCreate reads them back.
 * onCreateView then builds an ApiViewAdapter of SettingsPropertyHolder rows over the group's
 * properties. Selecting a row raises "page" with the group id, and a click also raises "clickItem"
 * with the property id. A "page2" event addressed to this page moves focus to its first row. An
 * "updateSettingsData" event redraws the rows and refocuses one of them.
 */
package ag.a24h.settings;

import ag.a24h.R;
import ag.a24h.api.models.system.Settings;
import ag.a24h.common.BaseFragment;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.ListVertical;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SettingsFragment extends BaseFragment
{
    public static final String TAG = SettingsFragment.class.getSimpleName();
    private static final String ARG_Settings = "settings";
    private static final String ARG_Position = "position";

    protected View mMainView;

    protected ListVertical mContent;
    protected ApiViewAdapter mApiViewAdapter;

    protected Settings settings;
    protected int position;

    /**
     * The group must be Serializable to travel in the arguments bundle. position is the page index
     * that "page2" events are matched against.
     */
    public static SettingsFragment newInstance(Settings item, int position) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_Settings, item);
        args.putInt( ARG_Position, position);

        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            settings = (Settings) getArguments().getSerializable(ARG_Settings);
            position = getArguments().getInt( ARG_Position);
        }
    }

    /**
     * Needs the list to have a holder at layout position 0. When it does, this adapter becomes the
     * active one, the first row takes focus and its id becomes selectID, and every other visible
     * row is drawn unfocused. Rows not on screen return null and are skipped.
     */
    protected void restoreFocus( long param){
        Log.i( TAG, "page2:"+position);
        JViewHolder jv;
        jv = (JViewHolder) mContent.findViewHolderForLayoutPosition(0);
        if ( jv != null) {
            ApiViewAdapter.activeAdapter = mApiViewAdapter;
            jv.itemView.requestFocus();
            mApiViewAdapter.selectID = jv.data().getId();
            jv.itemView.requestFocus();
            JViewHolder iJv;
            for ( Settings.SettingsProperty obj : settings.settingsProperty){

                iJv = (JViewHolder) mContent.findViewHolderForItemId( obj.getId());
                // Position 0 is the row just focused, so it keeps its focused look.
                if ( iJv == null || iJv.getAdapterPosition() == 0)
                    continue;

                iJv.focus(false);
            }

        }
        else
            // The list is not laid out yet; ask again shortly
            new Handler().postDelayed( new Runnable() {

                @Override
                public void run() {
                    // Re-raises the same "page2" event after 100 ms, so the attempt can repeat
                    // once the list may have laid out.
                    action( "page2", param);
                }
            }, 100);
    }

    @Override
    protected void   onEvent( String action, long param, Intent intent){
        super.onEvent(action, param, intent);

        switch ( action){

            case "page2":
                // The event carries position plus one; for example, param 3 targets the page at
                // position 2. The 50 ms delay gives the page time to appear before focus is
                // requested.
                if ( param - 1 == position) {
                    new Handler().postDelayed( new Runnable() {
                        @Override
                        public void run() {
                            restoreFocus( param);
                        }
                    }, 50);
                }
                break;
            case "updateSettingsData":
                // Rebinds every row so changed values appear. A positive param then names the
                // property whose row should take focus, if that row is on screen.
                mApiViewAdapter.notifyDataSetChanged();
                if ( param > 0) {
                    JViewHolder jv = (JViewHolder) mContent.findViewHolderForItemId( param);
                    if ( jv != null){
                        ApiViewAdapter.activeAdapter = mApiViewAdapter;
                        jv.itemView.requestFocus();
                    }
                }
                break;

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mMainView = inflater.inflate(R.layout.fragment_settings, container, false);

        mContent =  mMainView.findViewById(R.id.content);

        Context context = mMainView.getContext();

        RecyclerView.LayoutManager  mLayoutManager = new LinearLayoutManager(context);
        mContent.setLayoutManager( mLayoutManager);

        // settings comes only from the arguments, so the fragment must be made through
        // newInstance. The group also needs at least one property, or the index below throws.
        Settings.SettingsProperty[] data = settings.settingsProperty;
        ApiViewAdapter.onSelectItem onSelect  = new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View view, JObject item, FocusType bClick) {
                action( "page", settings.getId());

                if ( bClick == FocusType.click){
                    action( "clickItem", item.getId());
                }

            }
        };

        // The first property's id is passed to the adapter together with setFocus, which is true
        // only for the page at position 0.
        final long id =  (int) settings.settingsProperty[0].getId();

        final boolean setFocus = (position == 0);
        mApiViewAdapter = new ApiViewAdapter<Settings.SettingsProperty>(
                data,
                onSelect,
                SettingsPropertyHolder.class,
                id, setFocus
        );
        mContent.setAdapter(  mApiViewAdapter );

        return mMainView;
    }



}
