/*
 * Offers a picture display mode chosen from four fixed entries, with the chosen id kept as the int
 * preference display_format. displayType reads it back and returns the matching entry, defaulting
 * to id 3.
 */
package ag.a24h.api.models.system;

import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;

import com.google.gson.annotations.SerializedName;

public class DisplayFormat extends DataObject {

    @SerializedName("id")
    public long id;

    @SerializedName("name")
    public String name;

    @SerializedName("description")
    public String description;

    public long getId() {
        return id;
    }

    public DisplayFormat(long id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public static DisplayFormat setDisplayFormat(long idFormat)
    {
        // The id is cast to int for the int preference; returning displayType() means an unknown
        // id yields list[0].
        GlobalVar.GlobalVars().setPrefInt("display_format", (int)idFormat);
        return displayType();
    }

    public static DisplayFormat displayType()
    {
        // With nothing stored, id 3 gives the 16:9 entry; a stored id that matches nothing gives
        // list[0].
        int id = GlobalVar.GlobalVars().getPrefInt("display_format", 3);
        for (DisplayFormat itm : list)
            if(itm.getId() == id)
                return itm;

        return list[0];
    }

    public static DisplayFormat[] list = new DisplayFormat[] {
        new DisplayFormat(1, "Исходный", ""),
        new DisplayFormat(2, "Увеличивать", ""),
        new DisplayFormat(3, "16:9", ""),
        new DisplayFormat(4, "4:3", "")
    };
}
