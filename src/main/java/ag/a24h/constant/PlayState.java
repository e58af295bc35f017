package ag.a24h.constant;

public enum PlayState {
    NONE(0),
    OPENING(1),
    PLAYING(2),
    PAUSED(3),
    BUFFERING(4),
    ENDOFSTREAM(5),
    ERRROR(6);
    private long code;

    PlayState(long code) {
        this.code = code;
    }

    public long getCode() {
        return code;
    }

    /**
     * Looks up by numeric code; any unknown code maps to NONE rather than
     * failing.
     */
    public static PlayState fromCode(long code) {
        for (PlayState b : PlayState.values()) {
            if (code==b.code)
                return b;
        }
        return NONE;
    }
}
