/*
 * Builds API URLs and sends requests with the loopj HTTP client. url() joins the cached base
 * address, the path segments, the current access token and the URL-encoded query parameters; every
 * request method starts from it. GET, DELETE, POST and PATCH each create a fresh client and route
 * replies through callBack(). On success, callBack() decodes the body as UTF-8 and hands it to
 * LoaderAll.onLoad. On failure, it raises the networkError action, tries to parse a Message from
 * the body and calls onError. apiSync performs a blocking GET with SyncHttpClient and returns the
 * text directly.
 */
package ag.common.data;

import ag.a24h.R;
import ag.a24h.api.Auth;
import ag.a24h.api.Message;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import androidx.annotation.Nullable;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import es.dmoral.toasty.Toasty;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

public class HTTPTransport {
    private final static String TAG = HTTPTransport.class.getSimpleName();

    /**
     * Base address, read from R.string.apiUrl through the current activity on the first url() call
     * and cached here afterwards.
     */
    public static String api = null;

    // Hides the access token value so it does not end up in the log
    private static String maskToken(String url) {
        // Replaces everything from "access_token=" up to the next "&" or the end:
        // "x?access_token=abc&page=2" becomes "x?access_token=***&page=2".
        return url == null ? null : url.replaceAll("access_token=[^&]*", "access_token=***");
    }

