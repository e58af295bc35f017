/*
 * Hosts the search screen and switches it between the search area (searchMain) and a product panel
 * (searchProduct). showSearchSerials or showSearchProduct creates a ProductViewFragment, places it
 * in the panel, hides the search area and sends showProductDetail 100 ms later.
 * productHideDetail_search for the open product's id removes the fragment and shows the search
 * area again. The field current is non-null while a product is open, and dispatchKeyEvent uses it
 * to decide what Back does.
 */
package ag.a24h.v4.search;

import ag.a24h.R;
import ag.a24h.common.BaseFragment;
import ag.a24h.v4.archive.ProductViewFragment;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SearchMainFragment extends BaseFragment {

    /**
     * This is set by the two show events and cleared to null only when productHideDetail_search
     * matches its id.
     */
    protected ProductViewFragment current;
    protected long selectSearchItem = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_search_main, container, false);

        init();

        return mMainView;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;

        // Back without an open product leaves search: the catalog is cleared, hidden and reopened
        // with 4, and the key is consumed; with a product open it goes on to the product, which
        // closes. Every other key is left unconsumed.
        if( current == null && GlobalVar.isBack(event)) {
            action("clearCatalog", 0L);
            action("hideCatalog", 0L);
            action("showCatalog", 4L);
            res = true;
        }
        return res;
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        super.onEvent(action, value, intent);
        switch (action) {
            case "selectSearchItem":
                selectSearchItem = value;
                break;
            case "showSearchSerials":
                // The second argument is 1 for a video opened as serials and 0 for a plain
                // program, following ControlsFragment's choice. The new fragment replaces any one
                // already in the panel.
                current = ProductViewFragment.newInstance(value, 1, "search");
                showProduct(value);
                break;
            case "showSearchProduct":
                current = ProductViewFragment.newInstance(value, 0 ,"search");
                showProduct(value);
                break;
            case "productHideDetail_search":
                // The id must match, so a hide event for a product other than the open one changes
                // nothing.
                if( current != null && current.getProductId() == value) {
                    mMainView.findViewById(R.id.searchProduct).setVisibility(View.GONE);
                    mMainView.findViewById(R.id.searchMain).setVisibility(View.VISIBLE);
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.remove(current);
                    // Unlike commit(), this form does not throw if the activity has already saved
                    // its state.
                    fragmentTransaction.commitAllowingStateLoss();
                    current = null;
                }
                break;
        }

    }

    protected void showProduct(final long value) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.searchProduct, current);
        // commit() schedules the transaction instead of running it at once. The showProductDetail
        // action is posted 100 ms later, after this method returns.
        fragmentTransaction.commit();
        mMainView.findViewById(R.id.searchProduct).setVisibility(View.VISIBLE);
        mMainView.findViewById(R.id.searchMain).setVisibility(View.GONE);

        Handler mRenderHandler = new Handler();
        mRenderHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                action("showProductDetail", value);
            }
        }, 100);
    }
}
