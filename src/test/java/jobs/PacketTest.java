package jobs;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ag.a24h.Main2Activity;
import ag.a24h.PacketActivity;
import ag.a24h.R;
import ag.a24h.SettingsActivity;
import ag.a24h.common.EventsActivity;
import host.AppHost;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Tariffs, packets and subscriptions (J33, J34); billing answers unpaid unless the test sets it paid. */
public class PacketTest extends AppHost {
    /**
     * Compared with the toast text exactly, so every character must match.
     */
    static final String UNPAID = "Недостаточно средств на счёте. Пополните баланс и повторите.";

    @Test
    public void subscribingFromALockedChannelUnpaidLeavesItLocked() {
        home();
        lockedChannelPacket();
        // The first packet offered for channel 5 is "Максимальный".
        assertTrue(screen(), screen().contains("Максимальный (6 каналов)") && screen().contains("449.0 руб./мес.")
                && screen().contains("Ночной"));
        pressButton();
        assertTrue(waitFor(() -> UNPAID.equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 3000));
        assertTrue(current() instanceof PacketActivity);
        key("BACK");
        waitActivity(Main2Activity.class);
        run(1500);
        // After the unpaid attempt channel 5 must still not be given to the player.
        assertFalse(String.valueOf(given()), String.valueOf(given()).endsWith("/files/live/5.m3u8"));
    }

    @Test
    public void paidSubscribingPlaysTheChannelAndUnsubscribingEndsTheRenewal() {
        server.setPaid(true);
        home();
        ((EventsActivity) current()).callMain("showCatalog", 2, null);    // what the menu's "ТВ эфир" sends
        waitText("Кино HD");
        run(1000);
        // Three DOWNs reach the category "Кино" in the channel catalog.
        for (int i = 0; i < 3; i++) key("DOWN");     // the category "Кино"
        key("RIGHT");       // its first channel, "Кино HD"
        key("ENTER");
        waitText("Канал Кино HD доступен в пакетах:");
        // The second packet in the list, "Кино+".
        key("DOWN");
        key("ENTER");
        waitActivity(PacketActivity.class);
        waitText("Кино+ (2 канала)");
        assertTrue(screen(), screen().contains("Подключить"));
        pressButton();
        waitActivity(Main2Activity.class);  // DataMain reloaded, result 4: the channel is focused again
        run(1000);
        key("ENTER");
        assertTrue(String.valueOf(given()), waitFor(() -> String.valueOf(given()).endsWith("/files/live/5.m3u8"), 5000));

        openSettings();
        key("DOWN");
        key("RIGHT");
        run(700);
        // One packet subscribed; "0 из 1" below shows it ended.
        waitText("1 из 1");
        key("DOWN");
        key("DOWN");
        key("ENTER");
        waitText("149.0 руб./мес.");
        key("ENTER");
        PacketActivity packet = waitActivity(PacketActivity.class);
        // Settings' packet dialog stays open beneath, and the host hands keys to the latest open
        // dialog: the button is pressed here directly.
        assertTrue(waitFor(() -> "Отключить".equals(((TextView) packet.findViewById(R.id.nextButton)).getText().toString()), 5000));
        packet.findViewById(R.id.nextButton).performClick();
        waitActivity(SettingsActivity.class);
        key("BACK");        // closes the dialog
        waitText("0 из 1");

        server.setPaid(false);      // renewing is a purchase again
        key("ENTER");
        waitText("149.0 руб./мес.");
        key("ENTER");
        PacketActivity again = waitActivity(PacketActivity.class);
        assertTrue(waitFor(() -> "Подключить".equals(((TextView) again.findViewById(R.id.nextButton)).getText().toString()), 5000));
        again.findViewById(R.id.nextButton).performClick();
        assertTrue(waitFor(() -> UNPAID.equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 3000));
        assertTrue(current() instanceof PacketActivity);
    }

    /** Down the channel grid to the packet's button. */
    private void pressButton() {
        // At most three DOWNs; ENTER is pressed even if the button never got the focus.
        for (int i = 0; i < 3 && !current().findViewById(R.id.nextButton).isFocused(); i++) key("DOWN");
        key("ENTER");
    }

    /** Home → the promotions row → "Кино HD" (channel 5, outside the subscription) → its first packet. */
    private void lockedChannelPacket() {
        key("DOWN");
        key("RIGHT");
        key("RIGHT");
        key("ENTER");
        waitText("Канал Кино HD доступен в пакетах:");
        key("ENTER");
        waitActivity(PacketActivity.class);
        // Waits for a price, so the packet has loaded before the screen is read.
        waitText("руб./мес.");
    }
}
