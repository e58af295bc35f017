package jobs;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import a24h.tv.ag.ufanet.LoginActivity;
import ag.a24h.AgreementActivity;
import ag.a24h.DeviceActivity;
import ag.a24h.Main2Activity;
import ag.a24h.SettingsActivity;
import ag.a24h.api.Users;
import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Settings (J29-J32, J35, J36). */
public class SettingsTest extends AppHost {
    @Test
    public void streamTypeChosenInSettingsIsUsedByTheNextPlayback() {
        home();
        openSettings();
        assertTrue(screen(), screen().contains("250.00"));   // the balance row, the account has sources
        key("DOWN");
        for (int i = 0; i < 3; i++) right();
        key("ENTER");
        waitText("UDP оригинальный");
        key("DOWN");
        key("ENTER");       // "UDP сжатый"
        waitFor(() -> !screen().contains("UDP оригинальный"), 3000);
        assertTrue(screen(), screen().contains("UDP сжатый"));
        key("BACK");
        waitActivity(Main2Activity.class);
        key("ENTER");       // the first tile of the home's channel row
        assertTrue(String.valueOf(given()), waitFor(() -> given() != null && given().endsWith("/files/local_low/1.m3u8"), 5000));
    }

    @Test
    public void profileItemsAgreementRulesAutologinAndUnlinkingThisBox() {
        home();
        openSettings();
        key("DOWN");
        key("ENTER");
        waitActivity(AgreementActivity.class);
        waitText("Demo Provider предоставляет доступ");
        key("BACK");
        waitActivity(SettingsActivity.class);
        key("DOWN");
        key("ENTER");
        waitActivity(AgreementActivity.class);
        waitText("Услуги оказываются по договору");
        key("BACK");
        waitActivity(SettingsActivity.class);
        key("DOWN");
        key("DOWN");
        key("ENTER");
        assertTrue(pref("autologin"));
        key("ENTER");
        assertFalse(pref("autologin"));
        key("UP");
        key("ENTER");
        waitActivity(DeviceActivity.class);
        waitText("Кухня");
        key("ENTER");       // this box, focused first
        waitActivity(LoginActivity.class);
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("device_id_24h", ""));
    }

    @Test
    public void parentalControlAndVideoItems() {
        home();
        Users.user.sources = null;
        openSettings();
        key("DOWN");
        right();
        assertTrue(screen(), screen().contains("Дополнительные пакеты") && !screen().contains("Баланс"));
        right();
        key("ENTER");       // the age prompt
        assertTrue(pref("ageAccess"));
        for (String k : new String[]{"DOWN", "DOWN", "DOWN", "ENTER"}) key(k);
        waitText("8 часов");
        key("DOWN");
        key("ENTER");       // "30 минут"
        waitFor(() -> !screen().contains("8 часов"), 3000);
        assertTrue(screen(), screen().contains("30 минут"));
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("ageTimeMain", 0));
        key("ENTER");
        waitText("8 часов");
        key("ENTER");       // the time already set: nothing changes, the dialog stays
        assertTrue(screen(), screen().contains("8 часов"));
        key("BACK");
        key("BACK");        // a new Settings for the next item: after a dialog its rows take no keys here

        openSettings();
        key("DOWN");
        right();
        right();
        for (String k : new String[]{"DOWN", "DOWN", "ENTER"}) key(k);
        waitText("Новый пароль");
        for (String k : new String[]{"5", "6", "7", "8", "9"}) key(k);
        assertTrue(screen(), screen().contains("5678") && !screen().contains("56789"));   // at most 4 digits
        key("ENTER");       // "Далее"
        assertTrue(waitFor(() -> "Пароль изменён".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 3000));
        assertEquals("5678", Users.user.parental_code);     // the server's answer
        key("BACK");

        openSettings();
        key("DOWN");
        for (int i = 0; i < 3; i++) right();
        for (String k : new String[]{"DOWN", "DOWN", "ENTER"}) key(k);
        assertTrue(pref("player_type"));
        key("UP");
        key("ENTER");
        waitText("Исходный");
        key("DOWN");
        key("ENTER");       // "4:3"
        waitFor(() -> !screen().contains("Исходный"), 3000);
        assertTrue(screen(), screen().contains("4:3"));
    }

    /** RIGHT, given the time that the pager takes to turn the page and focus its first row. */
    private void right() {
        key("RIGHT");
        run(700);
    }

    private boolean pref(String name) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean(name, false);
    }
}
