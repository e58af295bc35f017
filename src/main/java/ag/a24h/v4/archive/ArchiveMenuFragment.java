/*
 * Drives the archive genre side menu and the grid beside it. A SelectGenre event records the
 * category in mCategory_id, sets the heading, finds the matching Filter in Filter.allFilters and
 * lists its sub-filters through an ApiViewAdapter. Moving over a sub-filter goes through
 * selectGenre, which posts a delayed runnable that replaces the GridFragment in ContentGenre with
 * one for the category and sub-genre pair. The panel collapses and expands through hideGenreMenu
 * and showGenreMenu, and the key handler switches between these or tears the menu down with
 * hideGenre.
 */
package ag.a24h.v4.archive;

import ag.a24h.R;
import ag.a24h.api.models.Filter;
import ag.a24h.common.BaseFragment;
import ag.a24h.v4.holders.GenreHolder;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.ListVertical;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class ArchiveMenuFragment extends BaseFragment{

    protected Runnable mContentRenderRunnable;
    protected ListVertical mCategoryView;
    protected ApiViewAdapter mCategoryAdapter;
    private final Handler mRenderHandler = new Handler();
    /**
     * Current top-level category. Positive values list sub-genres, while -1 and -2 get fixed
     * headings in SelectGenre.
     */
    protected long mCategory_id = 0;

    protected Filter[] genreCategory;
    protected ImageView mPosState;


    public ArchiveMenuFragment(){
        // Created once so that removeCallbacks in selectGenre matches the exact instance that was
        // posted; a new Runnable for each call could never be cancelled.
        mContentRenderRunnable = new Runnable() {
            @Override
            public void run() {
                showContentReal();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_v4_arhive_menu, container, false);

        init(); //инициируем биндинг

        mPosState = (ImageView) mMainView.findViewById(R.id.posState);
        mTitle = (TextView)mMainView.findViewById(R.id.select_genre);

        mCategoryView = (ListVertical) mMainView.findViewById(R.id.menuGenreList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mMainView.getContext());
        mCategoryView.setLayoutManager(mLayoutManager);

        // Fixes the panel at the scaled 490 width. showGenreMenu resets it to the same value, and
        // hideGenreMenu slides it left by the scaled 430.
        mMainView.findViewById(R.id.menuContainer).getLayoutParams().width = GlobalVar.scaleVal(490);
        return mMainView;
    }



    /*
     Обрабатываем кнопки
    */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;

        // Проверяем, что бы в случае возврата не вызвалось сразу два обработчика
        // например возврат во весь рабочий экран и здесь
        if ( event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // это кнопка назад на пульте или с кастомной клавиатуре
                    if ( mMainView.findViewById(R.id.menuGenreList).getVisibility() == View.VISIBLE) {

                        if (gridFragment != null){
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.remove(gridFragment);
                            fragmentTransaction.commit();
                        }
                        hideGenre();
                        res = true;
                        action("clearCatalog",0  );
                    }else {
                        action("showGenreMenu", 0);
                        res = true;
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // res stays false here, so the right key still passes on after raising
                    // hideGenreMenu.
                    action("hideGenreMenu", 0);
                    break;

            }
        }

        return res;
    }

    protected void hideGenre(){
        action("hideGenre",0  );
    }

    protected TextView mTitle;

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        switch (action) {

            case "listPos":
                // The long is cast to int: 0 and 1 pick the first two closed-menu images, and any
                // other value picks the third.
                switch ( (int)value) {
                    case 0:
                        mPosState.setImageResource(R.drawable.menu_closed_1);
                        break;
                    case 1:
                        mPosState.setImageResource(R.drawable.menu_closed_2);
                        break;
                    default:
                        mPosState.setImageResource(R.drawable.menu_closed_3);
                }
                break;

            case "hideGenreMenu":
                // Collapses only when the value equals mCategory_id. For example, the 0 sent on
                // the right key acts only while mCategory_id is still 0.
                if (value == mCategory_id) {
                    mMainView.findViewById(R.id.closeState).setVisibility(View.VISIBLE);
                    mMainView.findViewById(R.id.menuGenreList).setVisibility(View.GONE);
                    mMainView.findViewById(R.id.menuTitle).setVisibility(View.GONE);
                    mMainView.findViewById(R.id.menuLine).setVisibility(View.GONE);
                    mMainView.findViewById(R.id.menuContainer).animate().translationX(-GlobalVar.scaleVal(430));
                }
                break;

            case "showGenreMenu":
                // Runs only when the list is hidden, so a repeated show neither animates again nor
                // moves focus.
                if ( mMainView.findViewById(R.id.menuGenreList).getVisibility() == View.GONE) {
                    mMainView.findViewById(R.id.menuGenreList).setVisibility(View.VISIBLE);
                    mMainView.findViewById(R.id.menuTitle).setVisibility(View.VISIBLE);
                    mMainView.findViewById(R.id.menuLine).setVisibility(View.VISIBLE);
                    mMainView.findViewById(R.id.menuContent).setVisibility(View.VISIBLE);
                    mMainView.findViewById(R.id.menuContainer).getLayoutParams().width = GlobalVar.scaleVal( 490 );
                    mMainView.findViewById(R.id.menuContainer).animate().translationX(0);
                    mCategoryView.requestFocus();
                    mMainView.findViewById(R.id.closeState).setVisibility(View.GONE);
                }
                break;

            case "SelectGenre":
                mCategory_id = value;

                String sTitle = "";
                // The heading stays empty when no Filter in Filter.allFilters has the id.
                switch ((int)value){
                    case -1:
                        sTitle = "Амедиатека";
                        break;

                    case -2:
                        sTitle = "ЦТ Премьера";
                        break;

                    default:
                        for ( Filter itm : Filter.allFilters){
                            if (itm.getId() == value) {
                                sTitle = itm.name;
                                break;
                            }
                        }
                        break;
                }
                ((TextView)mMainView.findViewById(R.id.menuTitle)).setText(sTitle);
                // showGenres fills the list before showGenreMenu expands the panel, so the
                // expanded list already holds the new sub-genres.
                showGenres(value);
                action("showGenreMenu", mCategory_id);
                break;
            case "hideGenre":
                actionOld("hideCatalog", 0);
                actionOld("showCatalog", 4);
                // Detaching the adapter empties the list until a later SelectGenre builds a new
                // one in onLoad.
                mCategoryView.setAdapter(null);
                break;
            default:
                break;
        }
    }

    /**
     * Sub-filter last chosen in the list, first set to list[0] in onLoad. main is the category
     * Filter whose sub-filters are listed, and selectGenre reads both for the heading.
     */
    protected Filter current;
    Filter main;

    protected void showGenres(long genre_id){

        // Stops at the first Filter with the id. If none matches, onLoad is not called and the
        // list keeps its previous adapter.
        for ( Filter itm : Filter.allFilters){
            if (itm.getId() == genre_id) {
                main = itm;
                onLoad(main.filters);
                break;
            }
        }
    }


    JObject list[];

    public void onLoad( Filter list[] ) {
        // Resetting sub_genre_id to 0 lets the selectGenre call below go through for the first
        // item. For example, a list[0] with id 12 differs from 0 and schedules its grid, but an
        // item with id 0 would not.
        ApiViewAdapter.activeAdapter = null;
        sub_genre_id = 0;

        // Sub-genres are built only for positive categories; otherwise the last adapter built, or
        // null, is set on the list. list must be non-empty here because list[0] is read.
        if (mCategory_id > 0) {
            //TODO здесь можно сделать защиту от данных если нуль то значит ничего ненадо
            genreCategory = list;

            mCategoryAdapter = new ApiViewAdapter<>(list, new ApiViewAdapter.onSelectItem() {
                @Override
                public void select(View view, JObject event, FocusType bClick) {
                    // An unselected view only refreshes focus. A selected one becomes current: a
                    // click collapses the menu through hideGenreMenuClick, while plain focus
                    // previews that sub-genre's grid.
                    if (view.isSelected() == false) {
                        mCategoryAdapter.updateFocus();
                    } else {
                        current = (Filter) event;

                        if (bClick == FocusType.click) {
                            // показываем контент
                            action("hideGenreMenuClick", 0);
                        } else {
                            selectGenre(event.getId());
                        }
                    }
                }
            }, GenreHolder.class, (int) list[0].getId(), true);


            current = list[0];
            selectGenre( list[0].getId() );

        }

        mCategoryView.setAdapter(mCategoryAdapter);
    }


    protected GridFragment gridFragment;

    protected long sub_genre_id;

    protected void selectGenre( long id ){

        // Repeating the same id is ignored, so focusing an item again does not rebuild the grid.
        if ( sub_genre_id != id ) {

            sub_genre_id = id;

            // The heading joins the category and sub-filter names, relying on main and current set
            // earlier by showGenres and onLoad.
            if (mCategory_id > 0) {
                mTitle.setText(main.name + " — " + current.name);
            }
            // откладываем показ контента, чтобы не перерисовывать при быстрой смене жанра
            mRenderHandler.removeCallbacks(mContentRenderRunnable);
            // For example, passing over three sub-genres with less than 100 ms between them leaves
            // only the last runnable queued, so one grid is created, for the final id.
            mRenderHandler.postDelayed(mContentRenderRunnable, 100);
        }
    }

    protected void showContentReal(){

        // The back key removes whichever instance this field last holds.
        gridFragment = GridFragment.newInstance( mCategory_id, sub_genre_id );

        // Once the fragment is detached, getActivity returns null, so the transaction is skipped
        // if the delayed runnable fires late.
        if ( getActivity() != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.ContentGenre, gridFragment);
            fragmentTransaction.commit();
        }
    }


}
