/*
 * Gson model of one favorite entry with a string id and channel, program and video fields, plus
 * callback types for loading favorites.
 */
package ag.a24h.api.models.system;

import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Video;
import ag.common.data.DataObject;
import ag.common.data.ResponseObject;

import com.google.gson.annotations.SerializedName;

public class Favorite extends DataObject {

    @SerializedName("id")
    public String id;

    @SerializedName("channel")
    public Channel channel;

    @SerializedName("program")
    public Program program;

    @SerializedName("video")
    public Video video;

    /**
     * Delivers an array of Program rather than Favorite objects.
     */
    public interface Loader  extends ResponseObject.LoaderResult {
        void onLoad(final Program[] prog);
    }

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(final Favorite obj);
    }
}
