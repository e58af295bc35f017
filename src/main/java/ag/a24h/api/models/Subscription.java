/*
 * Gson model for a user's subscription, with nested types for its packet, videos and pauses.
 * Packet also has static requests for the packet list and for a single packet, and keeps the
 * fetched list in a shared array. From that array it counts how many add-on packets the user's
 * base subscription offers. Its toString gives a localized price label.
 */
package ag.a24h.api.models;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.tools.DataMain;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.WinTools;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class Subscription extends DataObject {
    @SerializedName("id")
    public String id;

    @SerializedName("start_at")
    public String startAt;
    @SerializedName("end_at")
    public String endAt;
    @SerializedName("renew")
    public Boolean renew;
    @SerializedName("is_paused")
    public Boolean isPaused;

    @SerializedName("packet")
    public Packet packet;
    @SerializedName("videos")
    public Video[] videos;
    /**
     * The Java name is capitalized while the JSON key is pauses; Gson maps them through the
     * annotation, so renaming the field does not affect parsing.
     */
    @SerializedName("pauses")
    public Pause[] Pauses;

    public String getStringId() {
        return id;
    }

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Subscription obj);
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Subscription[] list);
    }

    private static class Pause extends DataObject {
        @SerializedName("id")
        public String id;
        @SerializedName("start_at")
        public String startAt;
        @SerializedName("end_at")
        public String endAt;
    }

    /**
     * Separate from the top-level Video model; only id and name are parsed here.
     */
    public static class Video extends DataObject {
        @SerializedName("id")
        public int id;
        @SerializedName("name")
        public String name;
    }

    public static class Packet extends DataObject {
        @SerializedName("id")
        public int id;
        @SerializedName("name")
        public String name;
        @SerializedName("description")
        public String description;
        @SerializedName("price")
        public float price;

        @SerializedName("base")
        public Boolean base;
        @SerializedName("channels")
        public Channel[] channels;
        /**
         * Packets that can be taken together with this one, filled when the list is fetched with
         * includes=availables.
         */
        @SerializedName("available")
        public Packet[] available;

        /**
         * Set by packets() and read by tariffs(); null until the first successful fetch.
         */
        public static Packet[] packets;

        @Override
        public long getId() {
            return id;
        }

        /**
         * Finds the cached packet whose id matches the base subscription's packet and counts its
         * available packets that are not base packets. Returns 0 when packets have not been
         * fetched or DataMain has no base subscription. If several cached packets share that id,
         * each one adds to the count.
         */
        public static int tariffs() {
            int z = 0;
            Subscription base = DataMain.instance().getBase();
            if(packets != null && base != null) {
                for (Packet itm : packets) {
                    if( itm.getId() == base.packet.getId()) {
                        for (Packet itm2 : itm.available) {
                            if(itm2.base == false) z++;
                        }
                    }
                }
            }
            return z;
        }

        public interface Loader extends ResponseObject.LoaderResult {
            void onLoad(Packet[] list);
        }

        public interface LoaderOne extends ResponseObject.LoaderResult {
            void onLoad(Packet obj);
        }


        public static void packets(final Packet.Loader load) {
            HashMap<String,String> aParams = new HashMap<String,String>();
            // Asks the server to embed each packet's available list, which tariffs() reads.
            aParams.put("includes","availables");
            DataSource.call(new String[]{"packets"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String json) {
                    Gson gson = new Gson();
                    packets = gson.fromJson(json, Packet[].class);
                    load.onLoad(packets);
                }
                @Override
                public void onError(int code, Message message) {
                    load.onError(code, message);
                }
            }, aParams);
        }

        /**
         * The parameter map stays empty, so unlike packets() no includes are requested.
         */
        public static void packetsOne(long id, final Packet.LoaderOne load) {
            HashMap<String,String> aParams = new HashMap<String,String>();
            DataSource.call(new String[]{"packets",String.valueOf(id)}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String json) {
                    Gson gson = new Gson();
                    Packet  packet = gson.fromJson(json, Packet.class);
                    load.onLoad(packet);
                }
                @Override
                public void onError(int code, Message message) {
                    load.onError(code, message);
                }
            }, aParams);
        }

        @Override
        public String toString() {
            // Base packets use the tariff label and others the packet label; both get name and
            // price as format arguments.
            return base ?
                    WinTools.getActivity().getString(R.string.settings_tariff_price, name, price) :
                    WinTools.getActivity().getString(R.string.settings_packet_price, name, price);
        }
    }
}
