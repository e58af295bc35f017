package jobs;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;

import ag.a24h.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player's controls (J14, J15, J16, J21): seek with preview, pause and resume, the "more" panel
 * with the other airings, previous/next programme during catch-up.
 */
public class PlayerControlsTest extends PlayerHost {
    /** The stand-in's programmes of channel 1, in its lineup's order, and their minutes. */
    static final String[] LINEUP1 = {"Новости", "Утреннее шоу", "Вечерний фильм", "Документальный цикл"};
    /**
     * Parallel to LINEUP1: the next programme starts MINUTES1[p] * 60 s later, e.g. "Новости" 30
     * min, so +1800 s.
     */
    static final int[] MINUTES1 = {30, 90, 120, 60};
    /**
     * Dates are compared in this zone; LocalDate.now() in another zone could name a different day.
     */
    static final ZoneOffset TV = ZoneOffset.ofHours(3);   // data.json epg.utc_offset

    @Test
    public void seekPlaysFromTheChosenTime() {
        home();
        key("ENTER");
        waitPlaying("/files/live/1.m3u8");
        run(1200);              // the stream plays on a moment
        long now = System.currentTimeMillis() / 1000;
        // Each LEFT must show the preview before the next one.
        for (int i = 0; i < 3; i++) {
            key("LEFT");
            assertTrue(waitFor(() -> previewShown(), 3000));
        }
        key("ENTER");
        assertTrue(waitFor(() -> playingTs() != 0, 10000));
        long ts = playingTs();
        assertTrue(playing(), playing().contains("/files/live/1.m3u8?ts="));
        // The chosen time is whole tens of seconds.
        assertEquals(0, ts % 10);
        // A 30 s window, 15 to 45 s before now, leaves slack around the position.
        assertTrue(ts + " from " + now, ts <= now - 15 && ts >= now - 45);   // 20 to 30 s behind the position

        run(3000);              // it plays on, then the stream fails: 5 s later it plays on from where it was
        videoView().stopPlayback();
        shadowOf(videoView()).getOnErrorListener().onError(null, 1, 0);
        // After 3 s of playing, the restart must resume 1 to 10 s past ts, not go back to live.
        assertTrue(playing(), givenWithin(ts + 1, ts + 10));
    }

    @Test
    public void pauseResumeSeekCancelAndNoArchive() {
        home();
        key("ENTER");
        waitPlaying("/files/live/1.m3u8");
        run(1200);              // the stream plays on a moment
        key("ENTER");
        assertTrue(waitFor(() -> !videoView().isPlaying(), 3000));
        assertTrue(waitFor(() -> current().findViewById(R.id.pauseView).getAlpha() == 1f, 3000));
        long now = System.currentTimeMillis() / 1000;
        press(KeyEvent.KEYCODE_DPAD_CENTER);    // resumed within 30 s of the pause: 45 s behind live
        assertTrue(loaderShownWhenGiven("/files/live/1.m3u8?ts="));
        // Up to 3 s of slack for the time passed between the pause and the resume.
        assertTrue(Math.abs(playingTs() - (now - 45)) <= 3);
        assertTrue(waitFor(() -> current().findViewById(R.id.pbMainLoading).getVisibility() == View.GONE, 3000));

        key("LEFT");
        assertTrue(waitFor(() -> previewShown(), 3000));
        key("BACK");    // leaves seek mode: ENTER pauses again instead of playing the chosen time
        assertFalse(previewShown());
        String before = playing();
        key("ENTER");
        assertTrue(waitFor(() -> !videoView().isPlaying(), 3000));
        // The address is unchanged, so ENTER only paused.
        assertEquals(before, given());

        key("ENTER");
        key("CH-");     // channel 1 to 4, "Детский", without archive
        waitPlaying("/files/live/4.m3u8");
        // Cleared so that the toast read below is the one the LEFT raised.
        ShadowToast.reset();
        key("LEFT");
        assertEquals("Архив недоступен", String.valueOf(ShadowToast.getTextOfLatestToast()));
        assertFalse(previewShown());
        key("ENTER");   // blocked too
        assertTrue(playing(), playing() != null && playing().endsWith("/files/live/4.m3u8"));
    }

