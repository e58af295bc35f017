/*
 * Video stream modes, each paired with a text name. fromString matches that name without regard to
 * case, and null or unknown input falls back to HLS.
 */
package ag.common.tools;

public enum VideoMods {
    HLS("HLS"),
    UDP("UDP"),
    COMPRESS("COMPRESS");

    private String text;

    private VideoMods(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public static VideoMods fromString(String text) {
        if (text != null) {
            for (VideoMods mods : VideoMods.values()) {
                if (text.equalsIgnoreCase(mods.text)) {
                    return mods;
                }
            }
        }
        return HLS;
    }
}