    public String url(String[] param, Map<String, String> qParam) {
        if (api == null) api = WinTools.getActivity().getResources().getString(R.string.apiUrl);
        String sUrl = api;
        // Segments are joined with "/" and appended to the base as is, with no trailing slash:
        // {"users","5"} gives api + "users/5".
        for (int i = 0; i < param.length; ++i) {
            sUrl += param[i];
            if (i < param.length - 1)
                sUrl += "/";
        }
        // The token goes first, so when a token exists it opens the query with "?".
        if (Auth.currentToken != null) {
            sUrl += "?access_token=" + Auth.currentToken.access_token;

        }

        // Add query parameters
        if (qParam != null) {
            // Parameters are appended in the map's iteration order.
            Set<Map.Entry<String, String>> set = qParam.entrySet();
            Iterator<Map.Entry<String, String>> it = set.iterator();
            while (it.hasNext()) {
                // Example: with no token, {"q":"a&b"} appends "?q=a%26b", and a second entry then
                // appends with "&".
                Map.Entry<String, String> entry = it.next();
                // Keys and values are URL-encoded; the first one opens the query when no token did.
                sUrl += (sUrl.contains("?") ? "&" : "?") + Uri.encode(entry.getKey()) + "=" + Uri.encode(entry.getValue());
            }
        }

        return sUrl;
    }
    /**
     * Synchronous GET. The result stays null unless a response body is decoded; a decode error
     * or failure leaves null in place.
     */
    String apiSync(String[] param, Map<String, String> qParam) {
        SyncHttpClient client = new SyncHttpClient();
        // url() has encoded the query already; decoding and encoding it again would undo an encoded "&".
        client.setURLEncodingEnabled(false);

       final String apiUrl = url(param, qParam);
        Log.i(TAG, maskToken(apiUrl));
        // The results leave the anonymous handler through one-element arrays, because captured
        // locals must be effectively final.
        final Object mLock = new Object();
        final long tmStart = (new Date()).getTime();
        final String[] resStr = {null};
        final boolean[] finished = {false};
        client.get(apiUrl, null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String resultResponse = null;
                long stop = (new Date()).getTime();
                Log.i(TAG, "FINISH:" + maskToken(apiUrl) + " status:" + statusCode + " loadTime:" + (stop - tmStart) );
                try {
                    resultResponse = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException | OutOfMemoryError  e) {
                    e.printStackTrace();
                    finished[0] = true;
                    return;
                }
                resStr[0] = resultResponse;
                finished[0] = true;

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The status and body of a failure are discarded; the caller only sees null.
                finished[0] = true;
            }


        });
        // Blocks only while finished[0] is still false after client.get returns. An interrupt ends
        // the wait and returns whatever resStr[0] holds, possibly null.
        synchronized(mLock) {
            try {
                while(!finished[0]) {
                    mLock.wait();
                }
            } catch(InterruptedException e) {
                e.printStackTrace();
            }
        }
        return resStr[0];
    }

    /**
     * Sends an asynchronous GET to the URL built with the token and the encoded query; the result
     * goes to aCallback through callBack().
     */
    public void api(String[] param, @Nullable ResponseObject.LoaderAll aCallback, Map<String, String> qParam) {
        final String apiUrl = url(param, qParam);
        get(apiUrl, aCallback );
    }
    public void get(final String rUrl, @Nullable ResponseObject.LoaderAll aCallback) {

        Log.i(TAG, "url:" + maskToken(rUrl));
        AsyncHttpClient client = new AsyncHttpClient();
        // GET requests time out after 30 seconds.
        client.setTimeout(30 * 1000);
        // The URL comes encoded (from url() or the server); decoding and encoding it again would undo an encoded "&".
        client.setURLEncodingEnabled(false);
        client.get(rUrl, callBack(rUrl, aCallback));

    }

    /**
     * DELETE carries only the path and token; no query parameters are added.
     */
    public void delete(String[] param, @Nullable ResponseObject.LoaderAll aCallback) {

        final String apiUrl = url(param, null);
        delete(apiUrl, aCallback);
    }

        public void delete(final String rUrl, @Nullable ResponseObject.LoaderAll aCallback) {

        Log.i(TAG, "(delete)url:" + maskToken(rUrl));
        AsyncHttpClient client = new AsyncHttpClient();
        // DELETE requests time out after 10 seconds.
        client.setTimeout( 10 * 1000);
        client.delete(rUrl, callBack(rUrl, aCallback));

    }

    public void post(String[] param, @Nullable ResponseObject.LoaderAll aCallback, Map<String, String> qParam) {

        // The map goes into the body, not the URL, so url() is called with null parameters.
        final String apiUrl = url(param, null);
        post(apiUrl, new RequestParams(qParam), aCallback);
    }
    public void post(String[] param, @Nullable ResponseObject.LoaderAll aCallback, Object oParam) {

        final String apiUrl = url(param, null);
            try {
                post(apiUrl, oParam, aCallback);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

    }
        /**
         * Serializes params with a default Gson, which leaves out null fields, and posts the
         * result as UTF-8 JSON with a 10-second timeout, passing the current activity as the
         * request context.
         */
        public void post(final String rUrl, Object params, @Nullable ResponseObject.LoaderAll aCallback) throws UnsupportedEncodingException {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout( 10 * 1000);
        Gson gson = new Gson();
        StringEntity entity = new StringEntity(gson.toJson(params), "UTF-8");
            Log.i(TAG, "entry:" +  gson.toJson(params));
         client.post(WinTools.getActivity(), rUrl, entity, "application/json", callBack(rUrl, aCallback));
    }


    public void patch(String[] param,Object params, @Nullable ResponseObject.LoaderAll aCallback) {

        // The map-free URL carries only the path and token; the object travels as the JSON body.
        final String rUrl = url(param, null);
        try {
            patchInner(rUrl, params, aCallback);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

        protected void patchInner(final String rUrl, Object params, @Nullable ResponseObject.LoaderAll aCallback) throws UnsupportedEncodingException {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(60 * 1000);
        // serializeNulls writes null fields as JSON null, unlike the POST path, so a PATCH can
        // clear fields on the server.
        Gson gson = new GsonBuilder().serializeNulls().create();
        StringEntity entity = new StringEntity(gson.toJson(params), "UTF-8");
        Log.i(TAG, "json:" +  gson.toJson(params));
        // This second call replaces the 60-second value, so a PATCH with an object body times out
        // after 10 seconds.
        client.setTimeout( 10 * 1000);
        client.patch( WinTools.getActivity(), rUrl, entity, "application/json", callBack(rUrl, aCallback));
    }

        public void post(final String rUrl, RequestParams params, @Nullable ResponseObject.LoaderAll aCallback) {

        Log.i(TAG, "url: (post):" + maskToken(rUrl) + " entry:" + params );
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(60 * 1000);
        // The JSON streamer makes the client send the parameters as a JSON body instead of a
        // form-encoded one; the timeout here is 60 seconds.
        params.setUseJsonStreamer(true);
        client.post(rUrl, params, callBack(rUrl, aCallback));
    }


    public void patch(String[] param, RequestParams params, @Nullable ResponseObject.LoaderAll aCallback) {

        final String rUrl = url(param, null);
        Log.i(TAG, "(patch)url:" + maskToken(rUrl) + " data:" + params.toString());
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(60 * 1000);
        // Same JSON-body encoding as the RequestParams POST, with a 60-second timeout.
        params.setUseJsonStreamer(true);
        client.patch(rUrl, params, callBack(rUrl, aCallback));
    }

    protected AsyncHttpResponseHandler callBack(final String rUrl, @Nullable ResponseObject.LoaderAll aCallback) {
        // The start time is taken when the handler is built, just before the request is sent, so
        // loadTime covers the whole round trip.
        final long tmStart = (new Date()).getTime();
        return new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String resultResponse = null;
                long stop = (new Date()).getTime();
                Log.i(TAG, "FINISH:" + maskToken(rUrl) + " status:" + statusCode + " loadTime:" + (stop - tmStart));
                try {
                    resultResponse = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException | OutOfMemoryError  e) {
                    e.printStackTrace();
                    return;
                }
                // A null callback is allowed; the response is then only logged.
                if (aCallback != null)
                    aCallback.onLoad(resultResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                Log.i(TAG, "ERROR:" + maskToken(rUrl) + " status:" + statusCode);
                // Every failure raises the networkError action, whatever its status.
                GlobalVar.GlobalVars().action("networkError", 0L);
                Message message = null;
                final Gson gson = new Gson();
                // The body may be null or not JSON; any exception here is swallowed and leaves
                // message null.
                try {
                    String s = new String(responseBody, "UTF-8");
                     message = gson.fromJson(s, Message.class);
                } catch (Exception e) {

                }

                // Status 0 means no HTTP status was received. In that case a missing message is
                // replaced by one holding the localized network error, and a toast is shown. Other
                // statuses get no toast and may pass a null message.
                if (statusCode == 0) {
                     if (message == null) {
                         message = new Message();
                         message.error = new Message.Error(WinTools.getActivity().getResources().getString(R.string.error_network));
                     }
                    Toasty.error(WinTools.getActivity(),WinTools.getActivity().getResources().getString( R.string.error_network), Toast.LENGTH_LONG).show();
                }
                if (aCallback != null) aCallback.onError(statusCode, message);

            }


        };
    }
}
