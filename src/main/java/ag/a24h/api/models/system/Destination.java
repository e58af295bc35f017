/*
 * Gson model pairing a numeric id with a type string.
 */
package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

public class Destination extends DataObject {

    @SerializedName("id")
    public long id;

    @SerializedName("type")
    public String type;
}
