package ag.a24h;

import ag.a24h.api.models.Channel;
import ag.a24h.common.BaseFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.frame.ChannelNumber;
import ag.a24h.v4.archive.ProductViewFragment;
import ag.a24h.v4.player.Video;
import ag.a24h.v4.player.VideoIJK;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Main screen. The layout attaches every fragment once: the player's panels, and the catalog with
 * the home (FirstFragment) and the EPG, archive and search sections, which are shown and hidden
 * by visibility. Only the player (Video or VideoIJK) is added here, on "createPlayer".
 */
public class Main2Activity extends EventsActivity {
    public final static String TAG = Main2Activity.class.getSimpleName();

    // Result codes: SettingsActivity 2 (logged out) and 3 (profile cleared), VodActivity 4,
    // PacketActivity 4 (subscribed) or 5.
    static final int REQUEST_VOD = 1;
    static final int REQUEST_SETTINGS = 2;

    /**
     * Set by ChannelNumber.onAttach; it gets the keys before the focused view.
     */
    public static ChannelNumber channelNumber;

    protected BaseFragment mPlayer;
    protected View mCatalog, mHome, mEpg, mArchive, mSearch, mControls, mMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        mCatalog = findViewById(R.id.catalog);
        mHome = findViewById(R.id.MainMenuFragment);
        mEpg = findViewById(R.id.catalogEpg);
        mArchive = findViewById(R.id.catalogArchive);
        mSearch = findViewById(R.id.catalogSearch);
        mControls = findViewById(R.id.playerControls);
        mMore = findViewById(R.id.playerMore);
        showCatalog(null);
    }

    @Override
    public void call(String action, final long newVal, JObject obj) {
        super.call(action, newVal, obj);
        switch (action) {
            case "createPlayer":
                // A new player only when there is none or the "player_type" preference changed;
                // playUrl comes after the stream request, so the commit need not be synchronous.
                boolean ijk = GlobalVar.GlobalVars().getPrefBoolean("player_type");
                if (mPlayer == null || (mPlayer instanceof VideoIJK) != ijk) {
                    mPlayer = ijk ? new VideoIJK() : new Video();
                    getSupportFragmentManager().beginTransaction().replace(R.id.player, mPlayer).commitAllowingStateLoss();
                }
                break;

            case "showPlayer":
            case "hideCatalog":
                mCatalog.setVisibility(View.GONE);
                mHome.setVisibility(View.GONE);
                mMore.setVisibility(View.GONE);
                mControls.setVisibility(View.VISIBLE);
                // The seek bar may have handled hideCatalog before the controls were shown, and
                // hideCatalog can be followed at once by showCatalog.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCatalog.getVisibility() != View.VISIBLE)
                            action("showPlayerControls", 0);
                    }
                });
                break;

            case "showCatalog":
                if (newVal == 2) {
                    showCatalog(mEpg);
                    action("showEpg", 0);
                } else if (newVal == 4)
                    showHome();
                else if (newVal == 5)
                    showCatalog(mSearch);
                break;

            case "showGenre":
                showCatalog(mArchive);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        action("SelectGenre", newVal);
                    }
                }, 100);
                break;

            case "clearCatalog":
                // A card left open in the archive or in search closes, so that the section opens at what is chosen.
                if (findViewById(R.id.ArchiveProduct).getVisibility() == View.VISIBLE)
                    action("productHideDetail_arch", 0);
                Fragment card = getSupportFragmentManager().findFragmentById(R.id.searchProduct);
                if (card instanceof ProductViewFragment && findViewById(R.id.searchProduct).getVisibility() == View.VISIBLE)
                    action("productHideDetail_search", ((ProductViewFragment) card).getProductId());
                showSection(null);
                break;

            case "hideCatalogProduct":
                mMore.setVisibility(View.GONE);
                mControls.setVisibility(View.GONE);
                break;

            case "hideControls":
                mControls.setVisibility(View.GONE);
                break;

            case "backMain":
            case "showPopup":
                showHome();
                break;

            case "mooreGuide":
                if (newVal == 1) {
                    mMore.setVisibility(View.VISIBLE);
                    // Posted: MoreFragment answers a failed focus with "mooreGuide" 1 again.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            action("mooreGuideShow", 1);
                        }
                    }, 100);
                } else {
                    mMore.setVisibility(View.GONE);
                    if (mCatalog.getVisibility() != View.VISIBLE)
                        action("showPlayerControls", 0);
                }
                break;

            case "showSettings":
                startActivityForResult(new Intent(this, SettingsActivity.class), REQUEST_SETTINGS);
                break;

            case "exit":
                finish();
                break;

            case "selectProfile":
                backToLogin();
                break;

            case "showMenu":
                // The menu's list starts hidden; "focusList" shows it, so MenuFragment can focus its item.
                action("focusList", R.id.menuList);
                break;
        }
    }

    /**
     * Shows one of the sections, or none.
     */
    protected void showSection(View section) {
        for (View v : new View[]{mEpg, mArchive, mSearch})
            v.setVisibility(v == section ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the catalog over the player and hides the player's panels; a section hides the home and
     * its menu under it. The focus that the hidden views let go of does not fall into the EPG, whose
     * opening places it (a category focused on the way would be shown).
     */
    protected void showCatalog(View section) {
        ((ViewGroup) mEpg).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        showSection(section);
        mCatalog.setVisibility(View.VISIBLE);
        mHome.setVisibility(section == null ? View.VISIBLE : View.GONE);
        mControls.setVisibility(View.GONE);
        mMore.setVisibility(View.GONE);
        ((ViewGroup) mEpg).setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
    }

    protected void showHome() {
        showCatalog(null);
        action("showFirstView", 0);
        action("showMenu", 0);
    }

    /**
     * Back to the app's login activity, which then offers the profiles (or the sign-in after a
     * logout).
     */
    protected void backToLogin() {
        Login2Activity.bFirstStart = false;
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // ChannelNumber does not look at the key's action, so it gets the presses only.
        if (event.getAction() == KeyEvent.ACTION_DOWN && channelNumber != null && channelNumber.dispatchKeyEvent(event))
            return true;
        // During catch-up the remote's previous/next keys go to GuideFragment, as in VodActivity.
        if (event.getAction() == KeyEvent.ACTION_DOWN && !Channel.bPlaybackLive
                && (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT)) {
            action(event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT ? "nextGuide" : "prevGuide", 0);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Back that no fragment took: on the bare player it brings the catalog back; the app is left
     * through the menu's exit.
     */
    @Override
    public void onBackPressed() {
        if (mCatalog.getVisibility() != View.VISIBLE)
            showHome();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 2 || resultCode == 3)
            backToLogin();
        else if (requestCode == REQUEST_VOD && resultCode == 4)
            action("returnProduct", 0);
        else if (resultCode == 4 || resultCode == 5)
            // PacketActivity was started with the channel id as the request code.
            action("returnPacket", requestCode);
    }
}
