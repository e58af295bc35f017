/*
 * Drives an on-screen search keyboard: three tabs switch the key grid between Cyrillic, digits and
 * Latin, and each key click edits mValue, shows it and starts a new search. Results from
 * Api.search arrive through onLoad, which builds a fresh results adapter; clicking a result sends
 * selectSearchItem and then showSearchSerials or showSearchProduct. dispatchKeyEvent and lastView
 * keep D-pad focus moving between the keyboard and the results. When a product detail closes,
 * onEvent puts focus back on the result whose id selectSearchItem holds, retrying every 100 ms
 * until that works.
 */
package ag.a24h.v4.search;

import ag.a24h.R;
import ag.a24h.api.Api;
import ag.a24h.api.Message;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.SearchResult;
import ag.a24h.common.BaseFragment;
import ag.a24h.v4.holders.ButtonHolders;
import ag.a24h.v4.holders.NumberHolders;
import ag.a24h.v4.holders.SearchResultHolder;
import ag.common.models.JObject;
import ag.common.models.Simple;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.Grid;
import ag.common.widget.ListHorizontal;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ControlsFragment extends BaseFragment implements SearchResult.Loader {

    protected TextView mSearchText;
    protected Grid mCharGrid;

    protected Grid mProductView;
    protected ListHorizontal mCharTypesView;

    protected Program mProduct;
    protected Program mProductShow;

    protected ApiViewAdapter mCategory;
    protected ApiViewAdapter mCharTypes;
    protected ApiViewAdapter mResult;
    protected ApiViewAdapter mChars;

    String []   currentChars;
    protected View  lastView ;

    /**
     * The last two entries of each alphabet are control keys that addChar treats specially: "_"
     * types a space and "<" deletes. In the 6-column grid, the 35 Cyrillic keys fill 6 rows, the
     * 28 Latin keys fill 5 rows and the 12 digit keys fill 2 rows.
     */
    String []   aRus = new String[]{"а","б","в","г","д","е","ё","ж","з","и","й","к","л","м","н","о","п","р","с","т","у","ф","х","ц","ч","ш","щ","ъ","ы","ь","э","ю","я","_","<"};
    String []   aEng = new String []{"a","b","c","d","e","f","g","h","i","j","k","l","m","n","o","p","q","r","s","t","u","v","w","x","y","z","_","<"};
    String []   aNum = new String []{"1","2","3","4","5","6","7","8","9","0","_","<"};
    /**
     * These are the tab item ids. 1 opens aRus, 2 opens aNum and 3 opens aLatin; the labels set
     * below are "АБВ", "123" and "ABC".
     */
    int [] aCharType = new int []{ 1,2,3 };

    protected String mValue = "";
    String mSearchTextValue ="";
    protected long selectSearchItem = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_search_controls, container, false);
        init();

        mSearchText = (TextView) mMainView.findViewById(R.id.textSearch);

        mCharGrid = (Grid) mMainView.findViewById(R.id.charsList);
        mCharGrid.setLayoutManager(new GridLayoutManager(getContext(), 6));

        mCharTypesView = (ListHorizontal) mMainView.findViewById(R.id.charTypes);
        RecyclerView.LayoutManager horizontalLayoutManager = new LinearLayoutManager(mMainView.getContext(),LinearLayoutManager.HORIZONTAL,false);
        mCharTypesView.setLayoutManager(horizontalLayoutManager);

        // Each anonymous subclass fixes getId to 1, 2 or 3, matching aCharType, so the select
        // handler can map the tab to its alphabet.
        Simple list[] = new Simple []{
                new Simple() {public long getId(){return 1;}},
                new Simple() {public long getId(){return 2;}},
                new Simple() {public long getId(){return 3;}},
        };
        list[0].name = "АБВ";
        list[1].name = "123";
        list[2].name = "ABC";
        mCharTypes = new ApiViewAdapter(list, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View view, JObject item, FocusType bClick) {
                // The grid is rebuilt only when this tab is already selected or updateFocus()
                // returns false. Each rebuild replaces the key adapter but keeps mValue, so
                // switching alphabets does not lose typed text.
                if (view.isSelected() || ! mCharTypes.updateFocus() ) {
                    if (item.getId() == aCharType[0]) {
                        showChars(aRus);
                    }
                    if (item.getId() == aCharType[1]) {
                        showChars(aNum);
                    }
                    if (item.getId() == aCharType[2]) {
                        showChars(aEng);
                    }
                }
            }
        }, ButtonHolders.class, (int)list[0].getId(), false);
        mCharTypesView.setAdapter(mCharTypes);

        mProductView = (Grid) mMainView.findViewById(R.id.searchView);
        mProductView.setLayoutManager(new GridLayoutManager(getContext(), 2));

        showChars(aRus);

        // When focus enters the fragment root, it is passed to lastView, the keyboard key that
        // DPAD_RIGHT remembered.
        mMainView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if( hasFocus && lastView != null ) {
                    lastView.requestFocus();
                }
            }
        });
        return mMainView;
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events can be consumed, and only in the two cases below; any other
        // key-down returns false.
        boolean res = false;
        if ( event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }
        switch (event.getKeyCode()){
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Right moves between the keyboard's keys. Where it would leave the keyboard it
                // is swallowed when there are no results, so focus cannot leave into an empty
                // grid; otherwise the key it leaves is remembered for the return trip.
                ViewGroup keyboard = (ViewGroup) mCharGrid.getParent();
                if( keyboard.hasFocus() && FocusFinder.getInstance().findNextFocus(keyboard, keyboard.findFocus(), View.FOCUS_RIGHT) == null ) {
                    if( mProductView.getAdapter() == null || mProductView.getAdapter().getItemCount() == 0 ) {
                        res = true;
                    } else {
                        lastView = getActivity().getCurrentFocus();
                    }
                }
            break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Left jumps back to the remembered key once and clears it. A later Left with
                // nothing stored is not consumed, so normal focus search handles it.
                if( lastView != null ){
                    lastView.requestFocus();
                    lastView = null;
                    res= true;
                }
                break;
        }
        return res;
    }

    /**
     * The views are looked up by the literal ids 1, 2 and 3. The view whose id equals v's id is
     * marked selected and the others are cleared, and the matching alphabet is loaded.
     */
    protected void focusChars( View v) {
        for( int i=0; i<aCharType.length ; i++) {
            if (v.getId() == aCharType[i]) {
                mMainView.findViewById(aCharType[i]).setSelected(true);
                if (v.getId()== aCharType[0]) {
                    showChars(aRus);
                }
                if (v.getId()== aCharType[1]) {
                    showChars(aNum);
                }
                if (v.getId()== aCharType[2]) {
                    showChars(aEng);
                }
            } else {
                mMainView.findViewById(aCharType[i]).setSelected(false);
            }
        }
    }

    /**
     * Each key's id is its index in aList, so a click gets its character back as list[id]. With
     * aNum, for example, id 9 is "0", id 10 is "_" and id 11 is "<".
     */
    protected void showChars(String [] aList){
        currentChars = aList;
        final Simple list[] = new Simple [aList.length];
        for( int i=0; i<aList.length; i++) {
            final int id = i;
            list[i] = new Simple() {
                    @Override
                    public long getId() {
                        // This returns the Simple id field, which is set to the loop index just
                        // below.
                        return this.id;
                    }
                };
            list[i].name = aList[i];
            list[i].id = id;
        }
        mChars = new ApiViewAdapter(list, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View view, JObject item, FocusType bClick) {
                // A focus event only marks the key selected. Only FocusType.click types its
                // character.
                if (view.isSelected() || !mChars.updateFocus()) {
                    if (!view.isSelected()) {
                        view.setSelected(true);
                    }
                    if (bClick == FocusType.click) {
                        addChar(list[(int) item.getId()].name);
                    }
                }
            }
        }, NumberHolders.class, (int)list[0].getId(), false );
        mCharGrid.setAdapter(mChars);
    }


    /**
     * Example: with "ab", pressing "<" gives "a"; with "", "<" leaves "" unchanged; "_" appends "
     * ". Every key, even a no-op delete, goes through showText and so starts a new search.
     */
    protected void addChar( String name ) {
        switch ( name ){
            case "<":
                if( mValue.length() > 0 ) {
                    mValue = mValue.substring(0,mValue.length()-1);
                }
                break;
            case "_":
                mValue = mValue + " ";
                break;
            default:
                mValue = mValue + name;
        }
        showText(mValue);
    }

    protected void showText(final String name){
        // search() reads this field, and the callback compares it against each response's query.
        mSearchTextValue = name;
        mSearchText.setText( name );
        search();
    }

    protected void search(  ){
        // Old results are removed before each request, so the grid stays empty until a matching
        // response arrives.
        mProductView.setAdapter(null);
        // A blank or whitespace-only query skips the API call and leaves the grid empty. Results
        // are shown only while their query is still the one typed.
        if( mSearchTextValue.trim().equals("")) {
            mProductView.setAdapter(null);
        } else {
            // Example: the user types "m" and then "a". The "m" response arrives after
            // mSearchTextValue has become "ma", so it is dropped.
            final String query = mSearchTextValue;
            Api.search(mSearchTextValue, new SearchResult.Loader() {
                @Override
                public void onLoad(SearchResult[] list) {
                    if( query.equals(mSearchTextValue) ) ControlsFragment.this.onLoad(list);
                }

                @Override
                public void onError(int code, Message message) {
                    // Errors are passed on whatever query they belong to. The handler below
                    // ignores them, so the grid stays empty.
                    ControlsFragment.this.onError(code, message);
                }
            });
        }
    }

    @Override
    protected void onEvent(String action, final long value, Intent intent) {
        super.onEvent(action, value, intent);
        switch (action) {
            case "selectSearchItem":
                selectSearchItem = value;
                break;

            case "productHideDetail_search":
            case "productHideDetail":
                // After 100 ms, the grid is searched for the holder whose item id is the stored
                // selectSearchItem, and it is given focus. If no holder is found or focus is
                // refused, productHideDetail is sent again 100 ms later; if that event comes back
                // here, the attempt repeats.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        JViewHolder jv = (JViewHolder)mProductView.findViewHolderForItemId(selectSearchItem);
                        if( jv == null || ! jv.itemView.requestFocus()) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                        action("productHideDetail", selectSearchItem);
                                    }
                            },100);
                        }
                    }
                }, 100);
                break;
        }

    }

    @Override
    public void onError(int code, Message message) {

    }

    @Override
    public  void onLoad(SearchResult result[]){
        // An empty result leaves the grid without an adapter, since search() already cleared it.
        if( result.length == 0) return;
        long firstId = result[0].getId();
        // The first result's id, cast to int, becomes the initially focused item.
        mResult = new ApiViewAdapter( result, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View view, JObject item, FocusType bClick) {
                // The first select on an unselected item only moves focus. A click on the selected
                // item records its id and opens either the video (serials) or the program, and
                // SearchMainFragment's onEvent handles both events.
                if (!view.isSelected()) {
                    mResult.updateFocus();
                } else if (bClick == FocusType.click) {
                    SearchResult obj = (SearchResult) item;
                    action("selectSearchItem", obj.getId());
                    if( obj.video != null) {
                        action("showSearchSerials", obj.video.getId());
                    } else {
                        action("showSearchProduct", obj.program.getId());
                    }
                }
            }
        }, SearchResultHolder.class, (int)firstId , false );
        mProductView.setAdapter(mResult);
    }

}