    @Test
    public void morePanelAndPreviousNextProgramme() {
        home();
        key("ENTER");
        waitPlaying("/files/live/1.m3u8");
        run(1000);
        key("DOWN");
        // The panel is open and one of its tiles, whose text holds a "-", has the focus.
        assertTrue(waitFor(() -> morePanel().getVisibility() == View.VISIBLE && focusedTexts().contains("-"), 5000));
        key("UP");
        assertEquals(View.GONE, morePanel().getVisibility());
        // UP closes the panel and puts the focus back on "Перемотка".
        assertTrue(waitFor(() -> focusedTexts().equals("Перемотка\n"), 3000));
        key("DOWN");
        assertTrue(waitFor(() -> focusedTexts().contains("-"), 5000));
        key("BACK");
        assertEquals(View.GONE, morePanel().getVisibility());
        key("DOWN");
        assertTrue(waitFor(() -> focusedTexts().contains("-"), 5000));
        // Yesterday in the TV's zone, as the tiles show dates.
        String yesterday = LocalDate.now(TV).minusDays(1).toString();
        // At most 40 RIGHTs; the assertion below fails if no tile of yesterday is reached.
        for (int i = 0; i < 40 && !focusedTexts().contains(yesterday); i++) key("RIGHT");
        String tile = focusedTexts();
        assertTrue(tile, tile.contains(yesterday));
        key("ENTER");
        assertTrue(waitFor(() -> playingTs() != 0, 10000));
        long ts1 = playingTs();
        assertEquals(yesterday, LocalDate.ofInstant(Instant.ofEpochSecond(ts1), TV).toString());
        assertEquals(View.GONE, morePanel().getVisibility());
        // The tile's programme by its title prefix, as an index into LINEUP1 and MINUTES1.
        int p = programme(tile);
        waitText(LINEUP1[p]);

        key("MEDIA_NEXT");
        assertTrue(waitFor(() -> playingTs() == ts1 + MINUTES1[p] * 60L, 10000));
        // Wraps from the last programme back to the first.
        waitText(LINEUP1[(p + 1) % 4]);
        key("MEDIA_PREVIOUS");     // at the start of a programme: the previous one
        assertTrue(String.valueOf(playingTs()), waitFor(() -> playingTs() == ts1, 10000));

        key("UP");      // from the controls to the EPG
        assertTrue(waitFor(() -> current().findViewById(R.id.catalogEpg).getVisibility() == View.VISIBLE, 3000));
    }

    // ---- helpers ----

    int programme(String tile) {
        // Throws when the tile starts with none of the titles.
        for (int i = 0; i < LINEUP1.length; i++) if (tile.startsWith(LINEUP1[i])) return i;
        throw new AssertionError(tile);
    }

    View morePanel() {
        return current().findViewById(R.id.playerMore);
    }

    /**
     * Runs the main looper one task at a time, for 15 s at most, until the player is given a second of the
     * archive from first to last: each address given on the way is seen, also one replaced at once.
     */
    boolean givenWithin(long first, long last) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            String g = given();
            // Anything without "?ts=" counts as 0; text after the number makes parseLong throw.
            long ts = g == null || !g.contains("?ts=") ? 0 : Long.parseLong(g.substring(g.indexOf("?ts=") + 4));
            if (ts >= first && ts <= last) return true;
            // When the looper is idle it advances 1 ms so delayed tasks come due; otherwise a
            // single task runs, so each address given is seen before the next replaces it.
            if (shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return false;
    }

    boolean previewShown() {
        ImageView img = current().findViewById(R.id.preview);
        // The preview counts only when its parent is visible and an image is set.
        return ((View) img.getParent()).getVisibility() == View.VISIBLE && img.getDrawable() != null;
    }
}
