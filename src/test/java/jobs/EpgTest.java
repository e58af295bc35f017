package jobs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Schedule;
import ag.a24h.tools.DataMain;
import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The EPG and catch-up, favourite channels (J18, J19, J20, J26): opened by UP on the player, its
 * categories, channels and programmes; a past programme plays from its start, ENTER on a channel plays
 * it live, the no-archive toast, a programme's card, the packet dialog, favourite channels and the
 * checks of the lists.
 */
public class EpgTest extends AppHost {
    /** A past programme plays from its start; UP opens the EPG again at that programme, focused. */
    @Test
    public void pastProgrammePlaysFromItsStartAndTheEpgOpensAtIt() {
        epg();
        // The programmes open with the live one focused; two UPs reach a programme that has ended.
        key("RIGHT");   // the programmes, the live one focused
        run(500);
        key("UP");
        key("UP");
        String row = focusedTexts();
        key("ENTER");
        // A past programme plays with ?ts= on its URL.
        assertTrue(playing(), waitFor(() -> playing() != null && playing().contains("?ts="), 10000));
        Schedule s = DataMain.instance().getGuide();
        assertTrue(row, row.contains(s.program.name));
        // It ended before now; timestamp and duration are in seconds.
        assertTrue(s.timestamp + s.duration <= System.currentTimeMillis() / 1000);
        // ts is the programme's start, so it plays from the beginning.
        assertTrue(playing(), playing().endsWith("/files/live/1.m3u8?ts=" + s.timestamp));
        waitText(s.program.name);
        waitPlayer();
        key("UP");
        // row was taken before ENTER; the reopened EPG must focus that same row.
        assertTrue(screen(), waitFor(() -> row.equals(focusedTexts()), 5000));
    }

    /** Another channel's programmes keep their focus a minute later: the first list's return to its programme is dropped. */
    @Test
    public void anotherChannelsProgrammesKeepTheirFocusAMinuteLater() {
        epg();
        key("RIGHT");   // the programmes of "Первый демо"
        run(500);
        key("LEFT");
        key("DOWN");    // "Новости Demo"
        run(1000);
        key("RIGHT");
        run(500);
        String row = focusedTexts();
        // More than a minute, so a focus change due a minute later would already have happened.
        run(61000);
        assertEquals(screen(), row, focusedTexts());
    }

    @Test
    public void channelsPlayLiveOrSayNoArchiveOrOfferPacketsAndBackLeavesTheEpg() throws Exception {
        // The stand-in's schedules of channel 3 are dropped: its guide comes back empty.
        java.lang.reflect.Field f = server.getClass().getDeclaredField("schedules");
        f.setAccessible(true);
        ((List<?>) f.get(server)).removeIf(s -> ((JsonObject) s).get("channel_id").getAsInt() == 3);
        epg();
        // lock2 marks a channel outside the subscription.
        assertEquals(View.VISIBLE, row("Кино HD").findViewById(R.id.lock2).getVisibility());
        assertEquals(View.GONE, row("Детский").findViewById(R.id.lock2).getVisibility());

        key("DOWN");
        key("DOWN");    // "Спорт демо"
        waitText("Нет программы передач");
        key("DOWN");    // "Детский", no archive
        run(1000);
        key("RIGHT");
        run(500);
        key("UP");      // a past programme
        String row = focusedTexts();
        key("ENTER");
        // String.valueOf turns a missing toast into "null", which fails the comparison with a
        // readable message.
        assertEquals("«" + last(row) + "» нет в архиве", String.valueOf(ShadowToast.getTextOfLatestToast()));

        key("LEFT");    // back to the channel, which plays live
        key("ENTER");
        waitPlaying("/files/live/4.m3u8");
        assertEquals(View.GONE, current().findViewById(R.id.catalog).getVisibility());

        key("UP");      // the EPG again
        // Only a wait: the result is not asserted.
        waitFor(() -> current().findViewById(R.id.catalog).getVisibility() == View.VISIBLE, 3000);
        run(1000);
        key("BACK");    // to the player, which plays on
        waitPlaying("/files/live/4.m3u8");
        assertEquals(View.GONE, current().findViewById(R.id.catalog).getVisibility());

        key("UP");
        run(1000);
        key("DOWN");    // "Кино HD", outside the subscription
        key("ENTER");
        waitText("Канал Кино HD доступен в пакетах:");
    }

    @Test
    public void futureProgrammeOpensItsCardWhichPlaysAnAiringAndTogglesTheFavourite() {
        epg();
        key("RIGHT");
        run(500);
        key("DOWN");    // the next programme, not yet started
        String name = last(focusedTexts());
        key("ENTER");
        waitText("Смотреть");
        key("RIGHT");   // the star
        key("ENTER");
        // The favourite's JSON holds the programme's title as "title".
        assertTrue(waitFor(() -> get("users/self/programs/favorites").contains("\"title\":\"" + name + "\""), 5000));
        key("ENTER");
        // "[]": no favourite programmes left.
        assertTrue(waitFor(() -> get("users/self/programs/favorites").equals("[]"), 5000));
        key("LEFT");
        key("ENTER");   // "Смотреть": its first airing
        assertTrue(playing(), waitFor(() -> playing() != null && playing().contains("?ts="), 10000));
        Schedule s = DataMain.instance().getGuide();
        assertEquals(name, s.program.name);
        assertTrue(playing(), playing().endsWith("?ts=" + s.timestamp));
    }

