/*
 * Drives the app's home screen through the AppHost harness: each test presses keys, waits for
 * texts or activities, and checks the screen text, the home rows' tile counts and the focus or
 * visibility of views. Most tests call chooser() and then enter(), whose ENTER leads on to
 * Main2Activity. recommend() must run before that, because it rewrites the server's channel flags
 * that the channel row is built from. The link tests change the chooser's intent before enter(),
 * so the home is expected to open a programme card instead of its rows.
 */
package jobs;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Map;

import ag.a24h.Main2Activity;
import ag.a24h.R;
import ag.a24h.SettingsActivity;
import ag.a24h.api.Users;
import ag.common.views.JViewHolder;
import host.AppHost;
import server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The home screen and the main menu (issue 11). */
public class HomeTest extends AppHost {
    /**
     * Presses ENTER on the current screen and blocks until Main2Activity is in front, returning it
     * so the caller can look up its rows.
     */
    private Main2Activity enter() {
        key("ENTER");
        return waitActivity(Main2Activity.class);
    }

    /**
     * Counts the adapter's items rather than the laid-out child views, so tiles not yet on screen
     * still count; a row with no adapter counts as 0.
     */
    private int tiles(Activity a, int list) {
        RecyclerView rv = a.findViewById(list);
        return rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
    }

    /** Test helper: sets which channels the stand-in recommends (its data recommends 1, 2, 3). */
    @SuppressWarnings("unchecked")
    private void recommend(int... ids) throws Exception {
        // Reflection reaches the server's private channel map, keyed by channel id. Its
        // JsonObjects are changed in place, so later answers carry the new flags.
        Field f = ApiServer.class.getDeclaredField("channels");
        f.setAccessible(true);
        Map<Integer, JsonObject> channels = (Map<Integer, JsonObject>) f.get(server);
        // Every flag is cleared first, so only the given ids stay recommended; with no ids the row
        // gets nothing. An id missing from the map makes get() return null and throws.
        for (JsonObject c : channels.values()) c.addProperty("recommended", false);
        for (int id : ids) channels.get(id).addProperty("recommended", true);
        Users.renew();   // the app keeps the list 5 minutes; an earlier test in this JVM may have loaded it
    }

    @Test
    public void homeShowsTheRowsAndTheMenuOpensTheEpg() throws Exception {
        recommend(1, 2, 3);
        chooser();
        Main2Activity main = enter();
        waitText("Каналы");
        waitText("Вечерний фильм");                          // recommended programmes
        assertTrue(screen(), screen().contains("Рекомендуем") && screen().contains("Продолжить просмотр"));
        assertEquals(3, tiles(main, R.id.channeList));       // recommended channels 1, 2, 3
        assertEquals(3, tiles(main, R.id.topList));          // three promotions
        assertEquals(3, tiles(main, R.id.topProduct));       // recommended programmes 101, 103, 106
        // the focused tile of an accessible channel plays a preview
        assertTrue(waitFor(() -> main.findViewById(R.id.videoPreview).getVisibility() == View.VISIBLE, 10000));

        menu("ТВ эфир");
        waitText("Все каналы");
        waitText("Спорт демо");
        assertFalse(screen(), screen().contains("Каналы\n") || screen().contains("Выход"));   // the home and its menu are hidden
    }

    @Test
    public void menuItemsOpenTheirSections() {
        chooser();
        enter();
        waitText("Каналы");
        key("BACK");                                         // the menu opens...
        waitText("Выход");
        key("BACK");                                         // ...and BACK closes it: the channel row has the focus
        // After the second BACK the focus must land inside the channel row, which is seen as the
        // row having a focused child.
        assertTrue(screen(), waitFor(() -> ((RecyclerView) current().findViewById(R.id.channeList)).getFocusedChild() != null, 5000));

        menu("Настройки");                                   // Settings keeps the home rows
        waitActivity(SettingsActivity.class);
        key("BACK");
        waitActivity(Main2Activity.class);
        // Gives the returned home half a second to settle before its text is read.
        run(500);
        assertTrue(screen(), screen().contains("Каналы"));

        menu("Архив");                                       // a server filter: the archive at that genre
        waitText("Архив — Новости");
        assertFalse(screen(), screen().contains("Каналы") || screen().contains("ТВ эфир"));   // the home and its menu are hidden
        key("BACK");
        waitText("Каналы");

        menu("Поиск");
        waitText("АБВ");
        assertFalse(screen(), screen().contains("Каналы") || screen().contains("ТВ эфир"));

        key("BACK");                                         // back to the home's menu
        // Steps down at most 8 times until "Выход" has the focus, so the loop ends even if the
        // item is never reached.
        for (int i = 0; i < 8 && !"Выход".equals(focused()); i++) key("DOWN");
        key("ENTER");                                        // Exit closes the app
        // A null current activity means the app has closed.
        assertTrue(waitFor(() -> current() == null, 5000));
        assertNull(current());
    }

