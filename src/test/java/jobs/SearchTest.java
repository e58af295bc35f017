package jobs;

import android.provider.Settings;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import a24h.tv.ag.ufanet.LoginActivity;
import ag.a24h.Main2Activity;
import ag.a24h.R;
import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Search: the on-screen keyboard, the results and their cards. */
public class SearchTest extends AppHost {
    private void home() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "serial-known-1");
        launch(LoginActivity.class);
        waitText("Папа");
        key("ENTER");
        waitActivity(Main2Activity.class);
        waitText("Каналы");
    }

    /** The focused text (or the first text after a focused layout). */
    private String focused() {
        String[] l = screen().split("\n");
        for (int i = 0; i < l.length; i++)
            if (l[i].startsWith("* ")) return !l[i].startsWith("* [") ? l[i].substring(2) : i + 1 < l.length ? l[i + 1].trim() : "";
        return null;
    }

    /** BACK opens the main menu; DOWN to the item, ENTER. */
    private void menu(String item) {
        key("BACK");
        for (int i = 0; i < 8 && !item.equals(focused()); i++) key("DOWN");
        if (!item.equals(focused())) throw new AssertionError(item + " not focused:\n" + screen());
        key("ENTER");
    }

    private void keys(String... k) {
        for (String x : k) key(x);
    }

    /** The query line of the on-screen keyboard. */
    private String query() {
        return ((TextView) current().findViewById(R.id.textSearch)).getText().toString();
    }

    /** Part of a name lists the film; its card opens, BACK closes it, BACK again returns home. */
    @Test
    public void partOfANameListsTheFilmAndOpensItsCard() {
        home();
        menu("Поиск");
        keys("RIGHT", "DOWN", "DOWN", "ENTER", "UP", "UP", "RIGHT", "RIGHT", "RIGHT", "RIGHT", "RIGHT", "ENTER");
        keys("DOWN", "DOWN", "DOWN", "LEFT", "LEFT", "LEFT", "LEFT", "ENTER");
        assertEquals("лет", query());
        waitText("Лето в городе");
        run(1000);
        assertFalse(screen().contains("Последний рейс"));
        for (int i = 0; i < 6 && !"Лето в городе".equals(focused()); i++) key("RIGHT");
        assertEquals("Лето в городе", focused());
        key("ENTER");
        waitText("Смотреть");
        waitText("Комедия о каникулах");
        key("BACK");
        run(1000);
        assertTrue(waitFor(() -> !screen().contains("Смотреть") && "Лето в городе".equals(focused()), 5000));
        key("BACK");
        waitText("Каналы");
        assertFalse(screen().contains("Лето в городе"));
    }

    /**
     * Deleting to an empty query clears the list and a further delete is ignored; a blank query lists nothing;
     * a query without results lists nothing and RIGHT keeps the focus on the keyboard.
     */
    @Test
    public void emptyQueryAndNoResults() {
        home();
        menu("Поиск");
        keys("RIGHT", "ENTER");
        waitText("Итоги часа");
        // to "<" (the keys "_" and "<" show no text)
        keys("DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "RIGHT", "RIGHT", "RIGHT", "RIGHT", "ENTER");
        assertEquals("", query());
        assertFalse(screen().contains("Итоги часа"));
        key("ENTER");
        assertEquals("", query());
        keys("LEFT", "ENTER");
        assertEquals(" ", query());
        run(1000);
        assertFalse(screen().contains("АРХИВ"));
        keys("LEFT", "ENTER");
        waitText("Тихая гавань");
        keys("ENTER");
        assertEquals(" яя", query());
        assertTrue(waitFor(() -> !screen().contains("Тихая гавань"), 3000));
        run(1000);
        assertFalse(screen().contains("Фильмотека"));
        key("RIGHT");
        assertEquals("я", focused());
    }
}
