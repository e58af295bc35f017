package jobs;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import ag.a24h.PacketActivity;
import ag.a24h.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Live TV (J11, J12, J13, J17): choosing a channel plays its stream with its programme shown, CH± and
 * the channel number switch channels, the subscription and parental checks, and the restart after a
 * player error, with the VideoView (Video) and the ijkplayer view (VideoIJK).
 */
public class LiveTvTest extends PlayerHost {
    /** The titles that channel 1's lineup can be showing. */
    static final String[] CHANNEL1 = {"Новости", "Утреннее шоу", "Вечерний фильм", "Документальный цикл"};

    @Test
    public void channelPlaysAndSwitchesWithTheVideoView() {
        playAndSwitch(false);
    }

    @Test
    public void channelPlaysAndSwitchesWithTheIjkPlayer() {
        playAndSwitch(true);
    }

    /**
     * true selects VideoIJK and false Video, as asserted below; commit() writes synchronously, so
     * the value is stored before home() starts.
     */
    private void playAndSwitch(boolean ijk) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("player_type", ijk).commit();
        home();
        key("ENTER");   // the first tile of the home's channel row
        waitPlaying("/files/live/1.m3u8");
        assertTrue(screen(), waitFor(() -> showsOneOf(CHANNEL1), 5000));
        // (?s) lets . cross line breaks, so an hh:mm anywhere on the screen matches.
        assertTrue(screen(), screen().matches("(?s).*\\d\\d:\\d\\d.*"));     // TimerView's clock
        Object player = ((androidx.fragment.app.FragmentActivity) current()).getSupportFragmentManager().findFragmentById(R.id.player);
        // The player fragment's class name shows which player the preference chose.
        assertEquals(ijk ? "VideoIJK" : "Video", player.getClass().getSimpleName());

        key("CH+");
        waitPlaying("/files/live/2.m3u8");
        key("CH-");
        waitPlaying("/files/live/1.m3u8");
        key("CH-");     // from the first channel to the last of the subscription
        waitPlaying("/files/live/4.m3u8");
        key("CH+");     // and round to the first
        waitPlaying("/files/live/1.m3u8");

        // A single digit shows the channel's name first and plays only after the entry's timeout.
        key("3");
        waitText("Спорт демо");
        waitPlaying("/files/live/3.m3u8");  // after the entry's timeout
    }

    @Test
    public void channelNumberEntry() {
        home();
        key("ENTER");
        waitPlaying("/files/live/1.m3u8");
        // Only three digits are taken: the fourth 9 is dropped and no channel 999 exists.
        for (String k : new String[]{"9", "9", "9", "9"}) key(k);
        waitText("999");
        assertFalse(screen(), screen().contains("9999"));
        assertTrue(screen(), screen().contains("не найден"));
        // 3.5 s is past the entry's timeout: the entry clears and channel 1 keeps playing.
        run(3500);
        assertFalse(screen(), screen().contains("999"));
        assertTrue(playing(), playing().endsWith("/files/live/1.m3u8"));

        key("2");
        key("5");
        waitText("не найден");
        // "25" becomes "2", which is channel 2, "Новости Demo".
        key("BACK");    // takes the last digit back
        waitText("Новости Demo");
        key("ENTER");   // plays at once
        waitPlaying("/files/live/2.m3u8");
    }

    @Test
    public void channelOutsideTheSubscriptionOffersItsPackets() {
        home();
        key("DOWN");    // the promotions row
        key("RIGHT");
        key("RIGHT");   // "Кино HD", channel 5, in packets 2 and 3 only
        key("ENTER");
        waitText("Канал Кино HD доступен в пакетах:");
        assertTrue(screen(), screen().contains("Кино+"));
        // A locked channel gives the player nothing to play.
        assertEquals(null, playing());
        key("ENTER");
        waitActivity(PacketActivity.class);
    }

    @Test
    public void adultChannelAsksTheParentalCode() throws Exception {
        subscribe(3);   // "Кино+" brings channels 5 and 6 (number 18, age 18)
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("ageAccess", true).commit();
        home();
        key("ENTER");
        waitPlaying("/files/live/1.m3u8");

        key("1");
        key("8");
        waitText("Ночной");
        waitText("Введите код родительского контроля");
        // 0000 is rejected here; 1234 below is accepted.
        for (String k : new String[]{"0", "0", "0", "0", "ENTER"}) key(k);
        assertTrue(waitFor(() -> "Неверный код".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 3000));
        // This wait's result is not checked; the visibility assertion right after it is.
        waitFor(() -> current().findViewById(R.id.catalog).getVisibility() == View.VISIBLE, 3000);
        assertEquals(View.GONE, current().findViewById(R.id.playerControls).getVisibility());
        // String.valueOf because playing() can be null.
        assertFalse(String.valueOf(playing()), String.valueOf(playing()).endsWith("/files/live/6.m3u8"));

        key("1");
        key("8");
        waitText("Введите код родительского контроля");
        for (String k : new String[]{"1", "2", "3", "4", "ENTER"}) key(k);
        waitPlaying("/files/live/6.m3u8");
    }

    @Test
    public void playerErrorToastsAndRestartsAfterFiveSeconds() {
        home();
        key("ENTER");
        waitPlaying("/files/live/1.m3u8");
        VideoView v = videoView();
        // The error listener is called by hand after stopping, as a failed stream would do.
        v.stopPlayback();   // what the player does when the stream fails
        shadowOf(v).getOnErrorListener().onError(null, 1, 0);
        assertEquals("Не удается запустить воспроизведение, проверьте интернет", String.valueOf(ShadowToast.getTextOfLatestToast()));
        // At 4.5 s the player is still stopped; the restart follows within the next 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertFalse(videoView().isPlaying());
        assertTrue(waitFor(() -> videoView().isPlaying(), 5000));
        assertTrue(playing(), playing().endsWith("/files/live/1.m3u8"));
    }
}
