/*
 * Highlights one of three section titles (channels, recommend, history) in response to "menuHide"
 * actions.
 */
package ag.a24h.v4.main;

import ag.a24h.R;
import ag.a24h.common.BaseFragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FavoriteFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_v4_favorite, container, false);

        return mMainView;
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        // Value 1, 2 or 3 makes the channels, recommend or history title, respectively, opaque
        // white; the other two get #85ffffff, the same white with partial alpha. Other values and
        // other actions change nothing. ChannelsFragment sends 1 on each selection and on an empty
        // load.
        if (action.equals("menuHide")) {
            switch ((int) value) {
                case 1:
                    ((TextView) mMainView.findViewById(R.id.titleChannels)).setTextColor(Color.parseColor("#ffffff"));
                    ((TextView) mMainView.findViewById(R.id.titleRecommend)).setTextColor(Color.parseColor("#85ffffff"));
                    ((TextView) mMainView.findViewById(R.id.titleHistory)).setTextColor(Color.parseColor("#85ffffff"));
                    break;
                case 2:
                    ((TextView) mMainView.findViewById(R.id.titleChannels)).setTextColor(Color.parseColor("#85ffffff"));
                    ((TextView) mMainView.findViewById(R.id.titleRecommend)).setTextColor(Color.parseColor("#ffffff"));
                    ((TextView) mMainView.findViewById(R.id.titleHistory)).setTextColor(Color.parseColor("#85ffffff"));
                    break;
                case 3:
                    ((TextView) mMainView.findViewById(R.id.titleChannels)).setTextColor(Color.parseColor("#85ffffff"));
                    ((TextView) mMainView.findViewById(R.id.titleRecommend)).setTextColor(Color.parseColor("#85ffffff"));
                    ((TextView) mMainView.findViewById(R.id.titleHistory)).setTextColor(Color.parseColor("#ffffff"));
                    break;
            }
        }
    }
}
