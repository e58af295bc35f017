/*
 * Gson model for a promotion, identified by a numeric id, with its title, short and full
 * descriptions, a destination and a banner string. The nested Loader lets callers receive a list
 * of promotions.
 */
package ag.a24h.api.models;

import ag.a24h.api.models.system.Destination;
import ag.common.data.DataObject;
import ag.common.data.ResponseObject;

import com.google.gson.annotations.SerializedName;

public class Promotion extends DataObject {
    @SerializedName("id")
    public int id;
    @SerializedName("title")
    public  String name;
    @SerializedName("short")
    public  String shortDescription;
    @SerializedName("description")
    public  String description;
    @SerializedName("destination")
    public  Destination destination;
    @SerializedName("banner")
    public String banner;

    @Override
    public long getId() {
        return id;
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Promotion[] list);
    }
}
