/*
 * Id-and-name pair used as a list item.
 */
package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

public class Name extends DataObject {

    @SerializedName("id")
    public long id;

    @SerializedName("name")
    public String name;

    public long getId() {
        return id;
    }

    public Name(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Numbers the strings by position, so ["a","b"] becomes ids 0 and 1.
     */
    public static Name[] fromStrings(String[] strings) {
        int i = 0;
        Name[] names = new Name[strings.length];
        for(String itm : strings) {
            names[i] = new Name(i, itm);
            i++;
        }


        return names;
    }

    @Override
    public String toString() {
        // Concatenation turns a null name into the text "null" instead of throwing.
        return ""+ name;
    }
}
