/*
 * Model for a catalogue program parsed by Gson, with requests for one program, its schedule, the
 * user's favourite programs and the combined list of program and video filters. Each request goes
 * through DataSource with a path array, parses the JSON reply and hands the result to a loader.
 * Two static arrays keep results between calls: currents for favourites and all for filters.
 * toggleFavorite chooses between removing and adding a favourite depending on whether the favorite
 * object is present, and delegates the call to Users.
 */
package ag.a24h.api.models;

import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.system.Countrie;
import ag.a24h.api.models.system.Genre;
import ag.a24h.api.models.system.Image;
import ag.a24h.api.models.system.Sport;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class Program extends DataObject {
    @SerializedName("id")
    public int id;
    @SerializedName("title")
    public  String name;
    @SerializedName("short")
    public  String shortDescription;
    @SerializedName("description")
    public  String description;
    @SerializedName("year")
    public  String year ;
    @SerializedName("age")
    public int age;
    @SerializedName("rating")
    public float rating;
    @SerializedName("rating_imdb")
    public float ratingIMDB;
    @SerializedName("rating_kinopoisk")
    public float ratingKinopoisk;
    @SerializedName("sport")
    public Sport sport;
    @SerializedName("img")
    public  Image[] img;
    @SerializedName("countries")
    public  Countrie[] countries;
    @SerializedName("genres")
    public  Genre[] genres;
    /**
     * Present when the program is already a favourite; removal sends this object's id, not the
     * program id.
     */
    @SerializedName("favorite")
    public Favorite favorite;

    public static Program[] currents;

    /**
     * Package-private and shared. It holds the program filters alone between the two replies of
     * filters(), and the merged program and video filters once both have arrived.
     */
    static Filter[] all;

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Program one);
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Program[] list);
    }

    @Override
    public long getId() {
        return id;
    }

    /**
     * Returns the first image's src, or "" when the array is empty or the program has no "img"
     * key.
     */
    public String getImage() {
        return img == null || img.length == 0 ? "" : img[0].src;
    }

    public static class Favorite extends DataObject {
        @SerializedName("id")
        public String id;
        @SerializedName("created_at")
        public String created_at;
    }

    /**
     * Requests programs/{id}/schedule for this program; load is called without a null check when
     * the reply arrives.
     */
    public void schedule(final Schedule.Loader load) {
        DataSource.call(new String[]{"programs",String.valueOf(id),"schedule"}, new ResponseObject.LoaderAll(){
            @Override
            public void onLoad(String json) {
                Gson gson = new Gson();
                Schedule[] data = gson.fromJson(json, Schedule[].class);
                load.onLoad(data);
            }
            @Override
            public void onError(int code, Message message) {}
        },null);

    }

    /**
     * Runs two requests in sequence: program filters first, then video filters through
     * Video.filters, and load receives the merged array only after both replies. With 3 program
     * filters and 2 video filters the result has 5 elements, indexes 0 to 2 from programs and 3 to
     * 4 from videos.
     */
    public static void filters(final Filter.Loader load) {
        DataSource.call(new String[]{"programs","filters"}, new ResponseObject.LoaderAll(){
            @Override
            public void onLoad(String json) {
                Gson gson = new Gson();
                all = gson.fromJson(json, Filter[].class);
                Video.filters(new Filter.Loader(){
                    @Override
                    public void onLoad(Filter[] list) {
                        // A new array is built because Java arrays cannot grow, and z carries on
                        // across both loops so video filters start right after the last program
                        // filter.
                        Filter[] alls = new Filter[list.length + all.length];
                        int z = 0;
                        for(Filter flt : all) {
                            alls[z++] = flt;
                        }
                        for(Filter flt : list) {
                            alls[z++] = flt;
                        }
                        all = alls;
                        if(load != null) load.onLoad(all);
                    }

                    @Override
                    public void onError(int code, Message message) {
                        load.onError(code, message);
                    }
                });
            }
            @Override
            public void onError(int code, Message message) {
                load.onError(code, message);
            }
        },null);
    }

    /**
     * Fetches programs/{id} and parses a single object rather than an array; id is a long so it
     * can take the value returned by getId().
     */
    public static void one(long id, final LoaderOne load) {
        DataSource.call(new String[]{"programs",String.valueOf(id)}, new ResponseObject.LoaderAll(){
            @Override
            public void onLoad(String json) {
                Gson gson = new Gson();
                Program one = gson.fromJson(json, Program.class);
                load.onLoad(one);
            }
            @Override
            public void onError(int code, Message message) {
                load.onError(code, message);
            }
        },null);
    }

    /**
     * The result is also cached in currents before the loader is called.
     */
    public static void favorites(final Loader load) {
        DataSource.call(new String[]{"users","self","programs","favorites"}, new ResponseObject.LoaderAll(){
            @Override
            public void onLoad(String json) {
                Gson gson = new Gson();
                Program[]  result = gson.fromJson(json, Program[].class);
                currents = result;
                load.onLoad(result);
            }
            @Override
            public void onError(int code, Message message) {
                load.onError(code, message);
            }
        },null);
    }

    /**
     * A program with a favorite object is removed from favourites, otherwise it is added. Users
     * receives this whole program when adding, but only favorite.id when removing. The caller's
     * loader, which may be null, gets whatever Users reports.
     */
    public void toggleFavorite(final Program.LoaderOne load) {
        if(favorite != null) {
            Users.favoritesDelete(favorite.id, new Program.LoaderOne(){
                @Override
                public void onLoad(Program obj) {
                    if(load != null)load.onLoad(obj);
                }

                @Override
                public void onError(int error, Message message) {
                    if(load != null)load.onError(error, message);
                }
            });
        } else {
            Users.favorites(this, new Program.LoaderOne() {
                @Override
                public void onLoad(Program obj) {
                    if(load != null)load.onLoad(obj);
                }
                @Override
                public void onError(int error, Message message) {
                    if(load != null)load.onError(error, message);
                }
            });
        }
    }
}
