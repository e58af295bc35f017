/*
 * Hosts the program-guide screen, with a category list, a channel panel, the guide and a product
 * detail area, and moves them in response to named events. The category list and channel panel
 * slide horizontally with view animations. hideCategory and hideChannels animate over 600 ms only
 * for value 0, and any other value makes the move instant. showProduct puts a ProductViewFragment
 * over the guide and keeps it in current until a matching productHideDetail_epg removes it.
 */
package ag.a24h.v4.epg2;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.common.BaseFragment;
import ag.a24h.v4.archive.ProductViewFragment;
import ag.common.tools.GlobalVar;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class EpgFragment extends BaseFragment {
    /**
     * Product detail fragment on screen, or null when none is shown.
     */
    protected ProductViewFragment current;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        mMainView = inflater.inflate(R.layout.fragment_v4_epg2, container, false);

        init();
        // The guide stays hidden until a loadEpgGuide, showEpgGuide or hideCategory event shows
        // it.
        mMainView.findViewById(R.id.EpgGuide).setVisibility(View.GONE);

        return mMainView;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {

                // Back and Escape close the catalog, and also show a popup when nothing has been
                // played yet; the key is consumed either way.
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    action("hideCatalog", 0 );
                    if(Channel.bPlayed == false) action("showPopup", 0 );
                    break;
                default:
                    return false;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        switch (action){
            // There is no break here: showEpgGuide shows the channel title and then falls through
            // to show the guide as well.
            case "showEpgGuide": {
                mMainView.findViewById(R.id.titleChannel).setVisibility(View.VISIBLE);
            }
            case "loadEpgGuide": {
                mMainView.findViewById(R.id.EpgGuide).setVisibility(View.VISIBLE);
                break;
            }
            case "hideCategory":{
                // Value 0 gives a 600 ms slide; any other value, e.g. the 1 sent by EpgChannel's
                // showEpgChannel, moves the panel at once.
                int duration = 0;
                if(value == 0 ) duration = 600;
                mMainView.findViewById(R.id.titleChannel).setVisibility(View.GONE);
                mMainView.findViewById(R.id.EpgGuide).setVisibility(View.VISIBLE);
                // Shifts the epg panel 460 scaled units left, and hides the category list only
                // once the slide has ended.
                mMainView.findViewById(R.id.epg).animate()
                        .translationX(GlobalVar.scaleVal(-460))
                        .setDuration(duration)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                mMainView.findViewById(R.id.epgCategoryMainList).setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        });
                break;
            }
            // Reverses hideCategory: the title and guide are hidden, the category list returns and
            // the panel slides back to 0 over 600 ms. Then showChannels is broadcast so the
            // channel panel returns too.
            case "showedCategory":{
                mMainView.findViewById(R.id.titleChannel).setVisibility(View.GONE);
                mMainView.findViewById(R.id.EpgGuide).setVisibility(View.GONE);

                mMainView.findViewById(R.id.epgCategoryMainList).setVisibility(View.VISIBLE);
                mMainView.findViewById(R.id.epg).animate()
                        .translationX(0)
                        .setDuration(600)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                                mMainView.findViewById(R.id.epgCategoryMainList).setVisibility(View.VISIBLE);
                                mMainView.findViewById(R.id.titleChannel).setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {

                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        });

                action("showChannels", 0 );
                break;
            }
            // Always animated: the channel panel slides back to 0, and its list becomes visible as
            // the slide starts.
            case "showChannels": {
                mMainView.findViewById(R.id.titleChannel).setVisibility(View.VISIBLE);
                mMainView.findViewById(R.id.EpgChannelGuide).animate()
                        .translationX(GlobalVar.scaleVal(0))
                        .setDuration(600)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                                mMainView.findViewById(R.id.channelList).setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {

                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        });
                break;
            }

            case "hideChannels":{
                // Same duration rule as hideCategory. Slides the channel panel 560 scaled units
                // left and makes its list invisible as the slide starts.
                int duration = 0;
                if(value == 0 ) duration = 600;

                mMainView.findViewById(R.id.EpgChannelGuide).animate()
                        .translationX( GlobalVar.scaleVal(-560))
                        .setDuration(duration)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                                mMainView.findViewById(R.id.channelList).setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {

                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        });
                break;
            }

            case "showGuideProduct":{
                showProduct(value);
                break;
            }
            case "productHideDetail_epg":{
                // Only the product on screen is closed; events for any other id are ignored.
                if (current != null && current.getProductId() == value ) {
                    mMainView.findViewById(R.id.EpgProductView).setVisibility(View.GONE);
                    // The vertical guide list may be absent; when it exists it is hidden and shown
                    // again around the epg panel becoming visible.
                    View vw = mMainView.findViewById(R.id.epgGuideVerticalList);
                    if( vw != null ) vw.setVisibility(View.GONE);
                    mMainView.findViewById(R.id.epg).setVisibility(View.VISIBLE);
                    if( vw != null ) vw.setVisibility(View.VISIBLE);

                    // The fragment is removed and current cleared, so a later showProduct starts
                    // with a new one.
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.remove(current);
                    fragmentTransaction.commit();

                    current = null;
                }
                break;
            }
        }
    }

    /**
     * Replaces whatever is in the product container with a new fragment for this id and shows the
     * container in place of the epg panel. commit() only schedules the transaction, and
     * showProductDetail is broadcast 100 ms later.
     */
    protected void showProduct(final long value) {
        current = ProductViewFragment.newInstance(value, 0, "epg");

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.EpgProductView, current);
        fragmentTransaction.commit();

        mMainView.findViewById(R.id.EpgProductView).setVisibility(View.VISIBLE);
        mMainView.findViewById(R.id.epg).setVisibility(View.GONE);


        Handler mRenderHandler = new Handler();

        mRenderHandler.postDelayed(new Runnable() {
            public void run() {
                action("showProductDetail", value);
            }
        }, 100);
    }

}
