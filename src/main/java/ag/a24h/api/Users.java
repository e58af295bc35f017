/*
 * Wraps the account endpoints under users and users/self: the user record, its network,
 * recommended channels and programs, subscriptions, parental code and favorites. Each method sends
 * a request through DataSource with path segments and an optional parameter map or body. It parses
 * the JSON reply with Gson and passes the result to the caller's loader, and most methods also
 * forward errors through onError. Several replies are kept in static fields. self, create and
 * parentalCode replace user; network replaces network; the favorites listing replaces current;
 * channelsRecommended caches its list for five minutes until renew clears it. Subscription changes
 * first look the subscription up by packet id in DataMain, so they act on what DataMain already
 * holds.
 */
package ag.a24h.api;

import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.Favorite;
import ag.a24h.tools.DataMain;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class Users extends DataObject {

    /**
     * Callback for calls that return a single user record.
     */
    public interface UserLoad extends ResponseObject.LoaderResult{
        void onLoad(Users obj);
    }

    public interface NetworkLoad extends ResponseObject.LoaderResult{
        void onLoad(Network obj);
    }

    /**
     * Provider record, found in both the user reply and the network reply; landing carries its
     * logo, short name, login text and support contacts.
     */
    public static class Provider extends DataObject {
        public static class Landing extends DataObject{

            /**
             * The contact fields start as empty strings. When Gson builds the object through its
             * no-arg constructor, a reply without them leaves "" rather than null.
             */
            public static class Support extends DataObject {
                @SerializedName("phone")
                public String phone = "";
                @SerializedName("email")
                public String email = "";
                @SerializedName("url")
                public String url = "";
            }

            @SerializedName("url")
            public String url;
            @SerializedName("logo")
            public String logo;
            @SerializedName("shortname")
            public String shortname;
            @SerializedName("login")
            public Login login;
            @SerializedName("support")
            public Support support;
        }

        @SerializedName("id")
        public Long id;
        @SerializedName("name")
        public String name;
        @SerializedName("proxy")
        public String proxy;
        @SerializedName("landing")
        public Landing landing;
    }


    /**
     * Reply of users/self/network: net and remote values, the provider, fallback branding under
     * default, terms and agreement text, and location and time zone.
     */
    public static class Network extends DataObject{
        public static class Default {
            public static class Support {
                @SerializedName("url")
                public String url = "";
                @SerializedName("phone")
                public String phone = "";
                @SerializedName("email")
                public String email = "";
            }

            @SerializedName("logo")
            public String logo;
            @SerializedName("login")
            public Login login;
            @SerializedName("support")
            public Support support;
        }

        @SerializedName("net")
        public String net;
        @SerializedName("remote")
        public String remote;
        @SerializedName("provider")
        public Provider provider;
        /**
         * default is a Java keyword, so the JSON key default is mapped onto default1.
         */
        @SerializedName("default")
        public Default default1;
        @SerializedName("terms")
        public String terms;
        @SerializedName("agreement")
        public String agreement;
        @SerializedName("country")
        public String country;
        @SerializedName("city")
        public String city;
        @SerializedName("timezone")
        public String timezone;
    }
    /**
     * Title and description found under a login key; used by both Provider.Landing and
     * Network.Default.
     */
    public static class Login{
        @SerializedName("title")
        public String title;

        @SerializedName("description")
        public String description;
    }
    /**
     * One entry of sources; amount is kept as the string it arrives as.
     */
    public static class Account extends DataObject{
        @SerializedName("amount")
        public String amount;
    }

    @SerializedName("id")
    public long id;
    @SerializedName("username")
    public String username;
    @SerializedName("phone")
    public String phone;
    @SerializedName("first_name")
    public String first_name;
    @SerializedName("last_name")
    public String last_name;
    @SerializedName("email")
    public String email;
    @SerializedName("provider")
    public Provider provider;
    @SerializedName("provider_uid")
    public String provider_uid;
    /**
     * Starts as "0000"; a reply without parental_code keeps that value, since Gson fills in only
     * the keys that are present.
     */
    @SerializedName("parental_code")
    public String parental_code="0000";
    @SerializedName("timezone")
    public String timezone;
    @SerializedName("timezone_utcoffset")
    public int timezone_utcoffset;
    @SerializedName("sources")
    public Account[] sources;

    /**
     * Set by network() before its loader runs.
     */
    public static Network network;
    /**
     * Set by self, create and parentalCode; each successful reply overwrites it.
     */
    public static Users user;

    public static Favorite current;

    /**
     * Sends the same code twice, as parental_code and as pincode, in one patch to users/self. The
     * reply replaces the static user, not this instance, so read the new value from Users.user or
     * from the loader.
     */
    public void parentalCode(String code, final UserLoad loader) {
        HashMap<String, String> aParams = new HashMap();
        aParams.put("parental_code", code);
        aParams.put("pincode", code);

        DataSource.patch(new String[]{"users", "self"},  new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String json) {
                Gson gson = new Gson();
                user = gson.fromJson(json, Users.class);
                if(loader != null){
                    loader.onLoad(user);
                }
            }

            @Override
            public void onError(int code, Message message) {
                if(loader != null){
                    loader.onError(code, message);
                }
            }
        }, aParams);
    }

    /**
     * loaderOne is used without a null check, so it must be non-null. network is stored before the
     * loader runs, so the loader can read Users.network.
     */
    public static void network(final NetworkLoad loaderOne){
        DataSource.call(new String[]{"users", "self", "network"},  new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String json) {
                Gson gson = new Gson();
                network = gson.fromJson(json, Network.class);
                loaderOne.onLoad(network);
            }

            @Override
            public void onError(int code, Message message) {
                loaderOne.onError(code, message);
            }
        }, null);
    }

    /**
     * Loads users/self and stores it in user before the callback; both callbacks allow a null
     * loader.
     */
    public static void self(final UserLoad loaderOne){
        DataSource.call(new String[]{"users", "self"},  new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String json) {
                Gson gson = new Gson();
                user = gson.fromJson(json, Users.class);
                if(loaderOne != null) {
                    loaderOne.onLoad(user);
                }
            }

            @Override
            public void onError(int code, Message message) {
                if(loaderOne != null) {
                    loaderOne.onError(code, message);
                }
            }
        }, null);
    }

    /**
     * The same phone string goes out as both phone and username in a post to users; the reply
     * becomes the static user, and the loader must be non-null.
     */
    public static void create(String phone, final UserLoad loaderOne){
        HashMap<String, String> aParams = new HashMap();
        aParams.put("phone", phone);
        aParams.put("username", phone);

        DataSource.post(new String[]{"users"},  new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String json) {
                Gson gson = new Gson();
                user = gson.fromJson(json, Users.class);
                loaderOne.onLoad(user);
            }

            @Override
            public void onError(int code, Message message) {
                loaderOne.onError(code, message);
            }
        }, aParams);
    }

    /**
     * Lists users/self/channels; the error callback is empty, so on failure the loader is never
     * called.
     */
    public static void channels(final Channel.Loader loader){
        DataSource.call(new String[]{"users", "self", "channels"},  new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String json) {
                Gson gson = new Gson();
                Channel[] channels = gson.fromJson(json, Channel[].class);
                loader.onLoad(channels);
            }

            @Override
            public void onError(int code, Message message) {

            }
        }, null);
    }

    /**
     * Time in milliseconds of the last successful recommended fetch, checked against the
     * five-minute window.
     */
    protected static long channelsRecommendedTime = 0;
    protected static Channel[] channelsRecommendedList = null;

    /**
     * Drops the cached list, so the next channelsRecommended call fetches again whatever its age;
     * the timestamp is left alone but is not read while the list is null.
     */
    public static void renew(){
        channelsRecommendedList = null;
    }

    public static void channelsRecommended(final Channel.Loader loader){
        long cTime = System.currentTimeMillis();

        // The window is 5*60*1000 = 300000 ms. After a fetch at time T, a call at T+200000 is
        // served from the cache with no request, and a call at T+300000 or later fetches again.
        // The cached array itself is handed out, so every caller gets the same instance.
        if(channelsRecommendedList != null && (cTime - channelsRecommendedTime) < 5 * 60 * 1000){
            loader.onLoad(channelsRecommendedList);
        }else {
            // The cache is only written on success. On error the loader gets the error and the
            // old list stays cached.
            DataSource.call(new String[]{"users", "self", "channels", "recommended"}, new ResponseObject.LoaderAll() {

                @Override
                public void onLoad(String json) {
                    Gson gson = new Gson();
                    channelsRecommendedList = gson.fromJson(json, Channel[].class);
                    // The timestamp is taken after parsing, so the window starts when the list is
                    // stored.
                    channelsRecommendedTime = System.currentTimeMillis();
                    loader.onLoad(channelsRecommendedList);
                }

                @Override
                public void onError(int code, Message message) {
                    loader.onError(code, message);
                }
            }, null);
        }
    }

    /**
     * Fetches users/self/subscriptions/current and parses it as an array.
     */
    public static void subscriptions(final Subscription.Loader loader){

        DataSource.call(new String[]{"users", "self", "subscriptions", "current"},  new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String json) {
                Gson gson = new Gson();
                Subscription[] subscriptions = gson.fromJson(json, Subscription[].class);
                loader.onLoad(subscriptions);
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        }, null);
    }

    /**
     * Patches the subscription that DataMain holds for packet_id with renew set to "true", the
     * text of String.valueOf(true). The reply is one Subscription, wrapped in a one-element array
     * to fit Subscription.Loader.
     */
    public static void renewSubscribe(int packet_id, final Subscription.Loader loader){
        HashMap<String, String> aParams = new HashMap();
        aParams.put("renew", String.valueOf(true));

        // Looked up in local data, not on the server; its string id becomes the last path segment.
        Subscription subscription = DataMain.instance().getSubscription(packet_id);
        DataSource.patch(new String[]{"users", "self", "subscriptions", subscription.getStringId()},  new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String json) {
                Gson gson = new Gson();
                Subscription subscription = gson.fromJson(json, Subscription.class);
                if(loader != null) {
                    loader.onLoad(new Subscription[]{subscription});
                }
            }

            @Override
            public void onError(int code, Message message) {
                if(loader != null) {
                    loader.onError(code, message);
                }
            }
        }, aParams);

    }

    /**
     * If DataMain has no subscription for packet_id, the loader gets onLoad(null) at once and no
     * request is sent. Otherwise users/self/subscriptions/{id} is deleted and the reply is wrapped
     * as in renewSubscribe.
     */
    public static void unSubscribe(int packet_id, final Subscription.Loader loader){
        Subscription subscription = DataMain.instance().getSubscription(packet_id);

        if(subscription == null){
            loader.onLoad(null);
        }else
            DataSource.delete(new String[]{"users", "self", "subscriptions", subscription.getStringId()},  new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String json) {
                Gson gson = new Gson();
                Subscription subscription = gson.fromJson(json, Subscription.class);
                if(loader != null) {
                    loader.onLoad(new Subscription[]{subscription});
                }
            }

            @Override
            public void onError(int code, Message message) {
                if(loader != null) {
                    loader.onError(code, message);
                }
            }
        });
    }

    /**
     * Unlike the other subscription calls, this posts a body of AddPacket objects, here one with
     * renew true, instead of a string map; the reply is read as an array.
     */
    public static void subscribe(int packet_id, final Subscription.Loader loader) {
        AddPacket packets[] = new AddPacket[]{
                new AddPacket(packet_id, true)
        };

        DataSource.post(new String[]{"users", "self", "subscriptions"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                Gson gson = new Gson();
                Subscription[] subscription = gson.fromJson(json, Subscription[].class);
                if(loader != null) {
                    loader.onLoad(subscription);
                }
            }
            @Override
            public void onError(int code, Message message) {
                if(loader != null) {
                    loader.onError(code, message);
                }
            }
        }, packets);
    }

    /**
     * Loads users/self/programs/recommended as a Program array.
     */
    public static void recommended(final Program.Loader loader){
        DataSource.call(new String[]{"users", "self", "programs", "recommended"},  new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String json) {
                Gson gson = new Gson();
                Program[] obj = gson.fromJson(json, Program[].class);
                if(loader != null){
                    loader.onLoad(obj);
                }
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        }, null);
    }

    /**
     * Adds a program to favorites by posting program_id. The reply is a Favorite wrapping the
     * program. Its id is copied into a new Program.Favorite on that program, so the returned
     * program carries the favorite id that favoritesDelete takes as its path segment.
     */
    public static void favorites(Program obj, final Program.LoaderOne loader){
        HashMap<String, String> aParams = new HashMap();
        aParams.put("program_id", String.valueOf(obj.id));

        DataSource.post(new String[]{"users", "self", "favorites"},  new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String json) {
                Gson gson = new Gson();
                Favorite result = gson.fromJson(json, Favorite.class);
                result.program.favorite = new Program.Favorite();
                result.program.favorite.id = result.id;
                loader.onLoad(result.program);
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        }, aParams);
    }

    /**
     * Removes favorites/{favoriteId}. If the reply holds a program, its favorite is cleared before
     * it goes to the loader; otherwise the loader receives null.
     */
    public static void favoritesDelete(final String favoriteId, final Program.LoaderOne loader){

        DataSource.delete(new String[]{"users", "self", "favorites", favoriteId},  new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String json) {
                Gson gson = new Gson();
                Favorite result = gson.fromJson(json, Favorite.class);
                if (result.program != null)
                    result.program.favorite = null;
                loader.onLoad(result.program);
            }

            @Override
            public void onError(int code, Message message) {
                if(loader != null) {
                    loader.onError(code, message);
                }
            }
        });
    }
    /**
     * Video overload: same path, but it reads the video from the reply and clears its favorite.
     * Java picks the overload by the loader's type, so passing a bare null loader does not compile
     * between the two.
     */
    public static void favoritesDelete(final String favoriteId, final Video.LoaderOne loader){
        DataSource.delete(new String[]{"users", "self", "favorites", favoriteId},  new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String json) {
                Gson gson = new Gson();
                Favorite result = gson.fromJson(json, Favorite.class);
                result.video.favorite = null;
                loader.onLoad(result.video);
            }

            @Override
            public void onError(int code, Message message) {
                if(loader != null) {
                    loader.onError(code, message);
                }
            }

        });
    }

    /**
     * Video counterpart of favorites(Program): posts video_id and stamps the new favorite id onto
     * the returned video.
     */
    public static void favorites(Video obj, final Video.LoaderOne loader){
        HashMap<String, String> aParams = new HashMap();
        aParams.put("video_id", String.valueOf(obj.id));

        DataSource.post(new String[]{"users", "self", "favorites"},  new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String json) {
                Gson gson = new Gson();
                Favorite result = gson.fromJson(json, Favorite.class);
                result.video.favorite = new Video.Favorite();
                result.video.favorite.id = result.id;
                loader.onLoad(result.video);
            }

            @Override
            public void onError(int code, Message message) {
                if(loader != null) {
                    loader.onError(code, message);
                }
            }
        }, aParams);
    }

    /**
     * Channel counterpart: posts channel_id and stamps the new favorite id onto the returned
     * channel.
     */
    public static void favorites(Channel obj, final Channel.LoaderOne loader){
        HashMap<String, String> aParams = new HashMap();
        aParams.put("channel_id", String.valueOf(obj.id));

        DataSource.post(new String[]{"users", "self", "favorites"},  new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String json) {
                Gson gson = new Gson();
                Favorite result = gson.fromJson(json, Favorite.class);

                result.channel.favorite = new Video.Favorite();
                result.channel.favorite.id = result.id;
                loader.onLoad(result.channel);
            }

            @Override
            public void onError(int code, Message message) {
                if(loader != null) {
                    loader.onError(code, message);
                }
            }
        }, aParams);
    }

    /**
     * The whole response is parsed as one Favorite, not an array, and kept in current. A null
     * loader throws on success.
     */
    public static void favorites(final Favorite.LoaderOne loader){
        DataSource.call(new String[]{"users", "self", "favorites"},  new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String json) {
                Gson gson = new Gson();
                Favorite result = gson.fromJson(json, Favorite.class);
                // current is set before the loader runs, so the loader already sees the new value
                // through Users.current.
                current = result;
                loader.onLoad(result);
            }

            @Override
            public void onError(int code, Message message) {
                if(loader != null) {
                    loader.onError(code, message);
                }
            }
        }, null);
    }

    /**
     * Body element for subscribe; the annotations give the serialized keys packet_id and renew.
     */
    static class AddPacket extends DataObject {

        @SerializedName("packet_id")
        public int packet_id;
        @SerializedName("renew")
        public boolean renew;
        public AddPacket(int packet_id, boolean renew){
            this.packet_id = packet_id;
            this.renew = renew;
        }
    }


}
