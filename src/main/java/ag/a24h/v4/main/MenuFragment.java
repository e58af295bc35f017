/*
 * Side menu of the home screen. It loads filters with Filter.all, frames them with fixed entries
 * in onLoad and shows them in a vertical list through an ApiViewAdapter. Focusing an entry raises
 * mainMenu, and clicking it raises menu with the entry id. onEvent maps that id to catalog, genre,
 * settings or exit events and remembers it in menu_id. Other events open the list, close it, set
 * the closed-state image and refocus the remembered entry; list and mCategory stay null until
 * onLoad runs.
 */
package ag.a24h.v4.main;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.Filter;
import ag.a24h.common.BaseFragment;
import ag.a24h.v4.holders.MenuHolders;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.ListVertical;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

public class MenuFragment extends BaseFragment implements View.OnFocusChangeListener, Filter.Loader {
    protected ListVertical mCategoryView;
    protected ApiViewAdapter mCategory;
    protected TextView mAccount;
    protected ImageView mAccountImage;
    protected ImageView mPosState;
    /**
     * Entries as shown: the loaded filters framed by the fixed ones; null until onLoad.
     */
    Filter[] list;
    /**
     * Id of the last clicked entry, which showMenu refocuses. 0 means none yet, and -100 makes
     * showMenu do nothing.
     */
    protected long menu_id = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_menu, container, false);
        init();

        mPosState = ((ImageView) mMainView.findViewById(R.id.posState));
        mCategoryView = (ListVertical) mMainView.findViewById(R.id.menuList);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mMainView.getContext());
        mCategoryView.setLayoutManager(mLayoutManager);

        mAccount = (TextView) mMainView.findViewById(R.id.accountName);
        mMainView.findViewById(R.id.accountNameView).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The account row text turns dark grey when focused and light grey at alpha 178
                // otherwise.
                if(hasFocus)
                    mAccount.setTextColor(Color.parseColor("#606060"));
                else
                    mAccount.setTextColor(Color.argb(178, 238, 238, 238));
            }
        });

        mMainView.findViewById(R.id.accountNameView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                action("selectProfile", 0L);
            }
        });
        // Takes the current profile's name and icon; the icon is fetched by UrlImageViewHelper
        // with a 60000 ms cache duration.
        mAccount.setText(Profiles.current.name);
        String imageUrl = Profiles.current.icon;
        mAccountImage = (ImageView) mMainView.findViewById(R.id.accountImg);
        UrlImageViewHelper.setUrlDrawable(mAccountImage, imageUrl, null, 60000L);

        // Results arrive through onLoad, which builds the list and its adapter.
        Filter.all(this);

        mMainView.setOnFocusChangeListener(this);
        // Starts closed: the closed-state strip is shown and the list hidden until focusList opens
        // it.
        mMainView.findViewById(R.id.closeState).setVisibility(View.VISIBLE);
        mMainView.findViewById(R.id.menuListView).setVisibility(View.GONE);
        return mMainView;
    }

    /**
     * Moves the view horizontally from start to stop pixels over 500 ms and keeps it at the end
     * position. slideToLeft is identical, so the direction comes only from the arguments.
     */
    public void slideToRight(View view, int start, int stop) {
        TranslateAnimation animate = new TranslateAnimation(start, stop, 0, 0);
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
     }

    public void slideToLeft(View view, int start, int stop) {
        TranslateAnimation animate = new TranslateAnimation(start, stop, 0, 0);
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        switch (action) {
            case "focusList":
                // Opens the list only when the event carries this list's id, then focuses row 0
                // after 10 ms. If row 0 has no view holder yet, focusList is raised with value 0,
                // which this case does not act on.
                if (value == R.id.menuList) {
                    mMainView.findViewById(R.id.menuListView).setVisibility(View.VISIBLE);
                    mMainView.findViewById(R.id.closeState).setVisibility(View.GONE);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            JViewHolder jv = (JViewHolder) mCategoryView.findViewHolderForAdapterPosition(0);
                            if(jv != null)
                                jv.itemView.requestFocus();
                            else
                                action("focusList", 0L);
                        }
                    }, 10);
                }
                break;
            case "focusMainMenu":
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        action("showMenu", 0L);
                    }
                }, 100);
                break;
            case "listPos":
                // Chooses the closed-state image from the position sent by the top and product
                // lists. Positions 0 and 1 have their own images; any other value, negatives
                // included, uses the third.
                switch ((int)value)
                {
                    case 0:
                        mPosState.setImageResource(R.drawable.menu_closed_1);
                        break;
                    case 1:
                        mPosState.setImageResource(R.drawable.menu_closed_2);
                        break;
                    default:
                        mPosState.setImageResource(R.drawable.menu_closed_3);
                        break;
                }
                break;
            case "menuHide":
                // Shows the closed strip and the shadow again.
                mMainView.findViewById(R.id.closeState).setVisibility(View.VISIBLE);
                mMainView.findViewById(R.id.Shadow).setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                    }
                }, 500);
                break;
            case "mainMenu":
                mMainView.findViewById(R.id.closeState).setVisibility(View.GONE);
                break;
            case "focusMain":
                mCategoryView.requestFocus();
                break;

            case "showMenu":
                // Refocuses the remembered entry, except for -100. With menu_id 0 it falls back to
                // the first entry's id, which is -1 once loaded. The holder is looked up now and
                // focused 100 ms later. If focus is refused, showMenu is retried every 100 ms
                // until it succeeds; a missing holder ends the attempt.
                switch ((int)menu_id)
                {
                case -100:
                    break;
                default:
                    if (this.menu_id == 0 && list != null && list.length > 0)
                        this.menu_id = list[0].getId();
                    // Sets the shared static activeAdapter to the menu's adapter, which is null
                    // before onLoad; TopFragment clears the same field when a channel plays.
                    ApiViewAdapter.activeAdapter = mCategory;
                    final JViewHolder jv = (JViewHolder) mCategoryView.findViewHolderForItemId(this.menu_id);
                    new Handler().postDelayed(new Runnable(){
                        public void run() {
                            if(jv != null) {
                                if(jv.itemView.requestFocus() == false) {
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            action("showMenu", 0L);
                                        }
                                    }, 100);
                                }
                            }
                        }
                    }, 100);
                    break;
                }

                break;
        }
        // A menu event clears the catalog and stores the id. Except for Settings (-6) and Exit
        // (-7), it raises hideFirstView, which FirstFragment answers by hiding
        // MainMenuFavoriteView. The switch then sends -1 to showCatalog 2, -2 and -4 to showGenre
        // -1 and -2, -3 to showCatalog 7 through actionOld, -5 to showCatalog 5, and any loaded
        // filter id to showGenre.
        if(action.equals("menu")){
            actionOld("clearCatalog", 0L);
            if((value != -6) && (value != -7))
                action("hideFirstView", 0L);

            menu_id = value;
            switch ((int) value) {
                case -7:    //Exit
                    action("exit", 0L);
                    break;
                case -6:    //Settings
                    action("showSettings", 0L);
                    break;
                case -5:    //Search
                    action("showCatalog", 5L);
                    break;
                case -4:
                    action("showGenre", -2L);
                    break;
                case -3:
                    actionOld("showCatalog", 7L);
                    break;
                case -2:
                    action("showGenre", -1L);
                    break;
                case -1:    //TV
                    action("showCatalog", 2L);
                    break;
                default:
                    action("showGenre", value);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back closes the menu by raising menuHide and then menuLostFocus, and consumes the key;
        // other keys fall through.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (GlobalVar.isBack(event)) {
                action("menuHide", 0L);
                action("menuLostFocus", 0L);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Focus landing on the root view is passed on to the list.
        if(hasFocus)
            mCategoryView.requestFocus();
    }

    @Override
    public void onError(int code, Message message) {
    }

    @Override
    public void onLoad(Filter[] src) {
        // Leaves room for four fixed entries, each an anonymous Filter overriding getId: -1 before
        // the loaded ones and -5, -6, -7 after. Three loaded filters give seven slots: [-1, f0,
        // f1, f2, -5, -6, -7].
        list = new Filter[src.length + 4];
        list[0] = new Filter() {
            @Override
            public long getId () {
                return -1L;
            }
        };
        list[0].name = "ТВ эфир";
        int j = 1;
        // After the loop, j equals src.length + 1, the first slot after the copied filters.
        for (int i = 0;  i < src.length; i++, j++)
            list[j] = src[i];

        list[j] = new Filter() {
            @Override
            public long getId () {
                return -5L;
            }
        };
        // j++ moves past each fixed entry once its name is set.
        list[j++].name = "Поиск";

        list[j] = new Filter() {
            @Override
            public long getId () {
                return -6L;
            }
        };
        list[j++].name = "Настройки";

        list[j] = new Filter() {
            @Override
            public long getId () {
                return -7L;
            }
        };
        list[j++].name = "Выход";

        // Every selection raises mainMenu, which slides the menu open; only a click raises menu
        // with the entry id.
        mCategory = new ApiViewAdapter<Filter>(list, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View view, JObject jObject, FocusType bClick) {
                action("mainMenu", 0L);
                if(bClick == FocusType.click)
                    action("menu", jObject.getId());

            }
        }, MenuHolders.class, list[0].getId(), true);
        mCategory.bIsButtons = false;
        mCategoryView.setAdapter(mCategory);
    }

}
