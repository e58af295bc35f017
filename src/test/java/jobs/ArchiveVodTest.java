package jobs;

import android.view.View;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RuntimeEnvironment;

import ag.a24h.Main2Activity;
import ag.a24h.R;
import ag.a24h.v4.vod.VodActivity;
import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The archive by genre, the programme and film cards, the VOD player, favourites and resume points. */
public class ArchiveVodTest extends AppHost {
    /** The stream jumps to ms (the host's player moves on with the clock alone). */
    private void played(int ms) {
        // The app sees the new point only through the position it reads; the second lets it react.
        videoView().seekTo(ms);
        run(1000);
    }

    private boolean shown(int id) {
        View v = current().findViewById(id);
        return v != null && v.isShown();
    }

    /** Waits until the server holds the video's progress of a minute and more. */
    private void historySaved(String videoId) {
        // A failing request counts as not yet saved, so the wait goes on.
        assertTrue(waitFor(() -> {
            try {
                // A seconds value of two or more digits beginning 6-9, e.g. 70 after
                // played(70000); 100 to 599 would not match.
                return api("GET", "videos/" + videoId, null).matches("(?s).*\"history\".*\"seconds\":\\s*[6-9]\\d.*");
            } catch (Exception e) {
                return false;
            }
        }, 10000));
    }

    /** From a genre of the films' section to the first episode of "Тихая гавань", playing. */
    private void firstEpisodePlays() {
        home();
        menu("Фильмы и сериалы");
        waitText("Лето в городе");
        key("DOWN");
        waitText("Тихая гавань");
        key("ENTER");
        key("ENTER");
        waitText("1 Сезон");
        key("DOWN");
        key("ENTER");
        waitActivity(VodActivity.class);
        waitPlaying("/vod/202-1.m3u8");
    }

    /** From a genre of the films' section to an episode that plays, and back to the film's card. */
    @Test
    public void genreToPlayingEpisode() {
        // Leaves episode 1 of the first season playing.
        firstEpisodePlays();
        waitText("Серия 1");
        assertTrue(shown(R.id.button_fragment));
        key("DOWN");                // the player's episode list: RIGHT moves to the next episode, ENTER plays it
        run(1000);
        key("RIGHT");
        // The episode list keeps the focus while RIGHT moves along it.
        assertEquals("Серия 2", focused());
        key("ENTER");
        waitPlaying("/vod/202-2.m3u8");
        // The list hides once the chosen episode plays.
        assertTrue(waitFor(() -> !shown(R.id.video_list_fragment1), 3000));
        key("MEDIA_NEXT");          // the episode after the one that plays
        waitPlaying("/vod/202-3.m3u8");
        // 1000 ms before the end of a 600000 ms stream: completion comes within played()'s second.
        played(599000);             // its end: the next one
        waitPlaying("/vod/202-4.m3u8");
        // At most three BACKs; stops at the home, so no extra BACK leaves it.
        for (int i = 0; i < 3 && !(current() instanceof Main2Activity); i++) key("BACK");   // the controls, if shown, then the player
        waitActivity(Main2Activity.class);
        // The card shows the season of the episode that played last.
        waitText("2 Сезон");
        keys("DOWN", "RIGHT", "ENTER");     // the card's second season, its second episode
        waitActivity(VodActivity.class);
        waitPlaying("/vod/202-4.m3u8");
    }

    /** The card of the archive's first programme, opened from the menu. */
    private void archiveCard() {
        home();
        menu("Архив");
        waitText("Итоги часа");
        key("ENTER");
        key("ENTER");
        waitText("Смотреть");
        waitText(":00");            // its airings: "Смотреть" plays the first
    }

    /** A section chosen in the menu opens at what was chosen, not at a card left open in the archive. */
    @Test
    public void sectionOpensFreshFromTheMenu() {
        archiveCard();
        key("ENTER");
        waitPlayer();
        // No card in between: BACK from the player lands on the home.
        key("BACK");                // the home with its menu at "Архив"
        waitText("ТВ эфир");
        keys("DOWN", "ENTER");
        waitText("Фильмы и сериалы — Комедии");
        // The screen's texts are the failure message.
        assertFalse(screen(), screen().contains("Смотреть"));
    }

    /** A programme played from its card: UP opens the EPG at its airing, focused, near the top of the guide. */
    @Test
    public void epgOpensAtTheProgrammeThatPlays() {
        archiveCard();
        key("ENTER");
        waitPlayer();
        key("UP");
        // Focus must be in the guide itself, on the row ending with the programme's title.
        assertTrue(screen(), waitFor(() -> current().findViewById(R.id.epgGuideVerticalList).findFocus() != null
                && focusedTexts().endsWith("\nНовости\n"), 5000));
    }

