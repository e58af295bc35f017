/*
 * Gson model for one search hit holding a program or a video. Its id comes from the program if
 * present, otherwise from the video, and is -1 when neither is set.
 */
package ag.a24h.api.models;

import ag.common.data.DataObject;
import ag.common.data.ResponseObject;

import com.google.gson.annotations.SerializedName;

public class SearchResult extends DataObject {
    @SerializedName("program")
    public Program program;
    @SerializedName("video")
    public Video video;

    @Override
    public long getId() {
        return program != null ? program.getId() : video != null ? video.getId() : -1;
    }


    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(SearchResult[] list);
    }

}
