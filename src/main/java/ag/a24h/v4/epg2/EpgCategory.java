/*
 * Drives a vertical list of channel catalogs for the program guide and keeps the last chosen
 * catalog id in the "selectCatalog" preference. Focus and clicks on catalog items open the panel,
 * draw the selected name in the header text and, after a 100 ms debounce, broadcast "showCategory"
 * with the catalog id. Other screens steer it through onEvent: closing the panel, changing the
 * catalog, restoring focus to a catalog, and opening the guide. Opening the guide either focuses
 * the stored catalog or jumps to the catalog holding the current channel. List holders exist only
 * after layout, so positioning uses posted retries.
 */
package ag.a24h.v4.epg2;

import ag.a24h.R;
import ag.a24h.api.models.Categorie;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.BaseFragment;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.holders.EpgCatalogHolder;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.ListVertical;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class EpgCategory extends BaseFragment {
    public static final String TAG = EpgCategory.class.getSimpleName();

    protected ListVertical mCatalogView;
    protected ApiViewAdapter mCatalogAdapter;
    protected TextView mSelectCategory;
    /**
     * True while the panel is open; cleared by hideCategory and set again by showCategory().
     */
    protected boolean bVisible = true;

    protected Categorie mCatalogSelect = null;
    protected Categorie getCategorie() {
        return mCatalogSelect;
    }

    /**
     * The selection is replaced only when the id differs, so repeated focus on the same catalog
     * keeps the existing object.
     */
    protected void setCategorie( Categorie mCatalog) {
        if(mCatalogSelect == null || mCatalogSelect.getId() != mCatalog.getId() ) {
            mCatalogSelect = mCatalog;
            GlobalVar.GlobalVars().getPrefInt("selectCatalog", (int) mCatalog.getId());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_epg2_category, container, false);
        init();


        mSelectCategory = (TextView) mMainView.findViewById(R.id.selectCategory);

        mCatalogView = (ListVertical) mMainView.findViewById(R.id.epgCategoryMainList);
        mCatalogView.setLayoutManager(new LinearLayoutManager(mMainView.getContext()));

        loadData();
        return mMainView;
    }

    protected void loadData() {
        Log.i(TAG, "loadData");
        Categorie [] list = DataMain.instance().getCatalogs();
        int lastCatalog = GlobalVar.GlobalVars().getPrefInt("selectCatalog", 8);
        Categorie catalog = DataMain.instance().getCatalog(lastCatalog);
        // An unknown stored id falls back to the first catalog, so the list must have at least one
        // entry.
        if(catalog == null) lastCatalog = (int) list[0].getId();
        // i is incremented before each comparison, so p ends as the match's index plus one (the
        // third catalog gives 3), or 0 when no id matches. p is then the scroll target.
        int i = 0;
        int p = 0;

        for(Categorie itm: list) {
            ++i;
            if(itm.getId() == lastCatalog ) {
                p = i;
                break;
            }
        }


        // Every focus or click first opens the panel. An unselected item only gets its focus
        // refreshed and its catalog announced. A selected item also becomes the current catalog; a
        // click always announces it, while plain focus announces it only when the panel is
        // visible.
        mCatalogAdapter = new ApiViewAdapter(list, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View view, JObject item, FocusType bClick) {
                showCategory();

                EpgCatalogHolder jv = (EpgCatalogHolder) mCatalogView.findViewHolderForItemId(item.getId());
                if(jv != null)
                    jv.updateState();
                if (!view.isSelected()) {
                    mCatalogAdapter.updateFocus();
                    if(bVisible)
                        showCategory(item.getId());
                } else {
                    setCategorie((Categorie)item);
                    if(bClick == FocusType.click) {
                        showCategory(item.getId());
                    } else {
                        if(bVisible) showCategory(item.getId());
                    }
                }
            }
        }, EpgCatalogHolder.class, lastCatalog, false);

        if(list != null) {
            for(Categorie itm : list) {
                if (itm.getId() == lastCatalog)
                    setCategorie(itm);
            }
        }

        // Runs before setAdapter, so on the first load drawCategory is skipped and only the
        // delayed "showCategory" broadcast is queued.
        showCategory(lastCatalog);
        mCatalogView.setAdapter(mCatalogAdapter);

        mCatalogView.scrollToPosition(p);
    }

    /**
     * Closed state: panel width is set to a scaled 520, closeState is shown and bVisible is
     * cleared.
     */
    protected void hideCategory() {
        bVisible = false;
        Log.i(TAG, "hideCategory");
        mMainView.findViewById(R.id.categoryView).getLayoutParams().width = GlobalVar.scaleVal(520);
        mMainView.findViewById(R.id.closeState).setVisibility(View.VISIBLE);
    }

    /**
     * Open state at a scaled width of 460; listeners are told through "showedCategory".
     */
    protected void showCategory() {
        Log.i(TAG, "showCategory");
        mMainView.findViewById(R.id.categoryView).getLayoutParams().width = GlobalVar.scaleVal(460);
        mCatalogView.setVisibility(View.VISIBLE);
        mMainView.findViewById(R.id.closeState).setVisibility(View.GONE);
        bVisible = true;
        action("showedCategory", 0);

    }

    /**
     * An id that is not in the attached adapter leaves the selection and the header text
     * unchanged.
     */
    protected  void drawCategory(long cat_id) {
        JObject obj = ( (ApiViewAdapter) mCatalogView.getAdapter()).getObject(cat_id);
        if(obj != null) {
            setCategorie( (Categorie)obj);
            mSelectCategory.setText(getCategorie().name);
        }
    }

    /**
     * Handler and pending runnable that debounce the "showCategory" broadcast.
     */
    private Handler showChannels = new Handler();
    private Runnable runShowChannels;

    /**
     * Draws at once but announces later: selecting catalogs 3 and then 5 within 100 ms cancels the
     * first runnable, so only "showCategory" 5 is sent.
     */
    protected void showCategory(final long cat_id) {
        if(mCatalogView != null && mCatalogView.getAdapter() != null) {
            drawCategory(cat_id);
        }
        // Debounce: only the last selection within 100 ms is announced
        if(runShowChannels != null) showChannels.removeCallbacks(runShowChannels);
        showChannels.postDelayed(runShowChannels = new Runnable() {
            @Override
            public void run() {
                runShowChannels = null;
                action("showCategory", cat_id);
            }
        }, 100);
    }

    @Override
    protected void onEvent(String action, final long value, Intent intent) {
        switch (action) {
            case "hideCategory"     :
                hideCategory();
                break;

            // Stores and draws the new catalog, then closes the panel through the hideCategory
            // event.
            case "updateCatalog":
                Log.i(TAG, "updateCatalog:" + value);
                GlobalVar.GlobalVars().setPrefInt("selectCatalog", (int) value);
                drawCategory (value);
                action("hideCategory", 0);
                break;

            // Stores the id, opens the panel, and restores focus to that catalog after 100 ms.
            case "selectCategory" :
                Log.i(TAG, "selectCategory" + value);
                mMainView.findViewById(R.id.epgCategoryMainList).setVisibility(View.VISIBLE);
                GlobalVar.GlobalVars().setPrefInt("selectCatalog", (int) value);
                showCategory();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        restore(value, true);
                    }
                }, 100);
                break;

            // value is used as a retry counter: each retry resends "showEpg" with value + 1, and
            // retries stop once value reaches 100.
            case "showEpg"    :
                Schedule gdn = DataMain.instance().getGuide();
                // With no guide and no playback, focus goes to the stored catalog. Otherwise the
                // catalog that holds the current channel is drawn and "showEpgChannel" is sent.
                if(gdn == null && !Channel.bPlayback) {
                    int lastCatalog = GlobalVar.GlobalVars().getPrefInt("selectCatalog", (int) DataMain.instance().getCatalogs()[0].getId());
                    Categorie catalog = DataMain.instance().getCatalog(lastCatalog);
                    if (catalog == null)
                        lastCatalog = (int) DataMain.instance().getCatalogs()[0].getId();

                    showCategory();
                    JViewHolder jv = (JViewHolder) mCatalogView.findViewHolderForItemId(lastCatalog);
                    if (jv != null) {
                        jv.itemView.requestFocus();

                    } else {
                        // Holder not laid out yet: scroll near it and retry, up to 100 attempts
                        int ps = (int) mCatalogAdapter.getPositionId(lastCatalog);
                        // Scrolls to one position before the target, or to 0 when the target is
                        // first.
                        mCatalogView.scrollToPosition(ps > 0 ? ps - 1 : ps);
                        if(value < 100) {
                            mCatalogView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    action("showEpg", value + 1);
                                }
                            }, 100);
                        }
                    }
                } else {
                    Channel cnl = DataMain.instance().getChannel();
                    if (cnl != null) {
                        // The catalog is switched only when none is selected or the current one
                        // lacks the channel.
                        if( getCategorie() == null || !getCategorie().existChannel(cnl.getId()))
                            setCategorie(Categorie.search((int) cnl.getId()));
                        drawCategory( getCategorie().getId()) ;
                        action("showEpgChannel", 0);
                    }
                }
                break;
        }
    }

    /**
     * Makes at most two attempts: bFirst allows one retry. The retry runs 100 ms after opening the
     * panel when focus is refused, or 10 ms after scrolling to the position when the holder is not
     * laid out yet.
     */
    protected void restore (long cat_id, boolean bFirst) {
        JViewHolder jv = (JViewHolder) mCatalogView.findViewHolderForItemId(cat_id);
        if(jv != null) {
            ApiViewAdapter.activeAdapter = mCatalogAdapter;
            mCatalogAdapter.selectData(jv.itemView, jv.getAdapterPosition(), jv.data(), FocusType.focus, jv);
            if(! jv.itemView.requestFocus() && bFirst) {
                showCategory();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        restore(cat_id, false);
                    }
                }, 100);
            }
        } else if(bFirst){
            long ps =mCatalogAdapter.getPositionId(cat_id);
            mCatalogView.scrollToPosition((int)ps);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    restore(cat_id, false);
                }
            }, 10);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only a right press on key down is consumed; it sends "selectChannelList". Every other
        // key returns false.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    action("selectChannelList", 0);
                    return true;
                default:
                    break;
            }
        }
        return false;
    }
}