    /** A programme's card from the archive grid: its airings, the favourite star both ways, BACK to the grid. */
    @Test
    public void programmeCardFavouriteAndBack() throws Exception {
        archiveCard();
        key("RIGHT");
        key("ENTER");
        assertTrue(waitFor(() -> {
            try {
                return api("GET", "users/self/programs/favorites", null).contains("\"Новости\"");
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        key("ENTER");
        run(1000);
        assertFalse(api("GET", "users/self/programs/favorites", null).contains("\"Новости\""));
        key("BACK");
        // The card must close before the grid's title is checked.
        assertTrue(waitFor(() -> !screen().contains("Смотреть"), 5000));
        waitText("Архив — Новости");
    }

    /** A film without episodes plays without the episode list; progress saved there is offered again. */
    @Test
    public void filmWithoutEpisodesAndResume() throws Exception {
        home();
        menu("Фильмы и сериалы");
        waitText("Лето в городе");
        key("ENTER");
        key("ENTER");
        waitText("Смотреть");
        key("ENTER");
        waitActivity(VodActivity.class);
        waitPlaying("/vod/201.m3u8");
        assertFalse(shown(R.id.button_fragment));
        keys("MEDIA_PREVIOUS", "MEDIA_NEXT");     // no episodes: both leave the film playing
        waitPlaying("/vod/201.m3u8");
        // 70 s into the film; once saved, the card offers it as "1 мин.".
        played(70000);
        historySaved("201");
        key("BACK");
        key("BACK");
        waitActivity(Main2Activity.class);
        key("BACK");
        // The card closes before it is opened again, so the resume offer comes from a fresh load.
        assertTrue(waitFor(() -> !screen().contains("Смотреть"), 5000));
        key("ENTER");
        waitText("Смотреть");
        key("ENTER");
        waitText("ПРОДОЛЖИТЬ ПРОСМОТР (1 мин.)");
        key("ENTER");
        waitActivity(VodActivity.class);
        // Resumed at the saved point, not at 0.
        assertTrue(waitFor(() -> playing() != null && find(current().getWindow().getDecorView()).getCurrentPosition() >= 60000, 10000));
    }

    /** An episode resumed after another stream has played loads its own stream and plays from the point saved. */
    @Test
    public void episodeResumeAfterAnotherPlayed() throws Exception {
        firstEpisodePlays();
        played(70000);
        historySaved("202");
        // Up to three BACKs, as above, to reach the card.
        for (int i = 0; i < 3 && !(current() instanceof Main2Activity); i++) key("BACK");
        waitActivity(Main2Activity.class);
        key("BACK");
        // Waits for the card to close, so it reopens fresh.
        assertTrue(waitFor(() -> !screen().contains("1 Сезон"), 5000));
        key("ENTER");
        waitText("1 Сезон");
        key("DOWN");
        key("ENTER");
        waitText("ПРОДОЛЖИТЬ ПРОСМОТР (1 мин.)");
        key("ENTER");
        waitActivity(VodActivity.class);
        waitPlaying("/vod/202-1.m3u8");
        // The episode's own point, reached in its own stream after the host's new URI started it
        // at 0.
        assertTrue(waitFor(() -> videoView().getCurrentPosition() >= 60000, 10000));
    }

    /** A film outside the account's sources offers the packet; the packets are listed, nothing plays. */
    @Test
    public void filmOutsideTheSourcesOffersThePacket() throws Exception {
        home();
        menu("Фильмы и сериалы");
        waitText("Весёлые соседи");
        key("ENTER");
        key("RIGHT");
        key("ENTER");
        waitText("Смотреть");
        key("ENTER");
        waitText("Премьеры доступно в пакетах:");
        waitText("Кино+");
        // Nothing played: the packet list is shown over the home.
        assertTrue(current() instanceof Main2Activity);
    }

    /** With the add-on bought and the age prompt on, an 18+ film plays only after the right code. */
    @Test
    public void adultFilmAsksTheParentalCode() throws Exception {
        // The paid add-on, packet 3, and the age prompt must all be on before the home loads.
        server.setPaid(true);
        api("POST", "users/self/subscriptions", "{\"packet_id\":3}");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("ageAccess", true).commit();
        home();
        menu("Фильмы и сериалы");
        waitText("Лето в городе");
        key("DOWN");
        waitText("Последний рейс");
        key("ENTER");
        key("RIGHT");
        key("ENTER");
        waitText("Смотреть");
        key("ENTER");
        waitText("Введите код родительского контроля");
        for (String k : new String[]{"0", "0", "0", "0", "ENTER"}) key(k);
        // A wrong code gives only a toast and stays on the home; the film opens after the right
        // code.
        assertEquals("Неверный пароль", ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof Main2Activity);
        key("ENTER");
        waitText("Введите код родительского контроля");
        for (String k : new String[]{"1", "2", "3", "4", "ENTER"}) key(k);
        waitActivity(VodActivity.class);
        waitPlaying("/vod/203.m3u8");
    }
}
