package jobs;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.VideoView;

import ag.a24h.R;
import host.AppHost;

import static org.robolectric.Shadows.shadowOf;

/** What the live TV tests share: the player's keys, its time and archive seconds, and paid subscriptions. */
abstract class PlayerHost extends AppHost {
    boolean showsOneOf(String[] texts) {
        String s = screen();
        for (String t : texts) if (s.contains(t)) return true;
        return false;
    }

    /** Subscribes the stand-in's account to a packet through its API, as a paid account. */
    void subscribe(int packet) throws Exception {
        server.setPaid(true);
        api("POST", "users/self/subscriptions", "{\"packet_id\":" + packet + "}");
        server.setPaid(false);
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
