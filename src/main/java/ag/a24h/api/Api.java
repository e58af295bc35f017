/*
 * Sends two read-only requests through DataSource: a text search capped at 20 results and the
 * promotion list. Each success callback parses the raw JSON body with Gson into an array and hands
 * it to the caller's loader. Errors are passed through unchanged.
 */
package ag.a24h.api;

import ag.a24h.api.models.Promotion;
import ag.a24h.api.models.SearchResult;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;

import java.util.HashMap;

public class Api {

    public static void search(String search, SearchResult.Loader loader) {
        HashMap<String, String> aParams = new HashMap<String, String>();
        aParams.put("text", search);
        // The parameter map holds strings only, so the limit is sent as the text "20".
        aParams.put("limit", String.valueOf(20));

        DataSource.call(new String[]{"search"}, new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String response) {
                Gson gson = new Gson();
                // A JSON array maps element by element to SearchResult objects; a body that is
                // JSON null gives a null array.
                SearchResult[] all = gson.fromJson(response, SearchResult[].class);

                if (loader != null) loader.onLoad(all);
            }

            @Override
            public void onError(int id, Message error) {
                loader.onError(id, error);
            }
        }, aParams);
    }

    public static void promotions(Promotion.Loader loader) {
        // No parameter map is passed for this request.
        DataSource.call(new String[]{"promotions"}, new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String response) {
                Gson gson = new Gson();
                Promotion[] all = gson.fromJson(response, Promotion[].class);

                if (loader != null) loader.onLoad(all);
            }

            @Override
            public void onError(int id, Message error) {
                loader.onError(id, error);
            }
        }, null);
    }
}
