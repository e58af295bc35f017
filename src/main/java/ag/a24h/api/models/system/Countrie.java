package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * A country as it comes inside program and video data.
 */
public class Countrie extends DataObject {

    @SerializedName(value = "name", alternate = {"title"})
    public String name;
}
