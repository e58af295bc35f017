/*
 * Stand-in for ijkplayer's ITrackInfo (tv.danmaku.ijk.media.player.misc), which no registry
 * serves: only the members this app uses.
 */
package tv.danmaku.ijk.media.player.misc;

/**
 * One track of the playing media; the type codes match android.media.MediaPlayer.TrackInfo's.
 */
public interface ITrackInfo {
    int MEDIA_TRACK_TYPE_AUDIO = 2;

    int getTrackType();

    String getLanguage();

    String getInfoInline();
}
