/*
 * Lists the profile types offered for a new profile and creates a profile of the clicked type.
 * load() asks Profiles.types, whose result arrives in onLoad and fills the horizontal list. A
 * click calls Profiles.create with the type's id and, on success, raises ExitCreateProfile; Back
 * raises the same action to leave without creating anything.
 */
package ag.a24h.v4.login;

import ag.a24h.Login2Activity;
import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.common.BaseFragment;
import ag.a24h.v4.holders.ProfileHolders;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.ListHorizontal;

import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ProfileTypeFragment extends BaseFragment implements Profiles.LoadProfilesType {
    protected ListHorizontal mProfileList;
    protected ApiViewAdapter mProfileListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_login_profile_type, container, false);
        mProfileList = mMainView.findViewById(R.id.profileList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mProfileList.setLayoutManager(mLayoutManager);
        return mMainView;
    }

    public void load() {
        Profiles.types(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;
        // Checked on any key action, not only key-down; Back is always consumed.
        if (GlobalVar.isBack(event)) {
            action("ExitCreateProfile", 0);
            res = true;
        }
        return res;
    }

    /**
     * Errors from loading the types are ignored, which leaves the list empty.
     */
    @Override
    public void onError(int code, Message error) {
    }

    @Override
    public void onLoad(Profiles.Profile[] objects) {
        // With nothing to show, no adapter is set; this guard also keeps objects[0] below from
        // failing.
        if (objects == null || objects.length == 0)
            return;
        mProfileListAdapter = new ApiViewAdapter<Profiles.Profile>(objects, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View v, JObject select, FocusType bClick) {
                // Uses the same click rule as the profile list: the click acts only when the view
                // is already selected or updateFocus() returns false.
                if ((v.isSelected() || !mProfileListAdapter.updateFocus()) && bClick == FocusType.click) {
                    // Creation errors go to the host's showError, so the host must be a
                    // Login2Activity.
                    Profiles.create(select.getId(), new Profiles.LoadProfile() {
                        @Override
                        public void onLoad(Profiles profile) {
                            action("ExitCreateProfile", 0);
                        }

                        @Override
                        public void onError(int code, Message error) {
                            ((Login2Activity) getActivity()).showError(error);
                        }
                    });
                }
            }
        }, ProfileHolders.class, (int) objects[0].getId(), true);
        mProfileList.setAdapter(mProfileListAdapter);
    }
}
