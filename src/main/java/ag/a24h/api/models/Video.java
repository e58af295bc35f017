/*
 * Holds one catalogue video as parsed by Gson from the API, plus the requests that load videos,
 * streams, sources, filters and packets. Each request goes through DataSource.call with a path
 * array, parses the JSON reply with Gson and passes the result or the error code to a loader
 * callback. The static fields sources and all cache the last lists loaded by sources() and
 * filters(), and exist reads sources, so it needs sources() to have succeeded first. one() runs
 * init() on each loaded video so its episodes know the video id that Episode.one puts in its
 * request path. seasons, getList and Season.episodes group the episodes array by season number.
 */
package ag.a24h.api.models;

import ag.a24h.PacketActivity;
import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.system.Countrie;
import ag.a24h.api.models.system.Genre;
import ag.a24h.api.models.system.Image;
import ag.a24h.api.models.system.Play;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.WinTools;

import android.content.DialogInterface;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class Video extends Play {
    /**
     * Filled by sources() on success and null before that; exist loops over it, so it must be
     * loaded first.
     */
    public static Source[] sources;
    /**
     * Filled by filters() on success.
     */
    protected static Filter[] all;

    @SerializedName("title")
    public String name;

    @SerializedName("original")
    public String original;

    @SerializedName("short")
    public String shortDescription;

    @SerializedName("year")
    public String year;

    @SerializedName("age")
    public int age;

    @SerializedName("rating")
    public float rating;

    @SerializedName("sport")
    public String sport;

    @SerializedName("rating_kinopoisk")
    public float ratingKinopoisk;

    @SerializedName("rating_imdb")
    public float ratingIMDB;

    // Изображения
    @SerializedName("img")
    public Image[] img;

    @SerializedName("genres")
    public Genre[] genres;

    @SerializedName("countries")
    public Countrie[] countries;

    @SerializedName("favorite")
    public Favorite favorite;

    @SerializedName("source")
    public Source source;

    @SerializedName("episodes")
    public Episode[] episodes;

    public String getImage(){
        // Falls back to an empty string when there are no images, so callers get a non-null
        // string.
        return img == null || img.length == 0 ? "" : img[0].src;
    }
    public String getImageType(){
        // Unlike getImage this has no guard, so img must hold at least one entry.
        return img[0].type;
    }

    /**
     * Requests videos/<id>/stream; a time above zero goes as the ts parameter, and zero or less
     * sends no parameters. The reply is parsed as an Episode.Stream, and errors pass to the loader
     * unchanged.
     */
    public void stream(long time, final Episode.Stream.LoaderOne loader) {
        HashMap<String, String> aParams = new HashMap<>();
        if(time > 0)
            aParams.put("ts", String.valueOf(time));
        DataSource.call( new String[]{"videos", String.valueOf(id), "stream"} , new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(final String json) {
                Gson gson = new Gson();
                Episode.Stream one = gson.fromJson(json, Episode.Stream.class);
                loader.onLoad(one);
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        } , aParams);
    }

    /**
     * Collects distinct season numbers in a map whose key and value are equal, so repeated seasons
     * count once and count ends equal to the map size. Each Season gets a back-reference to this
     * video, and the array is then sorted ascending by number. Null episodes give an empty array.
     */
    public Season[] seasons() {
        HashMap<Integer, Integer> seasons = new HashMap<>();
        int count = 0;
        if(episodes != null)
        for(Episode itm : episodes) {
            if(seasons.get(itm.season) == null) {
                seasons.put(itm.season, itm.season);
                count++;
            }
        }

        Season[] res = new Season[count];
        int j = 0;
        for(Map.Entry<Integer, Integer> entry : seasons.entrySet()){
            Season s = new Season();
            s.n = entry.getValue();
            s.self = this;
            res[j++] = s;
        }

        // A gnome sort: after swapping an out-of-order pair it steps back one place to recheck the
        // previous pair; at index 0 the double decrement stops at -1 and the loop's i++ returns it
        // to 0. Example [3,1,2]: swap at 0 gives [1,3,2], recheck 0, swap at 1 gives [1,2,3],
        // recheck 0 and 1, done.
        for(int i = 0 ; i < res.length-1 ; i++){
            if(res[i].n > res[i+1].n) {
                Season temp = res[i+1];
                    res[i+1] = res[i];
                    res[i] = temp;
                if(--i >= 0)
                    i--;
            }
        }
        return res;
    }

    /**
     * Returns the episode whose id matches, otherwise the first episode as a fallback; null comes
     * back only when there are no episodes.
     */
    public Episode get(long episode_id) {

        if(episodes == null || episodes.length == 0)
           return null;

        for(Episode itm : episodes)
            if(itm.getId() == episode_id)
                return itm;

        return episodes[0];

    }

    /**
     * Counts the matches first so the result array has exactly the right size, then fills it in a
     * second pass. episodes must be non-null here, and an unknown season gives an empty array.
     */
    public Episode[] getList(long season) {
        int count = 0;
        for(Episode s : episodes) {
            if(s.season == season)
                count++;
        }

        Episode[] list = new Episode[count];
        count = 0;
        for(Episode itm : episodes) {
            if(itm.season == season)
                list[count++] = itm;
        }

        return list;
    }


    /**
     * One season number tied to its video; getId returns the number so the season can serve as a
     * list item.
     */
    public static class Season extends DataObject {
        // номер сезоан
        public int n;
        /**
         * Set by seasons(); episodes() reads self.episodes, so a Season built elsewhere needs this
         * field set first.
         */
        public Video self;

        public long getId() {
            return n;
        }

        /**
         * Same two-pass count-then-fill as getList, filtered by this season's number.
         */
        public Episode[] episodes() {
            int count = 0;
            for(Episode s : self.episodes) {
                if(s.season == n)
                    count++;
            }

            Episode[] res = new Episode[count];
            count = 0;
            for(Episode itm : self.episodes) {
                if(itm.season == n)
                    res[count++] = itm;
            }

            return res;
        }
    }

    public static class Episode extends Play {

        // для установки потока берется через родителя

        @SerializedName("title")
        public String name;
        // Номер серии
        @SerializedName("series")
        public int series;
        @SerializedName("season")
        public int season;
        @SerializedName("original")
        public String original;
        @SerializedName("list_title")
        public String title;
        @SerializedName("img")
        public String img;

        /**
         * Filled by Video.init after Video.one loads the video; one() builds its request path from
         * it.
         */
        public int video_id;

        /**
         * Requests videos/<video_id>/episodes/<id>/stream, with ts added only when time is above
         * zero, as in Video.stream.
         */
        public void one(long time, final Stream.LoaderOne loader) {
            HashMap<String, String> aParams = new HashMap<>();
            if(time > 0)
                aParams.put("ts", String.valueOf(time));

            DataSource.call( new String[]{"videos", String.valueOf(video_id), "episodes", String.valueOf(id), "stream"} , new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(final String json) {
                    Gson gson = new Gson();
                    Stream one = gson.fromJson(json, Stream.class);
                    loader.onLoad(one);
                }

                @Override
                public void onError(int code, Message message) {
                    loader.onError(code, message);
                }
            } , aParams);
        }


        public static class Stream extends DataObject {
            // ссылка хлс для показа
            @SerializedName("hls")
            public String hls;

            // время с которого играется ссылка
            @SerializedName("from")
            public int from;

            // время до какого играется ссылка
            @SerializedName("to")
            public int to;

            // изображение куска ссылки
            @SerializedName("img")
            public String img;

            // тип потока
            @SerializedName("type")
            public String type;

            /**
             * Needed by patch, which sends no request when this is null.
             */
            @SerializedName("history")
            public History history;


            public static class History extends DataObject {

                // ID записи истории
                @SerializedName("id")
                public String id;

                // сколько просмотрено секунд
                @SerializedName("seconds")
                public int seconds;

                // когда было просмотрено
                @SerializedName("viewed_at")
                public String viewed_at;

            }

            /**
             * Sends the watched seconds to users/self/history/<history.id> and parses the reply as
             * a Stream. With no history record nothing is sent and the loader is never called.
             */
            public void patch(final Long time, final Stream.LoaderOne loader) {
                HashMap<String, String> aParams = new HashMap<>();
                aParams.put("seconds", String.valueOf(time));
                if(history != null)
                    DataSource.patch( new String[]{"users", "self", "history", history.id} , new ResponseObject.LoaderAll() {
                        @Override
                        public void onLoad(final String json) {
                            Gson gson = new Gson();
                            Stream one = gson.fromJson(json, Stream.class);
                            loader.onLoad(one);
                        }

                        @Override
                        public void onError(int code, Message message) {
                            loader.onError(code, message);
                        }

                    } , aParams);
            }


            public interface LoaderOne extends ResponseObject.LoaderResult {
                void onLoad(final Stream stream);
            }
        }
    }

    /**
     * Linear search of the cached sources by id that stops at the first match.
     */
    public static boolean exist(int source_id) {
        boolean res = false;
        for(Source itm: sources)
            if(itm.getId() == source_id) {
                res = true;
                break;
            }

        return res;
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(final Video[] videoItems);
    }

    // аккаунт видео
    public static class Source extends DataObject {

        @SerializedName("id")
        public int id;

        @SerializedName("img")
        public String img;

        @SerializedName("title")
        public String name;

        public long getId() {
            return id;
        }

        /**
         * Loads the packets offered for this source; a null loader is allowed and the result is
         * dropped.
         */
        private void packets(final Subscription.Packet.Loader loader) {
            DataSource.call( new String[]{"videos", "sources", String.valueOf(id), "packets"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(final String json) {
                    Gson gson = new Gson();
                    Subscription.Packet[] packets = gson.fromJson(json, Subscription.Packet[].class);
                    if(loader != null)
                        loader.onLoad(packets);
                }

                @Override
                public void onError(int code, Message message) {
                    if(loader != null)
                        loader.onError(code, message);
                }
            } , null);
        }

        public interface Loader extends ResponseObject.LoaderResult {
            void onLoad(final Source[] list);
        }

    }


    /**
     * Present only when the video is in favorites; toggleFavorite deletes by its id when it is
     * set.
     */
    public static class Favorite extends DataObject {

        // ID Избранного
        @SerializedName("id")
        public String id;

        // кода было добавлено в избранное
        @SerializedName("created_at")
        public String created_at;

    }

    /**
     * Loads the packets for this video's source, so source must be non-null. A null or empty list
     * shows an alert; otherwise a selection dialog opens PacketActivity for the chosen entry.
     * Errors are ignored.
     */
    public void accessMessage() {
        source.packets( new Subscription.Packet.Loader() {

            @Override
            public void onLoad(final Subscription.Packet[] list) {
                String sTitle = WinTools.getActivity().getResources().getString(R.string.new_packets_video, source.name);

                if(list == null || list.length == 0)
                    WinTools.alert("Ошибка", "Нет доступных пакетов" , new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {

                        }
                    });
                else
                    WinTools.select(sTitle, list,  new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            Intent myIntent = new Intent(WinTools.getActivity(), PacketActivity.class);
                            // The listener's int argument is stored under packet_id as it is.
                            myIntent.putExtra("packet_id", item);
                            WinTools.getActivity().startActivityForResult(myIntent, 0);
                        }});
            }

            @Override
            public void onError(int code, Message message) {

            }
        });


    }

    /**
     * Caches the reply in the static sources before calling the loader, so exist works by the time
     * the loader runs.
     */
    public static void sources(final Source.Loader loader) {
        DataSource.call( new String[]{"users", "self", "videos"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(final String json) {
                Gson gson = new Gson();
                sources = gson.fromJson(json, Source[].class);
                if(loader != null)
                    loader.onLoad(sources);
            }

            @Override
            public void onError(int code, Message message) {
                if(loader != null)
                    loader.onError(code, message);
            }
        } , null);
    }

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(final Video video);
    }

    /**
     * Caches the reply in all before calling the loader, which may be null.
     */
    public static void filters(final Filter.Loader loader) {
        DataSource.call( new String[]{"videos", "filters"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(final String json) {
                Gson gson = new Gson();
                all = gson.fromJson(json, Filter[].class);
                if (loader != null)
                    loader.onLoad(all);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null)
                    loader.onError(code, message);
            }
        } , null);
    }

    /**
     * Copies this video's id into every episode so each can build its own stream URL; a video
     * without episodes has none to fill.
     */
    protected void init() {
        if(episodes != null)
        for(Episode itm : episodes)
            itm.video_id = id;
    }
    /**
     * Unlike sources() and filters(), this calls loader without a null check, so a loader is
     * required.
     */
    public static void one(long filmID, final LoaderOne loader) {
        DataSource.call( new String[]{"videos", String.valueOf(filmID) }, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(final String json) {
                Gson gson = new Gson();
                Video one = gson.fromJson(json, Video.class);
                // Must run before delivery so each episode can build its stream path from
                // video_id.
                one.init();
                loader.onLoad(one);
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        } , null);
    }

    /**
     * Deletes the favorite by its id when one is set, otherwise adds this video; either result is
     * passed on, and a null loader is allowed.
     */
    public void toggleFavorite(final LoaderOne loader) {
        if(favorite != null )
            Users.favoritesDelete(favorite.id, new LoaderOne () {
                @Override
                public void onLoad(final Video obj) {
                    if (loader != null)
                        loader.onLoad(obj);
                }

                @Override
                public void onError(int code, Message message) {
                    if (loader != null)
                        loader.onError(code, message);
                }
            });
        else
            Users.favorites(this, new LoaderOne () {
                @Override
                public void onLoad(final Video obj) {
                    if (loader != null)
                        loader.onLoad(obj);
                }

                @Override
                public void onError(int code, Message message) {
                    if (loader != null)
                        loader.onError(code, message);
                }
            });

    }
}
