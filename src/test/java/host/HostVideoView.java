package host;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The host's VideoView: a stream is 10 min long, as the host's MediaPlayer says; while it plays, its
 * position moves on with the wall clock (the app's live times are read from it), and at its end it stops
 * and tells the completion listener.
 */
@Implements(VideoView.class)
public class HostVideoView extends ShadowVideoView {
    /**
     * Every stream set here lasts 600000 ms, i.e. 10 minutes, whatever the URI.
     */
    private static final int LENGTH = 600000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable end = this::end;
    private int position;
    private long since = -1;    // the wall clock when it started playing from position, -1 while it does not play

    @Implementation
    protected void setVideoURI(Uri uri) {
        // Freezes the old stream's position and drops its pending end before the new stream
        // replaces it.
        halt();
        super.setVideoURI(uri);
        setDuration(LENGTH);
        // Runs after halt() has cleared since, so the new stream rests at 0 and does not start
        // playing.
        seekTo(0);
    }

    @Implementation
    protected void start() {
        super.start();
        // The clock restarts from the current position: a paused stream resumes where it stopped.
        position = getCurrentPosition();
        since = System.currentTimeMillis();
        handler.removeCallbacks(end);
        // Due when the rest of the stream has passed, e.g. 1000 ms from position 599000; never a
        // negative delay.
        handler.postDelayed(end, Math.max(0, getDuration() - position));
    }

    @Implementation
    protected void pause() {
        halt();
        super.pause();
    }

    @Implementation
    protected void stopPlayback() {
        halt();
        super.stopPlayback();
    }

    @Implementation
    protected void suspend() {
        halt();
        super.suspend();
    }

    @Implementation
    protected void seekTo(int ms) {
        // Read before halt() clears since, so a stream that was playing plays on from the new
        // point.
        boolean playing = since >= 0;
        halt();
        super.seekTo(ms);
        position = ms;
        if (playing) start();
    }

    @Implementation
    protected int getCurrentPosition() {
        // Capped at the duration, e.g. playing from 590000 for 15 s reads 600000, not 605000.
        return since < 0 ? position : (int) Math.min(getDuration(), position + System.currentTimeMillis() - since);
    }

    private void halt() {
        position = getCurrentPosition();
        since = -1;
        handler.removeCallbacks(end);
    }

    private void end() {
        if (getCurrentPosition() < getDuration()) {   // the main looper's clock ran ahead of the wall clock
            handler.postDelayed(end, getDuration() - getCurrentPosition());
            return;
        }
        // Stops the clock first, so the listener and later reads see the position at the stream's
        // end.
        pause();
        MediaPlayer.OnCompletionListener l = getOnCompletionListener();
        if (l != null) l.onCompletion(null);
    }
}
