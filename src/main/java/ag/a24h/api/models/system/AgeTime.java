/*
 * Keeps a viewing-time limit: the user picks one of four fixed durations, stored by id as an int
 * preference. When the ageAccess preference is on, access() allows viewing only until that many
 * minutes have passed since setAccessTime. accessTime lives only in memory and starts at 0, so
 * access() returns false while ageAccess is on until setAccessTime has been called.
 */
package ag.a24h.api.models.system;

import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;

import com.google.gson.annotations.SerializedName;

public class AgeTime extends DataObject {

    static final String AGE_TIME_KEY= "ageTimeMain";
    /**
     * Epoch seconds of the last setAccessTime call.
     */
    static long accessTime = 0;

    @SerializedName("id")
    public int id;

    @SerializedName("name")
    public String name;

    @SerializedName("min")
    // продолжительность, в минутах
    public int min;

    public long getId() {
        return id;
    }

    public AgeTime(int id, String text, int timeInterval) {
        this.id = id;
        this.name = text;
        this.min = timeInterval;
    }

    public static AgeTime current()
    {

        // Defaults to id 1 (15 minutes); a stored id not in list falls back to list[0].
        int ageTimeId = GlobalVar.GlobalVars().getPrefInt(AGE_TIME_KEY, 1);
        for (AgeTime itm : list)
            if(itm.getId() == ageTimeId)
                return itm;

        return list[0];

    }

    public static void setAgeTime(int idTime)
    {
        GlobalVar.GlobalVars().setPrefInt(AGE_TIME_KEY, idTime);
    }


    public static boolean access() {
        boolean res = true;
        if(GlobalVar.GlobalVars().getPrefBoolean("ageAccess")) {
            AgeTime age = current();
            long now  = System.currentTimeMillis() / 1000;
            // Minutes become seconds: a 30-minute choice gives 1800, so access ends 1800 seconds
            // after setAccessTime.
            if(now - accessTime >= age.min*60 )
                res = false;

        }
        return res;
    }

    public static void setAccessTime() {
        accessTime = System.currentTimeMillis() / 1000;
    }

    /**
     * Ids 1 to 4 are the values stored under AGE_TIME_KEY.
     */
    public static AgeTime[] list = new AgeTime[] {
        new AgeTime( 1, "15 минут", 15),
        new AgeTime( 2, "30 минут", 30),
        new AgeTime( 3, "1 час", 60),
        new AgeTime( 4, "8 часов", 8*60)
    };
}