    @Test
    public void favouriteChannelsChangeOnTheServerAndFillTheirCategory() {
        epg();
        key("DOWN");    // "Новости Demo", a favourite
        key("long ENTER");
        waitText("Канал Новости Demo");
        key("DOWN");
        key("ENTER");   // "Удалить из избранного"
        assertTrue(waitFor(() -> get("users/self/channels/favorites").equals("[]"), 5000));
        key("LEFT");
        // With no favourites left, RIGHT must keep the focus in the categories.
        key("UP");      // "Избранное", now empty
        run(500);
        key("RIGHT");   // focus stays with the categories
        run(500);
        assertTrue(focusedTexts(), focusedTexts().contains("Избранное"));

        key("DOWN");    // "Все каналы"
        run(500);
        key("RIGHT");
        run(500);
        // Four rows down from the first in "Все каналы".
        for (int i = 0; i < 4; i++) key("DOWN");     // "Кино HD", locked
        key("long ENTER");
        waitText("Канал Кино HD");
        key("DOWN");
        key("ENTER");   // "Добавить в избранное"
        assertTrue(waitFor(() -> get("users/self/channels/favorites").contains("Кино HD"), 5000));
        run(500);
        for (int i = 0; i < 3; i++) key("UP");       // "Новости Demo"
        key("long ENTER");
        waitText("Канал Новости Demo");
        key("DOWN");
        key("ENTER");
        assertTrue(waitFor(() -> get("users/self/channels/favorites").contains("Новости Demo"), 5000));
        run(500);
        key("LEFT");
        key("UP");      // "Избранное": added Кино HD first, shown last, with its lock
        run(1000);
        ViewGroup list = current().findViewById(R.id.channelList);
        // Exactly the two channels added back.
        assertEquals(2, list.getChildCount());
        assertEquals("Новости Demo", ((TextView) list.getChildAt(0).findViewById(R.id.cnlName)).getText().toString());
        assertEquals(View.VISIBLE, row("Кино HD").findViewById(R.id.lock2).getVisibility());
    }

    /** Played again, a past programme offers the resume point that the server holds now, not the one it offered before. */
    @Test
    public void pastProgrammePlayedAgainOffersItsLatestResumePoint() {
        epg();
        key("RIGHT");
        run(500);
        key("UP");
        key("UP");
        key("ENTER");
        assertTrue(playing(), waitFor(() -> playing() != null && playing().contains("?ts="), 10000));
        Schedule s = DataMain.instance().getGuide();
        // 180 s is offered as the 3rd minute, 360 s as the 6th.
        saveHistory(s, 180);
        waitPlayer();
        key("UP");      // the EPG again, at the programme
        run(1000);
        key("ENTER");
        waitText("Продолжить просмотр с 3 минуты");
        key("BACK");
        saveHistory(s, 360);
        // The offer must come from the server again: the 6th minute, not the 3rd shown before.
        key("ENTER");
        waitText("Продолжить просмотр с 6 минуты");
    }

    // ---- helpers ----

    /** Stores the programme's resume point on the server, as the player does while it plays. */
    void saveHistory(Schedule s, long seconds) {
        Channel.Stream stream = new Channel.Stream();
        stream.history = new Channel.Stream.History();
        stream.history.id = "h-" + s.getStrId();
        // An array, so the anonymous loader can set it.
        boolean[] saved = {false};
        // An error leaves saved false, so the wait below fails after 5 s.
        stream.patch(seconds, new Channel.Stream.LoaderOne() {
            @Override
            public void onLoad(Channel.Stream obj) {
                saved[0] = true;
            }

            @Override
            public void onError(int code, ag.a24h.api.Message message) {
            }
        });
        assertTrue(waitFor(() -> saved[0], 5000));
    }

    /** Signs in with the known serial, plays channel 1 from the home and opens the EPG by UP. */
    void epg() {
        home();
        key("ENTER");   // the home's first channel tile
        waitPlaying("/files/live/1.m3u8");
        waitPlayer();   // the player's controls
        key("UP");
        waitText("Программа передач");
        run(1000);
    }

    /** The channel row of the EPG with that name. */
    View row(String name) {
        ViewGroup list = current().findViewById(R.id.channelList);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.cnlName);
            if (t != null && name.contentEquals(t.getText())) return list.getChildAt(i);
        }
        // The failure message carries the screen.
        throw new AssertionError(name + " not in the channel list\n" + screen());
    }

    /** The last line of a text: a programme row's title. */
    static String last(String text) {
        // trim drops the trailing newline, so "…\nНовости\n" gives "Новости".
        String[] lines = text.trim().split("\n");
        return lines[lines.length - 1];
    }

    /** A GET of the stand-in's API as the account, signed in once by contract. */
    String get(String path) {
        try {
            return api("GET", path, null);
        } catch (Exception e) {
            // Wraps checked exceptions, so get() can be called inside waitFor's lambdas.
            throw new AssertionError(e);
        }
    }
}
