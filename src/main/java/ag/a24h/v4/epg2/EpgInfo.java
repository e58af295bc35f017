/*
 * Shows an information panel for a selected program-guide entry. The "selectGuide" and "infoGuide"
 * events hand a Schedule to selectGuide, which shows the panel and, when the entry id changes,
 * cancels any pending load and posts mGuideRunnable after 200 ms. That runnable requests the full
 * Program and fills the panel from mGuide through showGuide; the loaded program replaces current
 * and redraws the favorite icon. The favorite button calls Users.favoritesDelete or
 * Users.favorites and then sends "updateTop". Pressing left on the more button, or an
 * "epgProductHideInfo" event, sends "return_epg" to give focus back to the guide.
 */
package ag.a24h.v4.epg2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.BaseFragment;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

public class EpgInfo extends BaseFragment {
    /**
     * Set to true by a click on the more button and cleared by "selectGuide"; "epgProductHideInfo"
     * reads it to choose between refocusing the more button and returning to the guide.
     */
    protected boolean showProduct = false;
    protected ImageView mImageView;
    protected TextView mTextDescription;
    protected TextView mTextName;
    protected TextView mTextAge;
    protected TextView mTextGenresYear;
    protected ImageView mImageFavoriteView;

    /**
     * Entry on show; null until the first selectGuide, and compared by reference in the runnable
     * to spot a changed selection.
     */
    protected Schedule mGuide;
    /**
     * Program whose favorite field drives the icon and the toggle; selectGuide sets it to the
     * entry's own program until the full one loads.
     */
    protected Program current;

    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * fragment; it carries only the delayed guide load.
     */
    private final Handler mGuideHandler = new Handler();
    protected final Runnable mGuideRunnable = new Runnable() {
        @Override
        public void run() {
            // Captures the entry at run time, so onLoad can compare it with whatever mGuide is
            // when the answer arrives.
            final Schedule guide = mGuide;
            Program.one(mGuide.program.getId(), new Program.LoaderOne() {
                @Override
                public void onLoad(Program obj) {
                    // An answer that comes after another entry was selected is dropped.
                    if (guide != mGuide) return;
                    current = obj;
                    updateView();
                }

                @Override
                public void onError(int code, Message message) {

                }
            });

            showGuide();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_epg_info, container,false);

        init();

        // Stays hidden until selectGuide makes it visible; "ShowGuideEpg" hides it again.
        mMainView.setVisibility(View.GONE);
        mImageView = (ImageView) mMainView.findViewById(R.id.guidePrevView);

        mTextAge = (TextView) mMainView.findViewById(R.id.prodAge);
        mTextGenresYear = (TextView) mMainView.findViewById(R.id.prodGenresYear);
        mTextDescription = (TextView) mMainView.findViewById(R.id.epgDescription);
        mTextName = (TextView) mMainView.findViewById(R.id.epgName);
        mImageFavoriteView = (ImageView) mMainView.findViewById(R.id.favProduct);
        // Toggles the favorite of the shown program, and does nothing while current is null
        // (before any selection); the chosen call depends on whether current already holds a
        // favorite.
        mImageFavoriteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (current != null) {
                    if (current.favorite != null) {
                        Users.favoritesDelete(
                            current.favorite.id,
                            new Program.LoaderOne() {
                                @Override
                                public void onLoad(Program obj) {
                                    current = obj;
                                    // After the change, "updateTop" is sent and the icon is
                                    // redrawn from the program the call returned.
                                    action("updateTop", 0);
                                    updateView();
                                }

                                @Override
                                public void onError(int code, Message message) {

                                }
                            }
                        );
                    } else {
                        // Adds mGuide.program, not current, so the entry's program is sent even
                        // after the full one has loaded.
                        Users.favorites(mGuide.program, new Program.LoaderOne() {
                            @Override
                            public void onLoad(Program obj) {
                                current = obj;
                                action("updateTop", 0);
                                updateView();
                            }

                            @Override
                            public void onError(int code, Message message) {

                            }
                        });
                    }
                }
            }
        });

        return  mMainView;
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        switch (action) {
            case "ShowGuideEpg":
                mMainView.setVisibility(View.GONE);
                break;

            case "epgProductHideInfo":
                // The id in the event is compared with the program id, not the entry id; focus
                // returns to the more button only if the product was opened from this same
                // program.
                if (mGuide != null && mGuide.program.id == value && showProduct) {
                    mMainView.findViewById(R.id.moreButton).requestFocus();
                } else if (mGuide != null) {
                    // Delayed 50 ms; with no selection yet there is no entry to return to.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            action("return_epg", mGuide.getId());
                        }
                    }, 50);
                }
                break;

            case "selectGuide":
                // A plain selection clears showProduct, but "infoGuide" keeps it and moves focus
                // onto the more button.
                showProduct = false;
                selectGuide((Schedule) intent.getSerializableExtra("obj"));
                break;

            case "infoGuide":
                selectGuide((Schedule) intent.getSerializableExtra("obj"));
                mMainView.findViewById(R.id.moreButton).requestFocus();
                break;
        }
    }

    /**
     * Needs current to be non-null: fav_blur is shown when there is no favorite and fav_del when
     * there is one.
     */
    protected void updateView() {
        if(current.favorite == null)
            mImageFavoriteView.setImageResource(R.drawable.fav_blur);
        else
            mImageFavoriteView.setImageResource(R.drawable.fav_del);
    }

    protected void selectGuide( Schedule guide) {
        // Set at once, before the debounce, so a favorite click during the 200 ms wait acts on the
        // entry's program.
        current = guide.program;

        mMainView.setVisibility(View.VISIBLE);
        // Debounce: load the full program only after the selection has settled
        if (mGuide == null || mGuide.getId() != guide.getId()) {
            // Example: selecting entries A and then B within 200 ms removes A's pending run, so
            // only B loads; selecting an entry with the same id again posts nothing.
            if (mGuide != null)
                mGuideHandler.removeCallbacks(mGuideRunnable);

            mGuide = guide;
            mGuideHandler.postDelayed(mGuideRunnable, 200);
        }
    }

    /**
     * Fills the panel from mGuide, which must be set; a program without an image shows none.
     */
    protected void showGuide() {

        String sImg = mGuide.program.getImage();

        mMainView.findViewById(R.id.moreButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks that the product view was opened from here, for the later
                // "epgProductHideInfo" check.
                showProduct = true;
                action("showGuideProduct", mGuide.program.id);
            }
        });

        // Example: with scale values 400 and 300, ".../res/a.jpg" becomes
        // ".../resize/400x300/res/a.jpg"; URLs without "/res/" stay as they are.
        int x = GlobalVar.scaleVal(400);
        int y = GlobalVar.scaleVal(300);
        if (sImg != null)
            sImg = sImg.replace("/res/", "/resize/" + x + "x" + y + "/res/");
        Log.i(TAG, "IMG:" + sImg);
        // Cleared first so that the previous entry's picture does not linger while the new one
        // loads or when there is none.
        mImageView.setImageDrawable(null);
        if (sImg != null && !sImg.isEmpty())
            UrlImageViewHelper.setUrlDrawable(mImageView, sImg, null, 60000);

        mTextDescription.setText(mGuide.program.shortDescription);
        DataMain.instance().get(mGuide.channel_id);

        String prop =  "";
        if( mGuide.program.age > 0)
            prop += ", " + mGuide.program.age + "+";
        if( mGuide.program.year != null)
            prop += ", " + mGuide.program.year + "г";
        if( mGuide.program.ratingIMDB > 0.0)
            prop += ", <b>IMDB</b>: " + mGuide.program.ratingIMDB;
        if( mGuide.program.ratingKinopoisk > 0.0)
            prop += ", <b>КиноПоиск</b>: " + mGuide.program.ratingKinopoisk;

        long min = mGuide.duration / 60;
        prop += ", " + min + "мин.";
        if (prop.length() >= 2)
            prop.substring(2);

        // The age label reads, for example, "16+", and is hidden when the age is not positive.
        if( mGuide.program.age > 0) {
            mTextAge.setVisibility(View.VISIBLE);
            mTextAge.setText(String.valueOf(mGuide.program.age) + "+");
        } else
            mTextAge.setVisibility(View.GONE);


        // Example: a first genre "Drama" with year 2010 gives "Drama, 2010 г."; no genres gives
        // "2010 г."; neither gives an empty line. Only the first genre is used.
        String info = "";
        if(mGuide.program.genres != null && mGuide.program.genres.length > 0)
            info += mGuide.program.genres[0].name;
        if( mGuide.program.year != null){
            if( info.length() > 0)
                info += ", ";
            info += mGuide.program.year + " г.";
        }

        mTextGenresYear.setText( info);

        // Each rating row appears only when its value is positive, and is hidden otherwise so that
        // an earlier entry's row does not stay.
        if( mGuide.program.ratingIMDB > 0.0) {
            TextView textView = (TextView) mMainView.findViewById(R.id.imdbVal);
            textView.setText( String.valueOf (mGuide.program.ratingIMDB) );
            mMainView.findViewById(R.id.imdbView).setVisibility( View.VISIBLE);
        } else
            mMainView.findViewById(R.id.imdbView).setVisibility( View.GONE);

        if( mGuide.program.ratingKinopoisk > 0.0) {
            TextView textView = (TextView) mMainView.findViewById(R.id.kpVal);
            textView.setText( String.valueOf (mGuide.program.ratingKinopoisk) );
            mMainView.findViewById(R.id.kpView).setVisibility( View.VISIBLE);
        } else
            mMainView.findViewById(R.id.kpView).setVisibility( View.GONE);

        String name = mGuide.program.name;
        // An episode's name takes the place of the program name.
        if( mGuide.episode != null)
            name = mGuide.episode.name;

        mTextName.setText( name);
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled. Up and down always return true, and left returns true
        // only while the more button has focus, when it also asks the guide to return to mGuide's
        // entry. Every other key, and every key-up, returns false.
        boolean res = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    res = true;
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if( mMainView.findViewById(R.id.moreButton).isFocused()) {
                        if (mGuide != null)
                            action("return_epg", mGuide.getId());
                        res = true;
                    }
                    break;
            }
        }

        return res;
    }

}
