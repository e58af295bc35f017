package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * A genre as it comes inside program and video data.
 */
public class Genre extends DataObject {

    @SerializedName(value = "name", alternate = {"title"})
    public String name;
}
