/*
 * Shows a loading spinner that other code toggles through the "pbLoading" event, and nests a
 * second fragment that only inflates the more-panel layout and handles no events.
 */
package ag.a24h.v4.player;

import ag.a24h.R;
import ag.a24h.common.BaseFragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class LoaderFragment extends BaseFragment {
    protected ProgressBar pbLoading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_loader, container, false);
        pbLoading = (ProgressBar) mMainView.findViewById(R.id.pbMainLoading);
        return mMainView;
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        switch (action) {
            case "pbLoading":
                // Any nonzero value, negative ones included, shows the bar, so only an exact 0
                // hides it; pbLoading is looked up in onCreateView, so the event must come after
                // the view exists.
                pbLoading.setVisibility(value == 0 ? View.GONE : View.VISIBLE);
                break;
        }
    }



    public static class MoreFragment extends BaseFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mMainView = inflater.inflate(R.layout.fragment_more, container, false);
            return mMainView;
        }
    }
}
