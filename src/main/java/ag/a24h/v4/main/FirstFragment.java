/*
 * Hosts the home screen and swaps its main area for a product card. The showFirstProgram,
 * showFirstSerials and showFirstProduct events build a ProductViewFragment into current and record
 * its id and mode. showProduct then puts the card into the firstProduct container and hides
 * firstMain. A close event or the back key removes the card through hideProduct and, after 100 ms,
 * returns focus to the list the card came from. While no card is open, other events slide the side
 * menu container in or out and toggle the favorites view.
 */
package ag.a24h.v4.main;

import ag.a24h.R;
import ag.a24h.common.BaseFragment;
import ag.a24h.v4.archive.ProductViewFragment;
import ag.common.tools.GlobalVar;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FirstFragment extends BaseFragment {
    public static final String TAG = FirstFragment.class.getSimpleName();
    /**
     * The open card, or null while the home lists are showing; menuHide and the back key both
     * branch on this, and hideProduct resets it.
     */
    protected ProductViewFragment current;
    /**
     * Mode of the open card: 1 when opened as a program or serial promotion, 2 when opened as a
     * product, and 0 only before the first card. It decides the id sign rule and which list gets
     * focus after closing.
     */
    protected int nSelectProduct = 0;
    /**
     * While true, menuHide slides the menu out with zero duration instead of 500 ms.
     */
    protected boolean bFirstHide = true;
    /**
     * Id of the open card, stored negated in mode 1 and as is in mode 2: program 42 stores -42,
     * product 42 stores 42.
     */
    long nProduct_id = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_first, container, false);
        init();

        // Starts the menu container shifted left by the menu view's width so it sits off screen;
        // before layout, getWidth returns 0 and the shift is zero.
        mMainView.findViewById(R.id.MainMenuFragment2).setTranslationX(0 - mMainView.findViewById(R.id.menuMainView).getWidth());
        Log.i(TAG, "width:" + mMainView.findViewById(R.id.menuMainView).getWidth());
        return mMainView;
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        // Base handling runs first, then the cases below react to the same event name.
        super.onEvent(action, value, intent);
        switch (action) {
            case "hideFirstView":
                mMainView.findViewById(R.id.MainMenuFavoriteView).setVisibility(View.GONE);
                break;
            case "showFirstView":
                mMainView.findViewById(R.id.MainMenuFavoriteView).setVisibility(View.VISIBLE);
                break;

            case "menuHide":
                // menuHide only acts while no card is open. Duration is 0 ms while bFirstHide is
                // set and 500 ms otherwise, and a value of 1 forces 0 ms. A value of -1 also
                // raises menuLostFocus after the slide starts.
                if (current == null) {
                    Log.i(TAG, "menuHide:" + bFirstHide);
                    long time = (bFirstHide) ? 0 : 500;
                    if (value == 1) time = 0;
                    mMainView.findViewById(R.id.MainMenuFragment2).animate()
                            .translationX(0 - mMainView.findViewById(R.id.menuMainView).getWidth())
                            .setDuration(time)
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {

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
                    if (value == -1)
                        action("menuLostFocus", 0L);
                }
                break;
            case "mainMenu":
                // Slides the menu back to x = 0. If the favorites fragment exists, its view is
                // brought to the front and, 10 ms later, focusMain is raised, which MenuFragment
                // answers by focusing its list.
                mMainView.findViewById(R.id.MainMenuFragment2).animate().translationX(0);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Fragment frg;
                frg = fragmentManager.findFragmentById(R.id.MainMenuFavoriteView);
                if(frg != null)
                {
                    frg.getView().bringToFront();
                    new Handler().postDelayed(new Runnable(){
                        public void run() {
                            action("focusMain", 0L);
                        }
                    }, 10);

                }
                break;
            case "showFirstProgram":
                // Program promotion: mode 1, type argument 0, id stored negated, so value 42 gives
                // nProduct_id -42.
                nSelectProduct = 1;
                current = ProductViewFragment.newInstance(value, 0, "first");
                nProduct_id = -value;
                showProduct(value);
                break;
            case "showFirstSerials":
                // Serial promotion: same as a program, but the card gets type argument 1.
                nSelectProduct = 1;
                current = ProductViewFragment.newInstance(value, 1, "first");
                nProduct_id = -value;
                showProduct(value);
                break;
            case "showFirstProduct":
                // Plain product: mode 2, id stored as is.
                nSelectProduct = 2;
                current = ProductViewFragment.newInstance(value, 0, "first");
                nProduct_id = value;
                showProduct(value);
                break;
            case "productHideDetail_first":
            case "productFirstHideDetail":
                if (current != null) {
                    // Closes only when the request matches the open card: in mode 2 value must
                    // equal nProduct_id, and in mode 1 -value must. With program 42 open (-42),
                    // value 42 passes and -42 is ignored.
                    if((nSelectProduct != 2) || (nProduct_id == value))
                    {
                        if((nSelectProduct != 1) || (nProduct_id == -value))
                        {
                            hideProduct();
                            // After 100 ms, focus goes to topList for mode 1 and to
                            // TopProductFavorite otherwise.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    if (nSelectProduct == 1) {
                                        mMainView.findViewById(R.id.topList).requestFocus();
                                    } else {
                                        mMainView.findViewById(R.id.TopProductFavorite).requestFocus();
                                    }
                                }
                            }, 100);
                        }
                    }
                }
                break;
            case "guideUpdate":
                break;
        }
    }

    /**
     * Reverses showProduct: it hides the card container, shows the main lists and removes current
     * through the activity's fragment manager. commitAllowingStateLoss lets the removal go through
     * even after the activity saved its state. It needs a non-null current, which both callers
     * check.
     */
    protected void hideProduct() {
        mMainView.findViewById(R.id.firstProduct).setVisibility(View.GONE);
        mMainView.findViewById(R.id.firstMain).setVisibility(View.VISIBLE);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(current);
        fragmentTransaction.commitAllowingStateLoss();
        current = null;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back or Escape on key down is always consumed. With a card open, a close is requested
        // when GlobalVar.isBack accepts the event; otherwise showMenu is raised. Other keys and
        // key-up return false.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_ESCAPE:
                case KeyEvent.KEYCODE_BACK:
                    if (current != null) {
                        if (GlobalVar.isBack(event)) {
                            // The card's own id, as the handler matches it for the card's mode.
                            action("productFirstHideDetail", nSelectProduct == 1 ? -nProduct_id : nProduct_id);
                        }
                    } else {
                        action("showMenu", 0);
                    }
                    return true;
            }
        }
        return false;
    }

    protected void hideGenre() {
        action("hideGenre", 0L);
    }

    /**
     * Puts current into the firstProduct container and switches visibility from firstMain to it.
     * Committed transactions run later on the main thread, so showProductDetail with the same id
     * is posted 100 ms on.
     */
    protected void showProduct(final long value) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.firstProduct, current);
        fragmentTransaction.commitAllowingStateLoss();

        mMainView.findViewById(R.id.firstProduct).setVisibility(View.VISIBLE);
        mMainView.findViewById(R.id.firstMain).setVisibility(View.GONE);

        Handler mRenderHandler = new Handler();
        mRenderHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                action("showProductDetail", value);
            }
        }, 100);
    }
}
