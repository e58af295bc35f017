package jobs;

import org.junit.Test;

import a24h.tv.ag.ufanet.LoginActivity;
import ag.a24h.Main2Activity;
import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Profiles (issue 10): choose, create, rename, delete, switch from the menu. */
public class ProfilesTest extends AppHost {
    /** Moves the focus with the given key until the wanted text has it. */
    private void to(String text, String key) {
        for (int i = 0; i < 6 && !text.equals(focused()); i++) key(key);
        assertEquals(screen(), text, focused());
    }

    /** Long press on a profile tile, then the item of its dialog. */
    private void profileMenu(String profile, String item) {
        to(profile, "RIGHT");
        key("long ENTER");
        waitText("Профиль " + profile);
        to(item, "DOWN");
        key("ENTER");
    }

    private void waitGone(String text) {
        assertTrue(screen(), waitFor(() -> !screen().contains(text), 10000));
    }

    @Test
    public void choosingAProfileEntersTheAppAndTheMenuSwitchesIt() {
        chooser();
        to("Папа", "RIGHT");
        key("ENTER");
        waitActivity(Main2Activity.class);
        waitText("Каналы");
        key("BACK");                       // the menu, with the profile's name on top
        waitText("ТВ эфир");
        assertTrue(screen(), screen().contains("Папа"));
        to("Папа", "UP");
        key("ENTER");                      // back to the chooser, no new sign-in
        waitActivity(LoginActivity.class);
        waitText("Выберите профиль");
        to("Дети", "RIGHT");
        key("ENTER");
        waitActivity(Main2Activity.class);
        waitText("Каналы");
        key("BACK");
        waitText("ТВ эфир");
        assertTrue(screen(), screen().contains("Дети"));
        assertFalse(screen(), screen().contains("Папа"));
    }

    @Test
    public void createRenameAndDelete() {
        chooser();
        to("Добавить", "RIGHT");
        key("long ENTER");                 // nothing on the "add" tile
        run(500);
        assertFalse(screen(), screen().contains("Профиль"));
        assertTrue(screen(), screen().contains("Выберите профиль"));
        key("ENTER");                      // the types
        waitText("Детский");
        to("Взрослый", "RIGHT");
        key("ENTER");
        waitText("Выберите профиль");
        waitText("Взрослый");

        profileMenu("Папа", "Переименовать");
        waitText("Имя профиля");
        key("7");
        to("Нет", "DOWN");
        key("ENTER");                      // No: the name stays
        run(1000);
        assertTrue(screen(), screen().contains("Папа") && !screen().contains("Папа7"));
        profileMenu("Папа", "Переименовать");
        waitText("Имя профиля");
        key("7");
        key("BACK");                       // Back: the name stays
        run(1000);
        assertTrue(screen(), screen().contains("Папа") && !screen().contains("Папа7"));
        profileMenu("Папа", "Переименовать");
        waitText("Имя профиля");
        key("7");
        to("Нет", "DOWN");
        to("Ok", "RIGHT");
        key("ENTER");
        waitText("Папа7");

        profileMenu("Взрослый", "Удалить");
        waitGone("Взрослый");
        assertTrue(screen(), screen().contains("Папа7") && screen().contains("Дети"));
    }

    @Test
    public void backAsksToExitAndFailuresShowTheBanner() {
        chooser();
        key("BACK");
        waitText("Выйти из приложения?");
        to("нет", "RIGHT");
        key("ENTER");                      // "нет": the chooser stays
        run(500);
        assertFalse(screen(), screen().contains("Выйти из приложения?"));
        assertTrue(screen(), screen().contains("Выберите профиль"));

        to("Добавить", "RIGHT");
        key("ENTER");
        waitText("Детский");
        server.stop();
        key("ENTER");                      // create fails: the banner
        waitText("Нет соединения с сервером");
        waitGone("Нет соединения с сервером");
        key("BACK");                       // back to the chooser, whose list fails: the banner
        waitText("Нет соединения с сервером");

        key("BACK");
        waitText("Выйти из приложения?");
        to("да", "LEFT");
        key("ENTER");                      // "да": the app closes
        assertTrue(waitFor(() -> current() == null, 5000));
        assertNull(current());
    }
}
