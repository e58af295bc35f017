package ag.a24h.api.models;

import com.google.gson.Gson;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** A video as the server sends it: its seasons, and a film without episodes. */
public class VideoTest {
    private static Video parse(String json) {
        return new Gson().fromJson(json, Video.class);
    }

    @Test
    public void seasonsComeInAscendingOrder() {
        Video v = parse("{\"id\":7,\"episodes\":[{\"id\":1,\"season\":17},{\"id\":2,\"season\":18},{\"id\":3,\"season\":3}]}");
        Video.Season[] s = v.seasons();
        assertEquals(3, s.length);
        assertEquals(3, s[0].n);
        assertEquals(17, s[1].n);
        assertEquals(18, s[2].n);
    }

    @Test
    public void aFilmWithoutEpisodesIsSetUpAndHasNoSeasons() {
        Video v = parse("{\"id\":7,\"title\":\"Фильм\"}");
        v.init();
        assertEquals(0, v.seasons().length);
    }
}