    @Test
    public void emptyRecommendationsShowNoTiles() throws Exception {
        recommend();
        chooser();
        Main2Activity main = enter();
        waitText("Вечерний фильм");
        // Waiting for the programmes row and then a further second gives the channel row time to
        // fill if it would, so the zero below is not read before loading.
        run(1000);
        assertEquals(0, tiles(main, R.id.channeList));
        assertEquals(3, tiles(main, R.id.topProduct));
    }

    @Test
    public void aLockedTileHasNoPreviewAndAGreyName() throws Exception {
        recommend(1, 5);                                     // 5 "Кино HD" is outside the subscription
        chooser();
        Main2Activity main = enter();
        waitText("Вечерний фильм");
        RecyclerView row = main.findViewById(R.id.channeList);
        // Two children means tiles for channels 1 and 5 are laid out. The first one must have the
        // focus before RIGHT can move to the locked tile.
        assertTrue(waitFor(() -> row.getChildCount() == 2 && row.getChildAt(0).isFocused(), 10000));
        View open = tile(row, 1), locked = tile(row, 5);
        assertEquals(Color.parseColor("#777777"), ((TextView) locked.findViewById(R.id.cnlName)).getCurrentTextColor());
        assertTrue(((TextView) open.findViewById(R.id.cnlName)).getCurrentTextColor() != Color.parseColor("#777777"));
        assertTrue(waitFor(() -> open.findViewById(R.id.videoPreview).getVisibility() == View.VISIBLE, 10000));
        key("RIGHT");
        assertTrue(screen(), locked.isFocused());
        // Two seconds on the locked tile would be enough for a preview to start, so GONE
        // afterwards shows that none was started.
        run(2000);
        assertEquals(View.GONE, locked.findViewById(R.id.videoPreview).getVisibility());
    }

    /**
     * Matches each laid-out child's view holder tag by its data id. Only attached children are
     * searched, so a tile scrolled off screen also ends in AssertionError.
     */
    private static View tile(RecyclerView row, long channel) {
        for (int i = 0; i < row.getChildCount(); i++)
            if (((JViewHolder) row.getChildAt(i).getTag()).data().getId() == channel) return row.getChildAt(i);
        throw new AssertionError("no tile of channel " + channel);
    }

    /** A promotion's card closes with BACK, and the promotions row has the focus again. */
    @Test
    public void aPromotionsCardClosesWithBack() {
        home();
        // DOWN moves from the channel row to the promotions row, and ENTER opens its focused card.
        keys("DOWN", "ENTER");
        waitText("Последний рейс");
        waitText("Смотреть");
        key("BACK");
        waitText("Каналы");
        assertFalse(screen(), screen().contains("Смотреть"));
        assertTrue(screen(), waitFor(() -> current().findViewById(R.id.topList).hasFocus(), 5000));
    }

    @Test
    public void aStartLinkOpensTheProgrammeCard() {
        Activity login = chooser();
        // The start action with video 101 is put on the chooser's own intent before ENTER.
        login.getIntent().putExtra("action", "start").putExtra("video", 101L);
        enter();
        waitText("Выпуск новостей.");                         // programme 101's card
        assertFalse(screen(), screen().contains("Каналы"));
    }

    @Test
    public void aGlobalSearchLinkOpensTheProgrammeCard() {
        Activity login = chooser();
        // A global-search action whose data URI ends in programme id 103.
        login.getIntent().setAction(login.getString(R.string.global_search)).setData(Uri.parse("content://search/programs/103"));
        enter();
        waitText("Семейная комедия.");                       // programme 103's card
        assertFalse(screen(), screen().contains("Каналы"));
    }
}
