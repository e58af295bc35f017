/*
 * Gson model of an image URL and its type; Video reads the first entry.
 */
package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

public class Image extends DataObject {

    @SerializedName("src")
    public String src;

    @SerializedName("type")
    public String type;
}
