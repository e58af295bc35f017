/*
 * Groups settings: each Settings has an id, a name and an array of SettingsProperty, and each
 * property holds a key, a display name and a task string. Both build from constructors, and their
 * ids come back through getId.
 */
package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

public class Settings extends DataObject {

    @SerializedName("key")
    public String key;

    @SerializedName("id")
    public int id;

    @SerializedName("name")
    public String name;

    public long getId() {
        return id;
    }

    /**
     * Delegates to setProperty, which stores the given array reference without copying it.
     */
    public Settings(int id, String name, SettingsProperty[] prop) {
        this.id = id;
        this.name = name;

        setProperty(prop);
    }

    public SettingsProperty[] settingsProperty;
    public void setProperty(SettingsProperty[] prop) {
        settingsProperty = prop;
    }

    public static class SettingsProperty extends DataObject {

        @SerializedName("key")
        public String key;

        @SerializedName("name")
        public String name;

        @SerializedName("task")
        public String task;

        @SerializedName("id")
        public int id;

        public long getId() {
            return id;
        }

        public SettingsProperty(int id, String name, String key, String task) {
            this.id = id;
            this.name = name;
            this.key = key;
            this.task = task;
        }
    }
}
