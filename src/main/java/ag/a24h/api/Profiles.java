/*
 * Wraps the user-profile endpoints under users/self/profiles, users/self/profile and profiles.
 * Each reply is parsed with Gson into Profiles or the nested Profile type and handed to a loader
 * callback. Static methods list the account's profiles, list the available profile types, create a
 * profile from a type id and read the active profile. Instance methods delete, rename or activate
 * the profile named by this object's string id. Because ids arrive as strings, getId keeps a
 * static map that gives each string a small number, shared by every instance.
 */
package ag.a24h.api;

import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class Profiles extends DataObject {
    /**
     * Static and shared by every instance: string profile id to its assigned number. No method
     * here removes entries, so a number stays fixed once given.
     */
    static HashMap<String, Integer> ProfilesUIDS = new HashMap();
    /**
     * Next number to hand out; it starts at 1, so the first id seen gets 1.
     */
    static int ProfilesUIDSCount = 1;

    @SerializedName("id")
    public String id;
    @SerializedName("icon")
    public String icon;
    @SerializedName("name")
    public String name;
    @SerializedName("profile")
    public Profile profile;

    public static Profiles current;

    // Maps the string profile id to a stable numeric id for this process
    @Override
    public long getId() {
        // Numbers go by first sight. If ids "a", then "b", then "a" are asked for, they get 1, 2
        // and again 1, and the counter moves on to 3. A null id is also a valid HashMap key and
        // gets a number of its own.
        if(ProfilesUIDS.get(id) == null){
            ProfilesUIDS.put(id, ProfilesUIDSCount++);
        }
        return ProfilesUIDS.get(id);
    }

    /**
     * Profile type as read from the profiles endpoint, with an Integer id, name, description and
     * role; it also sits inside Profiles under the profile key.
     */
    public static class Profile extends DataObject {
        @SerializedName("id")
        public Integer id;
        @SerializedName("name")
        public String name;
        @SerializedName("description")
        public String description;
        @SerializedName("role")
        public String role;
        @SerializedName("icon")
        public String icon;
        /**
         * Unboxes the Integer id, so id must be set; a null id throws NullPointerException.
         */
        @Override
        public long getId() { return id; }
    }

    public interface LoadProfiles extends ResponseObject.LoaderResult{
        void onLoad(Profiles[] list);
    }

    /**
     * Fetches users/self/profiles and parses the body as a JSON array of Profiles; a null loader
     * skips the success callback.
     */
    public static void list(final LoadProfiles loadProfile) {
        DataSource.call(new String[]{"users", "self", "profiles"}, new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String json) {
                Gson gson = new Gson();
                Profiles[] obj = gson.fromJson(json, Profiles[].class);
                if(loadProfile != null){
                    loadProfile.onLoad(obj);
                }
            }

            @Override
            public void onError(int code, Message message) {
                loadProfile.onError(code, message);
            }
        }, null);
    }

    public interface LoadProfilesType extends ResponseObject.LoaderResult{
        void onLoad(Profile[] list);
    }

    /**
     * Fetches the profiles path, the catalogue of Profile types rather than the account's own
     * profiles, and parses it as a Profile array.
     */
    public static void types(final LoadProfilesType loadProfile) {
        DataSource.call(new String[]{"profiles"}, new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String json) {
                Gson gson = new Gson();
                Profile[] obj = gson.fromJson(json, Profile[].class);
                if(loadProfile != null){
                    loadProfile.onLoad(obj);
                }
            }

            @Override
            public void onError(int code, Message message) {
                loadProfile.onError(code, message);
            }
        }, null);
    }

    public interface LoadProfile extends ResponseObject.LoaderResult{
        void onLoad(Profiles item);
    }

    /**
     * Posts profile_id, a numeric type id such as Profile.getId gives, as a string parameter to
     * users/self/profiles; the reply is parsed as the new Profiles.
     */
    public static void create(long profile_id, LoadProfile loadProfile) {
        HashMap<String, String> aParams = new HashMap();
        aParams.put("profile_id", String.valueOf(profile_id));

        DataSource.post(new String[]{"users", "self", "profiles"},  new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String json) {
                Gson gson = new Gson();
                Profiles obj = gson.fromJson(json, Profiles.class);
                if(loadProfile != null){
                    loadProfile.onLoad(obj);
                }
            }

            @Override
            public void onError(int code, Message message) {
                loadProfile.onError(code, message);
            }
        }, aParams);
    }

    /**
     * Deletes users/self/profiles/{id} using this object's string id, not the number from getId;
     * both callbacks allow a null loader.
     */
    public void delete(final LoadProfile loadProfile) {
        DataSource.delete(new String[]{"users", "self", "profiles", this.id}, new ResponseObject.LoaderAll(){
            @Override
            public void onLoad(String json) {
                Gson gson = new Gson();
                Profiles obj = gson.fromJson(json, Profiles.class);
                if(loadProfile != null){
                    loadProfile.onLoad(obj);
                }
            }

            @Override
            public void onError(int code, Message message) {
                if(loadProfile != null){
                    loadProfile.onError(code, message);
                }
            }

        });
    }

    /**
     * Activates this profile by posting its string id as "id" to users/self/profile, the singular
     * path that getProfile reads.
     */
    public void setProfile(final LoadProfile loadProfile) {
        HashMap<String, String> aParams = new HashMap();
        aParams.put("id", this.id);

        DataSource.post(new String[]{"users", "self", "profile"}, new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String json) {
                Gson gson = new Gson();
                Profiles obj = gson.fromJson(json, Profiles.class);
                if(loadProfile != null){
                    loadProfile.onLoad(obj);
                }
            }

            @Override
            public void onError(int code, Message message) {
                if(loadProfile != null){
                    loadProfile.onError(code, message);
                }
            }
        }, aParams);
    }

    /**
     * Reads the active profile from users/self/profile, the same path setProfile posts to.
     */
    public static void getProfile(final LoadProfile loadProfile) {
        DataSource.call(new String[]{"users", "self", "profile"}, new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String json) {
                Gson gson = new Gson();
                Profiles obj = gson.fromJson(json, Profiles.class);
                if(loadProfile != null){
                    loadProfile.onLoad(obj);
                }
            }

            @Override
            public void onError(int code, Message message) {
                if(loadProfile != null){
                    loadProfile.onError(code, message);
                }
            }
        }, null);
    }

    /**
     * Sends the new name in a patch to users/self/profiles/{id}; this object's name field is left
     * unchanged, so take the new value from the Profiles given to the loader.
     */
    public void changeName(String name, final LoadProfile loadProfile) {
        HashMap<String, String> aParams = new HashMap();
        aParams.put("name", name);

        DataSource.patch(new String[]{"users", "self", "profiles", this.id}, new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String json) {
                Gson gson = new Gson();
                Profiles obj = gson.fromJson(json, Profiles.class);
                if(loadProfile != null){
                    loadProfile.onLoad(obj);
                }
            }

            @Override
            public void onError(int code, Message message) {
                if(loadProfile != null){
                    loadProfile.onError(code, message);
                }
            }
        }, aParams);
    }

}
