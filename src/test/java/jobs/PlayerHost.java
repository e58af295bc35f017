package jobs;

import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import a24h.tv.ag.ufanet.LoginActivity;
import ag.a24h.Main2Activity;
import ag.a24h.R;
import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the live TV tests share: the way to the home screen and what the player was given. */
abstract class PlayerHost extends AppHost {
    /** Signs in with the known serial and picks the first profile: the home screen. */
    void home() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "serial-known-1");
        launch(LoginActivity.class);
        waitText("Папа");
        key("ENTER");
        waitActivity(Main2Activity.class);
        waitText("Каналы");
        run(1000);
    }

    boolean showsOneOf(String[] texts) {
        String s = screen();
        for (String t : texts) if (s.contains(t)) return true;
        return false;
    }

    static VideoView find(View v) {
        if (v instanceof VideoView) return (VideoView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                VideoView r = find(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        return null;
    }

    /** The player's picture (the VideoView, inside the ijkplayer view for VideoIJK). */
    VideoView videoView() {
        View p = current() == null ? null : current().findViewById(R.id.player);
        return p == null ? null : find(p);
    }

    /** The address the player was given while it plays, or null. */
    String playing() {
        VideoView v = videoView();
        return v == null || !v.isPlaying() ? null : shadowOf(v).getVideoURIString();
    }

    /** The address the player was given last, playing or not. */
    String given() {
        VideoView v = videoView();
        return v == null ? null : shadowOf(v).getVideoURIString();
    }

    void waitPlaying(String path) {
        if (!waitFor(() -> playing() != null && playing().endsWith(path), 10000))
            throw new AssertionError(path + " not played, playing " + playing() + "\n" + screen());
    }

    /** Subscribes the stand-in's account to a packet through its API, as a paid account. */
    void subscribe(int packet) throws Exception {
        String token = post("auth/login", "{\"login\":\"100200\",\"password\":\"2468\"}")
                .replaceAll("(?s).*\"access_token\"\\s*:\\s*\"([0-9a-f]+)\".*", "$1");
        server.setPaid(true);
        post("users/self/subscriptions?access_token=" + token, "{\"packet_id\":" + packet + "}");
        server.setPaid(false);
    }

    String post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.api() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }

    /** The host's player does not move on by itself: the stream has now played ms. */
    void played(int ms) {
        videoView().seekTo(ms);
        run(1200);
    }

    /** A remote key that AppHost.key does not name (media keys). */
    void remoteKey(int code) {
        press(code);
        run(300);
    }

    /** A key pressed and let go, without running the app on. */
    void press(int code) {
        current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** The second of the archive that the player was given ("?ts=" of the stand-in's address), or 0 for live. */
    long playingTs() {
        String p = playing();
        return p == null || !p.contains("?ts=") ? 0 : Long.parseLong(p.substring(p.indexOf("?ts=") + 4));
    }

    /**
     * Runs the main looper one task at a time until the player is given an address containing path, and
     * tells whether the loader shows at that moment.
     */
    boolean loaderShownWhenGiven(String path) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            VideoView v = videoView();
            String uri = v == null ? null : shadowOf(v).getVideoURIString();
            if (uri != null && uri.contains(path) && v.isPlaying())
                return current().findViewById(R.id.pbMainLoading).getVisibility() == View.VISIBLE;
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return false;
                }
            } else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        throw new AssertionError(path + " not given to the player");
    }
}
