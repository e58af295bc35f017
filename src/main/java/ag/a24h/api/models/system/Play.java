/*
 * Base for Video and Video.Episode holding the shared id, description, duration and viewing
 * history fields.
 */
package ag.a24h.api.models.system;

import ag.a24h.api.models.Video;
import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

public class Play extends DataObject {

    @SerializedName("id")
    public int id;

    @SerializedName("description")
    public String description;

    // Продолжительность
    @SerializedName("duration")
    public int duration;

    // История просмотров
    @SerializedName("history")
    public Video.Episode.Stream.History history;

    public long getId() {
        return id;
    }
}
