/*
 * Gson model of a source id with its title mapped to name.
 */
package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

public class Source extends DataObject {

    @SerializedName("id")
    public int id;

    @SerializedName("title")
    public String name;
}
