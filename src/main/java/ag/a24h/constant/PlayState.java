package ag.a24h.constant;

public enum PlayState {
    NONE(0),
    OPENING(1),
    PLAYING(2),
    PAUSED(3),
    BUFFERING(4),
    ENDOFSTREAM(5),
    ERRROR(6);
    private long text;

    PlayState(long text) {
        this.text = text;
    }

    public long getText() {
        return text;
    }

    /**
     * Looks up by numeric code despite the name; any unknown code maps to NONE rather than
     * failing.
     */
    public static PlayState fromString(long text) {
        for (PlayState b : PlayState.values()) {
            if (text==b.text)
                return b;
        }
        return NONE;
    }
}
