package jobs;

import android.widget.TextView;

import org.junit.Test;

import ag.a24h.R;
import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Search: the on-screen keyboard, the results and their cards. */
public class SearchTest extends AppHost {
    /** The query line of the on-screen keyboard. */
    private String query() {
        return ((TextView) current().findViewById(R.id.textSearch)).getText().toString();
    }

    /** Part of a name lists the film; its card opens, BACK closes it, BACK again returns home. */
    @Test
    public void partOfANameListsTheFilmAndOpensItsCard() {
        home();
        menu("Поиск");          // the keyboard takes the focus at "а"
        keys("DOWN", "DOWN", "ENTER", "UP", "UP", "RIGHT", "RIGHT", "RIGHT", "RIGHT", "RIGHT", "ENTER");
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

    /** A card left open in search closes when a section is chosen: "Поиск" opens at the keyboard and results. */
    @Test
    public void aCardLeftOpenClosesWhenSearchIsChosenAgain() {
        home();
        menu("Поиск");
        keys("DOWN", "DOWN", "RIGHT", "RIGHT", "ENTER", "RIGHT", "ENTER");
        assertEquals("но", query());
        waitText("Ночной эфир");
        keys("RIGHT", "RIGHT", "RIGHT");
        assertEquals("Новости", focused());
        key("ENTER");
        waitText("Смотреть");
        waitText(":00");            // its airings: "Смотреть" plays the first
        key("ENTER");
        waitPlayer();
        key("BACK");                // the home with its menu at "Поиск"
        waitText("ТВ эфир");
        key("ENTER");
        waitText("Ночной эфир");
        assertFalse(screen(), screen().contains("Смотреть"));
    }

    /**
     * Deleting to an empty query clears the list and a further delete is ignored; a blank query lists nothing;
     * a query without results lists nothing, and RIGHT moves between the keys but not off the keyboard, so the
     * query can be corrected.
     */
    @Test
    public void emptyQueryAndNoResults() {
        home();
        menu("Поиск");
        key("ENTER");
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
        keys("RIGHT", "RIGHT", "RIGHT", "ENTER");     // "я" -> "_" -> "<", which keeps the focus; delete
        assertEquals(" я", query());
    }
}
