/*
 * Models a TV channel from the JSON API and runs its network calls: favorites and category lists,
 * schedule loading, stream requests and playback start. Each request goes through DataSource.call
 * with a path array and parameters; the response is parsed with Gson and handed to a Loader
 * callback, or its error is passed on. Schedule data is kept per instance in two ways.
 * loadSchedule caches a whole date window for five minutes in currentList, while guideList fetches
 * single days, merges them in allGuide and queues callers per day in callbacks. Both drop entries
 * older than the archive window and copy the result to the channel with the same id held by
 * DataMain. playBack checks access and the age gate before play requests a stream and hands its
 * URL to the player through GlobalVar actions.
 */
package ag.a24h.api.models;

import ag.a24h.PacketActivity;
import ag.a24h.R;
import ag.a24h.SettingsActivity;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.tools.DataMain;
import ag.a24h.views.PasswordDialog;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class Channel extends DataObject {
    public final static String TAG = Channel.class.getSimpleName();

    @Override
    public long getId() {
        return id;
    }

    /**
     * Compared against 18 in playBack to decide whether the parental password is asked for.
     */
    @SerializedName("age")
    public int age;

    /**
     * Days of archive the channel keeps. workList, guideList and isAvailable turn it into a cutoff
     * of now minus archived_days times 86400 seconds, and loadSchedule moves its request start
     * back by the same number of days.
     */
    @SerializedName("archived_days")
    public int archived_days;

    @SerializedName("favorite")
    public Video.Favorite favorite;

    @SerializedName("hd")
    public Boolean hd;

    @SerializedName("id")
    public int id;

    @SerializedName("icon")
    public String icon;

    @SerializedName("name")
    public String name;

    @SerializedName("screen_url")
    public String screenUrl;

    @SerializedName("schedule")
    public Schedule schedule;

    @SerializedName("num")
    public int num;

    @SerializedName("ar")
    public String ar;

    /**
     * Set to true by guideList when a requested day comes back with no entries; nothing in this
     * class resets it.
     */
    public boolean backLoad = false;

    /**
     * Schedule window cached by loadSchedule. Together with loadTime it decides whether a new
     * request is made.
     */
    protected Schedule[] currentList;
    /**
     * Merged, trimmed list last built by workList or guideList. guideList hands it to callers
     * whose day is already loaded.
     */
    private Schedule[] guides = null;
    /**
     * Days for which guideList has sent a request. A day is added before its response arrives, so
     * duplicate calls wait instead of fetching again.
     */
    private Vector<String> days = new Vector<>();
    /**
     * Playback state shared across all channels. bPlayed is set when play gets a stream response,
     * bPlayback and bPlaybackLive when playBack's stream is ready, and bPlaybackGuideLive whenever
     * playBack passes the access check.
     */
    public static boolean bPlayback = false;
    public static boolean bPlayed = false;
    public static boolean bPlaybackLive = false;
    public static boolean bPlaybackGuideLive = false;

    /**
     * Set to true each time play starts a stream request.
     */
    public static boolean startingPlayback = false;
    /**
     * Callers of guideList waiting for a day, keyed by the same day string. Each queue is removed
     * once it is served or failed.
     */
    private HashMap<String, Vector<Schedule.Loader>> callbacks = new HashMap<>();
    /**
     * Raw per-day lists from guideList. It is replaced by a TreeMap on each response so the days
     * merge in key order.
     */
    private Map<String, Schedule[]> allGuide = new HashMap<>();

    /**
     * Returns the channel object held in the first catalog, matching by id, or null when the
     * channel is not a favorite. That is the favorites slot that categories reserves and favorites
     * fills.
     */
    public static Channel fav(final Channel channel) {
        Channel[] fav = DataMain.instance().getCatalogs()[0].channels;
        for (Channel itm: fav) {
            if (itm.getId() == channel.getId())
                return itm;
        }
        return null;
    }

    /**
     * Same id scan as fav, but it reports only whether a match exists. An empty favorites array
     * gives false.
     */
    public static boolean isFav(final Channel channel) {
        boolean bRet = false;
        Channel[] fav = DataMain.instance().getCatalogs()[0].channels;
        for (Channel itm : fav) {
            if (itm.getId() == channel.getId()) {
                bRet = true;
                break;
            }
        }
        return bRet;
    }


    /**
     * Requests the user's favorite channels and hands the parsed array to the loader.
     */
    public static void favorites(Loader loader) {
        DataSource.call(new String[]{"users", "self", "channels", "favorites"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                Gson gson = new Gson();
                Channel[] all = gson.fromJson(json, Channel[].class);
                // Replaces the favorites catalog wholesale. fav and isFav read from it.
                DataMain.instance().getCatalogs()[0].channels = all;
                if (loader != null)
                    loader.onLoad(all);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null)
                    loader.onError(code, message);
            }
        }, null);
    }

    public static void categories(Categorie.Loader loader) {
        // Requests the channel categories and puts a local favorites entry in front of them.
        DataSource.call(new String[]{"channels", "categories"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                Gson gson = new Gson();
                Categorie[] all = gson.fromJson(json, Categorie[].class);

                // The array is one slot larger so the favorites category can sit at index 0. With
                // 12 server categories the result has 13, and an empty server list still yields
                // the favorites entry alone.
                Categorie[] cat = new Categorie[all.length+1];
                cat[0] = new Categorie();
                cat[0].name = WinTools.getActivity().getString(R.string.favorite);
                cat[0].id = 0;
                // Starts empty; favorites() later fills this slot's channel array.
                cat[0].channels = new Channel[0];
                int z = 1;
                for (Categorie itm: all)
                    cat[z++] = itm;

                if (loader != null)
                    loader.onLoad(cat);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null)
                    loader.onError(code, message);
            }
        }, null);
    }

    /**
     * A channel counts as accessible only when DataMain holds a channel with this id. Otherwise
     * playBack shows the packet offer.
     */
    public boolean access() {
        return DataMain.instance().get(id) != null;
    }

    public boolean exist(final String day) {
        return days.indexOf(day) != -1;
    }
    public boolean existDay(final String day) {
        return days.indexOf(day) != -1;
    }

    /**
     * Callback for requests that return a list of channels; the error side comes from
     * ResponseObject.LoaderResult.
     */
    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Channel[] list);
    }

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Channel obj);
    }

    public long loadTime = 0;

    // Drops entries that ended before the archive window and marks the first entry of each day.
    protected Schedule[] workList(Schedule[] res) {
        // With archived_days 7 the cutoff is now minus 604,800 seconds. At now = 1,000,000 an
        // entry ending at 395,199 counts as ended and one ending at 395,200 stays.
        long stopTime = System.currentTimeMillis() / 1000 - archived_days * 24 * 3600;
        String nDay = "";
        int start = 0, z2 = 0;
        for (final Schedule gdn : res) {
            if (gdn.timestamp + gdn.duration < stopTime)
                start++;
        }

        // The count is used as a prefix length, so the ended entries are expected at the front.
        // The schedule requests ask the server to sort by start.
        if (start > 0) {
            List<Schedule> itms = Arrays.asList(res);
            List<Schedule> itmsSub = itms.subList(start, res.length);
            Schedule[] res2 = new Schedule[itmsSub.size()];
            z2 = 0;
            for (Schedule iSchedule : itmsSub)
                res2[z2++] = iSchedule;

            res = res2;
        }

        // After trimming, only the first entry of each run of equal dates gets showDate. For
        // example, dates A, A, B give true, false, true.
        for (final Schedule gdn : res) {
            if (!nDay.equals(gdn.date)) {
                nDay = gdn.date;
                gdn.showDate = true;
            } else
                gdn.showDate = false;
        }

        Log.i(TAG, "Size:" + res.length);
        guides = res;

        // The channel held by DataMain may be a different object with the same id, so it is given
        // the same list.
        final Channel cnl = DataMain.instance().get(id);
        if (cnl != null)
            cnl.guides = res;

        loadTime = System.currentTimeMillis();

        return res;
    }

    /**
     * Serves currentList without a request when it is under 300,000 ms (five minutes) old. With
     * work true it first reruns workList on that list, so the archive cutoff follows the clock.
     * Otherwise it fetches a date window and caches the trimmed result.
     */
    public void loadSchedule(final Schedule.Loader loader, boolean work) {
        final long cTime = System.currentTimeMillis();

        if (currentList == null)
            work = true;

        if (cTime - loadTime < 300000L && currentList != null) {
            if (loader != null) {
                if (work)
                    loader.onLoad(workList(currentList));
                else {
                    Log.i(TAG, "loadSchedule:" + name);
                    loader.onLoad(currentList);
                }
            }
        } else {
            if (currentList != null)
                Log.i(TAG, "loadTime:" + (cTime - loadTime) + " channel: =" + id);

            Date date = new Date();
            long current = System.currentTimeMillis()/1000;
            Log.i(TAG, "loadSchedule start:" + System.currentTimeMillis()/1000);
            Log.i(TAG, "loadSchedule start:" + current);
            // Shifts now by TimeFunc.gmt2() before splitting it into whole days.
            current = current - TimeFunc.gmt2();
            Log.i(TAG, "loadSchedule start:" + current);
            // Uses the whole-day index D = current / 86400. The window runs from the start of day
            // D - archived_days - 1 to one second before day D + 2, both moved back by the user's
            // UTC offset. With D = 100, archived_days 3 and an offset of 10,800, start is 96 ×
            // 86,400 − 10,800 = 8,283,600 and end is 102 × 86,400 − 10,800 − 1 = 8,801,999.
            long endDate = ((long)Math.round((current/(60*60*24))+2))*24*3600-Users.user.timezone_utcoffset-1;
            long startDate = ((long)Math.round((current/(60*60*24))-archived_days-1))*24*3600-Users.user.timezone_utcoffset;

            Log.i(TAG, "loadSchedule start:" + TimeFunc.dateFormat().format(startDate*1000) + "| " + startDate + " end:" + TimeFunc.dateFormat().format(endDate*1000) + " | " +  endDate + " time:" +date.getTime() + " gmt:" + TimeFunc.gmt2());

            Map<String, String> param = new HashMap<>();
            param.put("channels_id", String.valueOf(id));
            param.put("sort", "start");
            param.put("start", String.valueOf(startDate));
            param.put("end", String.valueOf(endDate));

            DataSource.call(new String[]{"channels", String.valueOf(id), "schedule"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String json) {
                    Gson gson = new Gson();
                    Schedule[] list = gson.fromJson(json, Schedule[].class);

                    // workList trims the list and also stores it in guides and on DataMain's copy
                    // of the channel.
                    currentList = workList(list);
                    loadTime = System.currentTimeMillis();

                    if (loader != null)
                        loader.onLoad(currentList);
                }

                @Override
                public void onError(int code, Message message) {
                    if (loader != null)
                        loader.onError(code, message);
                }
            }, param);
        }
    }

    /**
     * Registers the caller for the day first. It then sends a request for that day, or serves the
     * merged guides if the day is already stored, or leaves the caller queued while a request for
     * the day is pending. Callers receive the merged list of all loaded days, not only the
     * requested one.
     */
    public void guideList(final String day, final Schedule.Loader loader) {
        int nSrc = days.indexOf(day);

        Vector<Schedule.Loader> old = callbacks.get(day);
        if (old == null) {
            Vector<Schedule.Loader> newCall = new Vector<>();
            newCall.add(loader);
            callbacks.put(day, newCall);
        } else
            old.add(loader);

        // A day is fetched only once. It goes into days before the response arrives, so a second
        // call for the same day while the first is pending stays queued until that response.
        if (guides == null || nSrc == -1){
            Map<String, String> param = new HashMap<>();
            param.put("channels_id", String.valueOf(id));
            param.put("sort", "start");
            param.put("date", day);

            days.add(day);

            DataSource.call(new String[]{"channels", String.valueOf(id), "schedule"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(final String json) {
                    Gson gson = new Gson();
                    Schedule[] list = gson.fromJson(json, Schedule[].class);
                    String nDay = "";

                    if (list.length == 0)
                        backLoad = true;

                    allGuide.put(day, list);

                    // Copying into a TreeMap orders the days by their key strings. The
                    // concatenation below then runs day by day in that order, whichever day
                    // arrived last.
                    allGuide = new TreeMap<>(allGuide);
                    Iterator it = allGuide.entrySet().iterator();
                    int z = 0;
                    ArrayList<Schedule> all = new ArrayList<>();
                    while (it.hasNext()) {
                        z++;
                        Map.Entry pairs = (Map.Entry)it.next();
                        Log.i(TAG, z + " Show:" + pairs.getKey());

                        List<Schedule> merged = new ArrayList<>(Arrays.asList((Schedule[])pairs.getValue()));
                        all.addAll(merged);
                    }

                    Schedule[] res = new Schedule[all.size()];
                    for (z = 0; z < all.size(); z++)
                        res[z] = all.get(z);

                    // Same archive cutoff as workList. Here showDate is set only on entries that
                    // have not ended; ended ones are counted for the prefix cut.
                    long stopTime = System.currentTimeMillis() / 1000 - archived_days * 24 * 3600;
                    int start = 0, z2 = 0;

                    for (final Schedule gdn : res) {
                        if (gdn.timestamp + gdn.duration < stopTime) {
                            start++;
                        } else {
                            if (!nDay.equals(gdn.date)) {
                                nDay = gdn.date;
                                gdn.showDate = true;
                            } else
                                gdn.showDate = false;
                        }
                    }

                    if (start > 0) {
                        List<Schedule> itms = Arrays.asList(res);
                        List<Schedule> itmsSub = itms.subList(start, res.length);
                        Schedule[] res2 = new Schedule[itmsSub.size()];
                        z2 = 0;
                        for (Schedule iSchedule : itmsSub)
                            res2[z2++] = iSchedule;

                        res = res2;
                    }

                    Log.i(TAG, "Size:" + res.length);
                    // The merged, trimmed list goes to guides and to DataMain's channel with this
                    // id. It is also what each queued caller receives.
                    list = res;
                    guides = list;

                    final Channel cnl = DataMain.instance().get(id);
                    if (cnl != null)
                        cnl.guides = list;

                    try {
                        // Serves every caller queued for this day, including ones added while the
                        // request was pending.
                        Vector<Schedule.Loader> allList = callbacks.get(day);
                        if (allList != null) {
                            for (final Schedule.Loader call : allList) {
                                call.onLoad(list);
                            }

                            callbacks.remove(day);
                        }
                    } catch (Exception e) {
                    }
                }

                // On an error the day is no longer counted as fetched, so it is requested again,
                // and its queued callbacks get the error.
                @Override
                public void onError(int code, Message message) {
                    days.remove(day);
                    Vector<Schedule.Loader> allList = callbacks.remove(day);
                    if (allList != null)
                        for (final Schedule.Loader call : allList)
                            call.onError(code, message);
                }
            }, param);
        } else if (allGuide.containsKey(day)) {
            try {
                Vector<Schedule.Loader> allList = callbacks.get(day);
                if (allList != null) {
                    for (final Schedule.Loader call : allList) {
                        call.onLoad(guides);
                    }

                    callbacks.remove(day);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Fetches a single channel by id without touching any cache.
     */
    public static void one(final int channel_id, final LoaderOne loader) {
        DataSource.call(new String[]{"channels", String.valueOf(channel_id)}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                Gson gson = new Gson();
                final Channel channel = gson.fromJson(json, Channel.class);

                if (loader != null)
                    loader.onLoad(channel);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null)
                    loader.onError(code, message);
            }
        }, null);
    }

    /**
     * Fetches the channel first so its name is available for the packet dialog title. Failures are
     * dropped silently.
     */
    public static void accessMessage(final int channel_id) {
        Channel.one(channel_id, new Channel.LoaderOne() {
            @Override
            public void onLoad(Channel obj) {
                obj.accessMessage();
            }

            @Override
            public void onError(int code, Message message) {
            }
        });
    }

    /**
     * Offers the packets that contain this channel. Choosing one opens PacketActivity with the
     * chosen position as packet_id; the channel id is the request code, so the result can be tied
     * to the channel.
     */
    private void accessMessage() {
            packets(new Subscription.Packet.Loader() {
            @Override
            public void onLoad(final Subscription.Packet[] list) {
                String sTitle = WinTools.getActivity().getResources().getString(R.string.new_packets, name);

                WinTools.select(sTitle, list, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent myIntent = new Intent(WinTools.getActivity(), PacketActivity.class);
                        myIntent.putExtra("packet_id", which);
                        WinTools.getActivity().startActivityForResult(myIntent, (int) getId());

                    }
                });
           }

            @Override
            public void onError(int code, Message message) {
            }
        });
    }

    public static class Favorite extends DataObject {
        @SerializedName("id")
        public String id;

        @SerializedName("created_at")
        public String created_at;
    }

    /**
     * Requests the packets that include this channel and passes the parsed array or the error on.
     */
    private void packets(final Subscription.Packet.Loader loader) {
        DataSource.call(new String[]{"channels", String.valueOf(id), "packets"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                Gson gson = new Gson();
                Subscription.Packet[] packets = gson.fromJson(json, Subscription.Packet[].class);

                if (loader != null)
                    loader.onLoad(packets);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null)
                    loader.onError(code, message);
            }
        }, null);
    }

    /**
     * Stream response. The server returns one URL per transport, and play or playHLS copies the
     * one matching the chosen type into url.
     */
    public static class Stream extends DataObject {
        @SerializedName("local")
        String local;

        @SerializedName("local_low")
        String local_low;

        @SerializedName("hls")
        public String hls;

        @SerializedName("img")
        public String img;

        @SerializedName("history")
        public History history;

        @SerializedName("type")
        public String type;

        public String url;

        public static class StreamType extends DataObject {
            @SerializedName("id")
            public int id;

            @Override
            public long getId() {
                return id;
            }
            @SerializedName("name")
            public String name;

            @SerializedName("key")
            public String key;

            @SerializedName("description")
            public String description;

            private StreamType(final int id, final String name, final String key, final String description) {
                this.id = id;
                this.key = key;
                this.name = name;
                this.description = description;
            }

        }

        /**
         * Selectable transports. Each key matches a Stream field name, and the id is what the
         * stream_type preference stores.
         */
        public static StreamType[] list = new StreamType[] {
                new StreamType(1, "HLS", "hls", "наибольшая совместимость со всеми устройствами"),
                new StreamType(2, "UDP сжатый", "local_low", "оптимальное качество, низкие требования к скорости сети"),
                new StreamType(3, "UDP оригинальный", "local", "наивысшее качество, высокие требования к скорости сети"),
        };

        public static Stream current;

        /**
         * Stores the id cut to int and returns the type resolved from it, so an unknown id comes
         * back as the first entry.
         */
        public static StreamType setStreamType(final long id) {
            GlobalVar.GlobalVars().setPrefInt("stream_type", (int)id);
            return streamType();
        }

        /**
         * Reads stream_type with a default of 1. An id not found in list falls back to list[0],
         * the HLS entry.
         */
        public static StreamType streamType() {
            int id = GlobalVar.GlobalVars().getPrefInt("stream_type", 1);
            for(StreamType type : list) {
                if (type.getId() == id)
                    return type;
            }
            return list[0];
        }

        public static class History extends DataObject {
            @SerializedName("id")
            public String id;

            @SerializedName("seconds")
            public int seconds;

            @SerializedName("viewed_at")
            public String viewed_at;
        }

        /**
         * Sends the playback position in seconds to the history entry. When history is null
         * nothing is sent and the loader is never called.
         */
        public void patch(final Long time, final LoaderOne loader) {
            HashMap<String, String> aParams = new HashMap<>();
            aParams.put("seconds",String.valueOf(time));

            if (history != null)
                DataSource.patch(new String[]{"users", "self", "history", history.id}, new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String json) {
                        Gson gson = new Gson();
                        Stream one = gson.fromJson(json, Stream.class);

                        loader.onLoad(one);
                    }

                    @Override
                    public void onError(int code, Message message) {
                        loader.onError(code, message);
                    }
                }, aParams);
        }


         public interface LoaderOne extends ResponseObject.LoaderResult {
            void onLoad(Stream obj);
        }
    }

    /**
     * Saves the channel in the channel preference and requests the stream with the stored
     * transport type. It then sets url from the field named by that type's key. ts is sent only
     * when positive, so 0 asks for the live position.
     */
    public void play(final boolean history, final long ts, final Stream.LoaderOne loader) {
        startingPlayback = true;

        GlobalVar.GlobalVars().setPrefInt("channel", id);

        HashMap<String, String> aParams = new HashMap<>();
        if (ts > 0)
            aParams.put("ts", String.valueOf(ts));

        aParams.put("history", String.valueOf(history));
        aParams.put("type", Stream.streamType().key);

        // These actions fire before the request is sent, whatever its outcome.
        GlobalVar.GlobalVars().action("stop",0);
        GlobalVar.GlobalVars().action("createPlayer",0);

        DataSource.call(new String[]{"channels", String.valueOf(id), "stream"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                bPlayed = true;

                Gson gson = new Gson();
                Stream stream = gson.fromJson(json, Stream.class);

                // The type is read again when the response arrives. Each key in the built-in list
                // matches one case.
                switch (Stream.streamType().key) {
                    case "hls":
                        stream.url = stream.hls;
                        break;
                    case "local_low":
                        stream.url = stream.local_low;
                        break;
                    case "local":
                        stream.url = stream.local;
                        break;
                }

                loader.onLoad(stream);
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        }, aParams);
    }

    /**
     * Same request as play, but always HLS and without player actions, preferences or playback
     * flags.
     */
    public void playHLS(final boolean history, final long ts, final Stream.LoaderOne loader) {
        HashMap<String, String> aParams = new HashMap<>();
        if (ts > 0)
            aParams.put("ts", String.valueOf(ts));

        aParams.put("history", String.valueOf(history));
        aParams.put("type", "hls");

        DataSource.call(new String[]{"channels", String.valueOf(id), "stream"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                Gson gson = new Gson();
                Stream stream = gson.fromJson(json, Stream.class);
                stream.url = stream.hls;
                loader.onLoad(stream);
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        }, aParams);
    }

    /**
     * Returns true only when a stream request is sent in this call. Without access it shows the
     * packet offer and returns false. For age 18 or more outside the AgeTime window it asks for
     * the parental password and returns false; a valid password records the access time and calls
     * playBack again.
     */
    public boolean playBack(final long startStamp, final boolean playbackGuideLive) {
        boolean bCall = false;

        if (!access()) {
            accessMessage();
        } else {
            bPlaybackGuideLive = playbackGuideLive;

            if (age >= 18 && !AgeTime.access()) {
                SettingsActivity.accessPassword(WinTools.getActivity().getString(R.string.parent_control), new PasswordDialog.PasswordDialogAccess(){
                    @Override
                    public void onAccessDialog(final String password, final boolean bValid) {
                        if (bValid) {
                            AgeTime.setAccessTime();
                            playBack(startStamp, playbackGuideLive);
                        } else {
                            Toasty.error(WinTools.getActivity(), WinTools.getActivity().getString(R.string.parent_control_error)).show();
                            GlobalVar.GlobalVars().action("hideControls", 0, null);
                            GlobalVar.GlobalVars().action("backMain", 0, null);
                        }
                    }
                });
            } else {
                GlobalVar.GlobalVars().actionMain("channel", Channel.this.id);

                // A start stamp that TimeFunc.checkNow accepts as now is sent as 0, so play asks
                // for the live position.
                final long ipos = TimeFunc.checkNow(startStamp) ? 0 : startStamp;
                play(true, ipos, new Stream.LoaderOne() {
                    @Override
                    public void onLoad(Stream obj) {
                        Stream.current = obj;
                        // Live is judged on the caller's startStamp, not on ipos.
                        bPlaybackLive = startStamp == 0;
                        bPlayback = true;

                        GlobalVar.GlobalVars().setPrefInt("last_channel", Channel.this.id);
                        GlobalVar.GlobalVars().action("playUrl", ipos, obj);
                    }

                    @Override
                    public void onError(int code, Message message) {
                    }
                });
                bCall = true;
            }
        }
        return bCall;
    }

    /**
     * True only for a timestamp that is not in the future and not before the archive cutoff. With
     * archived_days 7 and now 1,000,000 the cutoff is 395,200: 400,000 is available, 390,000 is
     * too old and 1,000,100 is in the future.
     */
    public boolean isAvailable(long timestamp) {
        boolean res = false;
        if (timestamp <= System.currentTimeMillis() / 1000) {
            long moment = System.currentTimeMillis() / 1000 - archived_days * 24 * 3600;

            if ((timestamp - moment) >= 0) res = true;
        }
        return res;
    }

}
