/*
 * Shows one genre of the archive catalog as a three-column grid of programs or videos, with a
 * details panel for the focused item. The owner and genre ids from the arguments pick a Filter out
 * of Filter.allFilters in loadData, and that filter's type decides whether pages arrive through
 * the Program or the Video onLoad callback. Each onLoad builds a new ApiViewAdapter whose select
 * listener records the focused item, asks for the next 21-item page once focus comes within nine
 * items of the end, and refreshes the details panel. The isLoading and bStopSearch flags are
 * shared by both paging paths; they keep a second request from starting while one is open and stop
 * requests after a short page.
 */
package ag.a24h.v4.archive;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.Countrie;
import ag.a24h.api.models.system.Genre;
import ag.a24h.common.BaseFragment;
import ag.a24h.v4.holders.ProductHolder;
import ag.a24h.v4.holders.ProductVerticalHolder;
import ag.a24h.v4.holders.VodHolder;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.Grid;

import android.content.Intent;
import android.os.Bundle;
import androidx.recyclerview.widget.GridLayoutManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class GridFragment extends BaseFragment implements Program.Loader, Video.Loader {

    public static final String TAG = GridFragment.class.getSimpleName();
    /**
     * Static cache shared by all instances, looked up by the genre id as a string in newInstance.
     */
    protected static Map<String, GridFragment> AmediaContentAll;
    protected ApiViewAdapter mSerialsAdapter;
    /**
     * Item focused most recently; showInfo prefers currentVideo over currentProduct when both are
     * set.
     */
    protected Program currentProduct;
    protected Video currentVideo;


    /**
     * Set when a page returns fewer than 21 items and reset by loadData; once set, updateProgram
     * returns without requesting more.
     */
    protected boolean bStopSearch = false;
    /**
     * True while a page request is open, so repeated focus changes do not start a second request
     * for the same page.
     */
    protected boolean isLoading = false;
    /**
     * Item last clicked, as opposed to merely focused.
     */
    protected Program currentProductSelect;
    protected Video currentVideoSelect;

    protected Grid Content;
    protected Filter mGenreCategory;
    protected Filter main;


    private static final String GENRE_ID = "GENRE_ID";
    private static final String OWN_ID = "OWN_ID";
    private long genre_id = 0;
    private long own_id = 0;
    private ProgressBar mGridLoading;

    /**
     * Returns the cached fragment for this genre id when the static map has one; otherwise builds
     * a new fragment carrying both ids in its arguments, which onCreate reads back. The map is
     * keyed by genre id alone, so two owners with the same genre id share an entry.
     */
    public static GridFragment newInstance(long own_id, long genre_id) {
        if(AmediaContentAll == null) AmediaContentAll = new HashMap<>();
        GridFragment fragment = AmediaContentAll.get(String.valueOf(genre_id));
        if( fragment == null ) {
            fragment = new GridFragment();
            Bundle args = new Bundle();
            args.putLong(GENRE_ID, genre_id);
            args.putLong(OWN_ID, own_id);
            fragment.setArguments(args);
        }
        return fragment;
    }

    public GridFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both ids stay 0.
        if (getArguments() != null) {
            genre_id = getArguments().getLong(GENRE_ID);
            own_id = getArguments().getLong(OWN_ID);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_grid, container, false);

        init();

        mMainView.findViewById(R.id.emptyText).setVisibility(View.GONE);
        mGridLoading = (ProgressBar)mMainView.findViewById(R.id.pbGridLoading);

        Content = (Grid) mMainView.findViewById(R.id.ContentView);

        // Three columns, which is why the select listeners report the focused position modulo 3.
        Content.setLayoutManager(new GridLayoutManager( getContext(), 3));

        // The grid is attached before loading starts, since either onLoad callback sets its
        // adapter on Content.
        loadData();

        return mMainView;
    }

    /**
     * Finds the Filter whose id equals own_id and, among its sub-filters, the one whose id equals
     * genre_id, then requests page 1 of it.
     */
    protected void loadData() {

        for(Filter itm: Filter.allFilters) {
            if(itm.getId() == own_id) {
                main = itm;
                // Each sub-filter visited up to the match inherits the parent's type, so the
                // chosen genre carries that type for the check below. The break leaves only this
                // inner loop; the outer loop keeps scanning.
                for(Filter sitm: itm.filters) {
                    sitm.type = itm.type;
                    if (sitm.getId() == genre_id) {
                        mGenreCategory = sitm;
                        break;
                    }
                }
            }
        }

        // A fresh load clears the stop flag so paging can resume.
        bStopSearch = false;
        // Programs arrive through onLoad(Program[]), any other type through onLoad(Video[]).
        if(mGenreCategory.type.equals("program")) {
            mGenreCategory.programs(1, this);
        }
        else {
            mGenreCategory.video(1, this);
        }
    }

    /**
     * Кнопка "назад" возвращает фокус в меню жанров
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only a back key press is consumed; every other key returns false so normal handling
        // continues. The press is consumed even when the genre menu view is absent.
        boolean res = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN && GlobalVar.isBack(event)) {
            View objNext = WinTools.getActivity().findViewById(R.id.menuGenreList);
            if (objNext != null) {
                objNext.requestFocus();
                action("showGenreMenu", 0);
            }
            res = true;
        }
        return res;
    }

    /**
     *  Event движок
     * @param value
     * @param intent
     */
    @Override
    protected void onEvent(String action, long value, Intent intent){
        switch (action) {
            case "productHideDetail_arh":
                // Id of the item whose detail view was closed; 0 means nothing to refocus.
                final long id = value;
                if(id != 0) {
                    JViewHolder jv = (JViewHolder)Content.findViewHolderForItemId(id);
                    // If the holder is not bound yet or refuses focus, the grid scrolls to it when
                    // the holder exists and the same action is dispatched again after 100 ms,
                    // repeating until the item takes focus.
                    if ( jv == null || !jv.itemView.requestFocus() ) {
                        if (jv != null) Content.scrollToPosition(jv.getAdapterPosition());
                        new android.os.Handler().postDelayed(
                                new Runnable() {
                                    public void run() {
                                        action("productHideDetail_arh", value);
                                    }
                                },100);
                    }
                }
                break;

            case "hideGenreMenuClick":
                hideGenreMenuClick();
                break;
        }
    }

    protected void hideGenreMenuClick() {
        // Moves focus to the first cell; does nothing when that cell is not laid out.
        JViewHolder jv = (JViewHolder)Content.findViewHolderForAdapterPosition(0);    //Возвращаемся
        if( jv != null ) jv.itemView.requestFocus();
    }



    /**
     * Очистить информацию о программе
     */
    public void clearInfo() {
        ((TextView)mMainView.findViewById(R.id.prodName)).setText("");
        ((TextView)mMainView.findViewById(R.id.prodDescription)).setText("");
        ((TextView)mMainView.findViewById(R.id.prodInfo)).setText("");
    }

    /**
     * Вывод информации по текущему фильму
     */
    public void showInfoVideo() {
        // Builds the info line: genre names joined by ", ", then each country and the year, each
        // prefixed with ", ".
        String prop = "";
        if (currentVideo.genres != null) {
            for (Genre itm : currentVideo.genres) {
                if (prop.length() > 0) prop += ", ";
                prop += itm.name;
            }
        }

        if (currentVideo.countries != null) {
            for (Countrie countrie : currentVideo.countries) {
                prop += ", " + countrie.name;
            }
        }

        // The year is followed by "г", e.g. year 2015 adds ", 2015 г".
        if (currentVideo.year != null) prop += ", " + currentVideo.year + " г";

        ((TextView) mMainView.findViewById(R.id.prodName)).setText(currentVideo.name);

        // The age badge, IMDb block and Kinopoisk block are shown only for values above zero and
        // hidden otherwise, so a previous item's values do not stay visible.
        if (currentVideo.age > 0) {
            ((TextView) mMainView.findViewById(R.id.prodAge)).setText(String.valueOf(currentVideo.age) + "+");
            ((TextView) mMainView.findViewById(R.id.prodAge)).setVisibility(View.VISIBLE);
        } else
            ((TextView) mMainView.findViewById(R.id.prodAge)).setVisibility(View.GONE);

        if (currentVideo.ratingIMDB > 0) {
            ((TextView) mMainView.findViewById(R.id.imdbVal)).setText(String.valueOf(currentVideo.ratingIMDB));
            mMainView.findViewById(R.id.imdbView).setVisibility(View.VISIBLE);
        } else {
            mMainView.findViewById(R.id.imdbView).setVisibility(View.GONE);
        }

        if (currentVideo.ratingKinopoisk > 0) {
            ((TextView) mMainView.findViewById(R.id.kpVal)).setText(String.valueOf(currentVideo.ratingKinopoisk));
            mMainView.findViewById(R.id.kpView).setVisibility(View.VISIBLE);
        } else {
            mMainView.findViewById(R.id.kpView).setVisibility(View.GONE);
        }

        String description = currentVideo.shortDescription;
        // Falls back to the full description when the short one is null or empty.
        if (description == null || description.length() == 0) description = currentVideo.description;
        ((TextView) mMainView.findViewById(R.id.prodDescription)).setText(description);
        ((TextView) mMainView.findViewById(R.id.prodInfo)).setText(prop);
    }

    /**
     * Вывод информации по текущему событию
     */
    public void showInfo() {

        // Clearing first keeps the previous item's text from showing when neither current item is
        // set.
        clearInfo();
        if(currentVideo != null) {
            showInfoVideo();
        }
        else
        if(currentProduct != null) {
            // Every piece is prefixed with ", " and the first two characters are cut below, e.g.
            // year 2010 and one country X give ", 2010 г, X" and then "2010 г, X".
            String prop = "";
            if (currentProduct.year != null) prop += ", " + currentProduct.year + " г";

            if (currentProduct.countries != null) {
                for (Countrie countrie : currentProduct.countries) {
                    prop += ", " + countrie.name;
                }
            }

            // Fewer than two characters means nothing was added, so the line is left empty.
            if (prop.length() < 2) prop = "";
            else prop = prop.substring(2);

            ((TextView) mMainView.findViewById(R.id.prodName)).setText(currentProduct.name);

            if(currentProduct.age > 0) {
                ((TextView) mMainView.findViewById(R.id.prodAge)).setText(String.valueOf(currentProduct.age) + "+");
                ((TextView) mMainView.findViewById(R.id.prodAge)).setVisibility(View.VISIBLE);
            }
            else
                ((TextView) mMainView.findViewById(R.id.prodAge)).setVisibility(View.GONE);

            if(currentProduct.ratingIMDB> 0) {
                ((TextView) mMainView.findViewById(R.id.imdbVal)).setText(String.valueOf(currentProduct.ratingIMDB));
                mMainView.findViewById(R.id.imdbView).setVisibility(View.VISIBLE);
            }
            else {
                mMainView.findViewById(R.id.imdbView).setVisibility(View.GONE);
            }

            if(currentProduct.ratingKinopoisk > 0) {
                ((TextView) mMainView.findViewById(R.id.kpVal)).setText(String.valueOf(currentProduct.ratingKinopoisk));
                mMainView.findViewById(R.id.kpView).setVisibility(View.VISIBLE);
            }
            else {
                mMainView.findViewById(R.id.kpView).setVisibility(View.GONE);
            }
            ((TextView) mMainView.findViewById(R.id.prodDescription)).setText(currentProduct.shortDescription);
            ((TextView) mMainView.findViewById(R.id.prodInfo)).setText(prop);
        }
    }

    /**
     * callback ошибка чтения команды
     * @param code
     * @param message
     */
    @Override
    public void onError(int code, Message message) {

    }

    /**
     * callback команда прочитана список программ
     * @param list список программ
     */
    @Override
    public void onLoad(Program[] list) {
        // Reached with page 1 from loadData; later pages go through updateProgram and only replace
        // the adapter's data set.
        mGridLoading.setVisibility(View.GONE);

        if (list.length == 0) mMainView.findViewById(R.id.emptyText).setVisibility(View.VISIBLE);

        Class holder = ProductHolder.class;             //фильм событие
        mSerialsAdapter = new ApiViewAdapter(list, new ApiViewAdapter.onSelectItem(){
            @Override
            public void select(View view, JObject item, FocusType bClick) {


                // Спрятать меню
                action("hideGenreMenu", own_id);

                // When the view reports not selected, only the adapter's focus is refreshed; the
                // bookkeeping below runs only for a selected view.
                if (!view.isSelected()) {
                    mSerialsAdapter.updateFocus();
                } else {
                    //запоминаем текущую позицию в списке
                    action("listPos", mSerialsAdapter.getPositionId(item.getId()) % 3);

                    // Called before currentProduct is updated; its delayed retry reads
                    // currentProduct when it fires.
                    updateProgram(item.getId());

                    currentProduct = (Program) item;
                    if (bClick == FocusType.click) {
                        currentProductSelect = (Program) item;
                        // Only a click opens the product; plain focus only updates the info panel.
                        action("showProduct", item.getId());
                    }

                    showInfo();
                }
            }
        }, holder, 0, false);
        Content.setAdapter(mSerialsAdapter);

        // Shows the panel for whatever item was current before this load, or leaves it empty.
        showInfo();
    }

    /**
     * Загрузка дополнительных данных
     */
    protected void updateProgram(final long current_id) {

        // Requests the next page when the item at current_id sits within nine items of the end,
        // e.g. with 21 items loaded, position 13 gives 22 > 21 and triggers a load.
        if (isLoading || bStopSearch) return;

        if (mSerialsAdapter.getPositionId(current_id) + 9 > mSerialsAdapter.getItemCount()) {
            isLoading = true;

            // Derives the page number from the loaded count at 21 items per page: 21 items give
            // cnt 1 and page 2; 30 items give 39/21 = 1, raised to 2 because 21 < 30, and page 3.
            int cnt = Math.round(mSerialsAdapter.getItemCount()+9)/21;
            if(cnt*21 < mSerialsAdapter.getItemCount() ) cnt++;
            mGenreCategory.programs(cnt+1, new Program.Loader() {
                @Override
                public void onLoad(Program[] lst) {
                    // The new array holds the old items followed by the new page and replaces the
                    // adapter's data set in one call.
                    JObject[] program = new JObject[mSerialsAdapter.getItemCount() + lst.length];

                    int index = 0;

                    for(JObject  itm: mSerialsAdapter.getDataSet()) {
                        program[index++] = itm;
                    }

                    for(JObject itm: lst) {
                        program[index++] = itm;
                    }

                    bStopSearch = lst.length < 21; //если вернулось меньше запрошенного значит данных нет
                    mSerialsAdapter.setDataSet(program);
                    isLoading = false;


                    // After 100 ms the check runs again for the current product, so another page
                    // follows while focus is still near the end.
                    new android.os.Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    updateProgram(currentProduct.getId());
                                }
                            }
                    ,100);


                }

                @Override
                public void onError(int code, Message message) {
                    // Clears the flag and retries at once with the current product.
                    isLoading = false;
                    updateProgram(currentProduct.getId());
                }
            });
        }
    }

    @Override
    public void onLoad(Video[] list) {
        mGridLoading.setVisibility(View.GONE);
        if (list.length == 0) mMainView.findViewById(R.id.emptyText).setVisibility(View.VISIBLE);

        Class holder = VodHolder.class;             // Изображение и описание будет висеть над изображением
        // Two owner ids switch to the vertical holder; every other owner uses VodHolder.
        if(own_id == 78) holder = ProductVerticalHolder.class; // Вертикальное изображение
        if(own_id == 99) holder = ProductVerticalHolder.class;

        mSerialsAdapter = new ApiViewAdapter(list, new ApiViewAdapter.onSelectItem(){
            @Override
            public void select(View view, JObject item, FocusType bClick) {
                action("hideGenreMenu", own_id);

                if (!view.isSelected()) {
                    mSerialsAdapter.updateFocus();
                } else {
                    //запоминаем текущую позицию в списке
                    action("listPos", mSerialsAdapter.getPositionId(item.getId()) % 3);

                    // Unlike the program path, the current item is set before paging runs.
                    currentVideo = (Video)item;
                    update(item.getId());

                    if (bClick == FocusType.click) {
                        currentVideoSelect = (Video)item;
                        action("showSerials", item.getId());
                    }
                    showInfo();
                }

            }
        }, holder, 0, false);

        Content.setAdapter(mSerialsAdapter);

        showInfo();

    }


    /**
     * Unlike updateProgram, this path does not consult bStopSearch and relies on the page-count
     * check below; requests start within nine items of the end.
     */
    protected void update(final long current_id) {
        if (isLoading) return;

        Log.i(TAG, "FINISH?" + mSerialsAdapter.getItemCount());
        if (mSerialsAdapter.getPositionId(current_id) + 9 > mSerialsAdapter.getItemCount()) { //если до конца менее 9 позиций
            isLoading = true;

            //если будет еще один загрузить
            int cnt = Math.round(mSerialsAdapter.getItemCount()/21);
            // Continues only when the loaded count is a whole number of 21-item pages, e.g. 42
            // items give cnt 2 and page 3, while 40 items compare 1 with about 1.9 and return,
            // since a short page has already arrived.
            if(cnt != mSerialsAdapter.getItemCount()/21f) return;

            mGenreCategory.video(cnt+1, new Video.Loader() {
                @Override
                public void onLoad(Video[] lst) {
                    // Same merge as in updateProgram: old items, then the new page.
                    JObject[] program = new JObject[mSerialsAdapter.getItemCount() + lst.length];

                    int index = 0;

                    for(JObject  itm: mSerialsAdapter.getDataSet()) {
                        program[index++] = itm;
                    }

                    for(JObject itm: lst) {
                        program[index++] = itm;
                    }

                    Log.i(TAG, "Load count:"+lst.length);
                    bStopSearch = lst.length < 21; //если вернулось меньше запрошенного значит данных нет
                    mSerialsAdapter.setDataSet(program);

                    // isLoading is cleared only when this runnable fires, 300 ms after the merge,
                    // so focus moves in that window start no new request.
                    new android.os.Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    isLoading = false;
                                    update(currentVideo.getId());
                                }
                            },300);

                }

                @Override
                public void onError(int code, Message message) {
                    // A failed page is asked for again when the focus next moves in the grid.
                    isLoading = false;
                }
            });
        }


    }
}
