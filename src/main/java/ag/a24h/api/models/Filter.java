/*
 * Model for a catalogue filter parsed by Gson from the API. It has calls that page through the
 * programs or videos matching the filter, and a static call that lists all filters. Each call
 * builds a request through DataSource, parses the JSON reply into an array, stores it in a field
 * and then hands it to the given loader. Errors are passed on unchanged. The loader may be null,
 * in which case results are only stored.
 */
package ag.a24h.api.models;

import ag.a24h.api.Message;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class Filter extends DataObject {
    @SerializedName("id")
    public int id;
    @SerializedName("type")
    public String type;
    @SerializedName("name")
    public String name;
    @SerializedName("age")
    public int age;
    @SerializedName("filters")
    public Filter[] filters;
    @SerializedName("description")
    public String description;
    protected Program[] all;
    protected Video[] allVideo;

    /**
     * Shared by every Filter, replaced on each successful all() call and null until the first one.
     */
    public static Filter[] allFilters;

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Filter[] list);
    }

    @Override
    public long getId() {
        return id;
    }

    public void programs(int page, Program.Loader load) {
        HashMap<String,String> aParams = new HashMap<String,String>();
        aParams.put("filters",String.valueOf(id));
        aParams.put("limit",String.valueOf(21));
        // Pages start at 1 with 21 items each: page 1 gives offset 0 and page 3 gives offset 42,
        // so page 0 would give a negative offset.
        aParams.put("offset",String.valueOf((page - 1) * 21));
        DataSource.call(new String[]{"programs"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                Gson gson = new Gson();
                // Overwrites the previous page rather than appending to it, so all holds only the
                // last page fetched.
                all= gson.fromJson(json, Program[].class);
                if(load != null) load.onLoad(all);
            }
            @Override
            public void onError(int code, Message message) {
                if (load != null) load.onError(code, message);
            }
        }, aParams);
    }

    public void video(int page, Video.Loader load) {
        HashMap<String,String> aParams = new HashMap<String,String>();
        aParams.put("filters",String.valueOf(id));
        aParams.put("limit",String.valueOf(21));
        aParams.put("offset",String.valueOf((page - 1) * 21));
        DataSource.call(new String[]{"videos"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                Gson gson = new Gson();
                allVideo= gson.fromJson(json, Video[].class);
                if(load != null) load.onLoad(allVideo);
            }
            @Override
            public void onError(int code, Message message) {
                if (load != null) load.onError(code, message);
            }
        }, aParams);
    }

    /**
     * Passes no query parameters, so the whole list comes from the filters endpoint in one reply.
     */
    public static void all(final Filter.Loader load) {
        DataSource.call(new String[]{"filters"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                Gson gson = new Gson();
                allFilters = gson.fromJson(json, Filter[].class);
                if (load != null) load.onLoad(allFilters);
            }

            @Override
            public void onError(int code, Message message) {
                if (load != null) load.onError(code, message);
            }
        }, null);
    }
}
