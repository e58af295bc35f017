/*
 * Model with an id and a name, which Gson fills from the JSON keys "id" and "name"; getId returns
 * the id field.
 */
package ag.common.models;

import com.google.gson.annotations.SerializedName;

public class Simple extends JObject {

    @SerializedName("id")
    public long id;

    @SerializedName("name")
    public String name;

    public Simple() {

    }

    @Override
    public long getId() {
        return id;
    }
}
