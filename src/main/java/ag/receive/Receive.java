package ag.receive;

/**
 * Entry point of the receiver module's background worker. This build has no such worker, so
 * starting it only records that it was asked for; it returns at once and may be called on every
 * start of a login screen.
 */
public class Receive {
    private static boolean started = false;

    /**
     * Safe to call repeatedly from the UI thread; only the first call counts.
     */
    public static synchronized void startMainThread() {
        if (started)
            return;
        started = true;
    }
}
