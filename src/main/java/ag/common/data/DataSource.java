/*
 * Static front for API requests. It lazily creates one shared DataSource and forwards URL
 * building, a blocking GET, and asynchronous GET, POST, PATCH and DELETE calls to that instance's
 * HTTPTransport. Each static entry calls init() first, so the shared instance exists before it is
 * used. Asynchronous results come back through ResponseObject.LoaderAll as raw response text, not
 * through the LoaderAll and LoaderOne interfaces declared here.
 */
package ag.common.data;

import com.loopj.android.http.RequestParams;

import java.util.Map;

public class DataSource {

    public final static String TAG = DataSource.class.getSimpleName();
    /**
     * Each DataSource owns its own transport; the static methods all go through the transport of
     * the shared instance.
     */
    protected  HTTPTransport mTransport  = new HTTPTransport();

    /**
     * Delivers parsed DataObject values; the request methods below take ResponseObject.LoaderAll
     * instead.
     */
    public interface LoaderAll {
        void onLoad(DataObject[] result);
        void onError(int statusCode);

    }

    public interface LoaderOne {
        void onLoad(DataObject result);
        void onError(int statusCode);
    }


    protected static DataSource dataSource;
    /**
     * Creates the shared instance on the first call; later calls keep the same one.
     */
    protected static void init() {
        if (dataSource == null) dataSource = new DataSource();
    }

    public String getUrl(String[] param, Map<String, String> qParam) {
        return mTransport.url(param, qParam);
    }

    public static String url(String[] param, Map<String, String> qParam) {
        init();
        return dataSource.getUrl(param, qParam);
    }


    /**
     * Blocks until the GET completes and returns the body as text, or null when the request fails
     * or the body cannot be decoded.
     */
    public static String callSync(String[] param, Map<String, String> qParam) {
        init();
        return dataSource.callApiSync(param,qParam);
    }

    protected  String callApiSync(String[] param, Map<String, String> qParam) {

        return  mTransport.apiSync(param,qParam );
    }

    public static void call(String[] param, ResponseObject.LoaderAll callback, Map<String, String> qParam) {
        init();
        dataSource.callApi(param,callback,qParam);
    }

    /**
     * The map becomes RequestParams that the transport sends as a JSON body; the URL gets only the
     * path and token.
     */
    public static void post(String[] param, ResponseObject.LoaderAll callback, Map<String, String> qParam) {
        init();
        dataSource.postApi(param,callback,qParam);
    }

    /**
     * An Object argument is serialized to JSON with Gson; Java picks this overload whenever the
     * static type is not a Map.
     */
    public static void post(String[] param, ResponseObject.LoaderAll callback, Object sParam) {
        init();
        dataSource.postApi(param,callback,sParam);
    }

    /**
     * Sends the object as a JSON body that includes null fields.
     */
    public static void patch(String[] param, ResponseObject.LoaderAll callback, Object oParam) {
        init();
        dataSource.patchApi(param,callback,oParam);
    }
    /**
     * The map is wrapped in RequestParams and sent as a streamed JSON body.
     */
    public static void patch(String[] param, ResponseObject.LoaderAll callback, Map<String, String> qParam) {
        init();
        dataSource.patchApi(param,callback,qParam);
    }
    public static void delete(String[] param, ResponseObject.LoaderAll callback) {
        init();
        dataSource.deleteApi(param,callback);
    }

    public void patchApi(final String[] param, final ResponseObject.LoaderAll callback, Map<String, String> qParam) {
        mTransport.patch(param,new RequestParams(qParam),callback);

    }

    public void patchApi(final String[] param, final ResponseObject.LoaderAll callback, Object oParam) {
        mTransport.patch(param,oParam,callback);
    }

    protected  void callApi(final String[] param, final ResponseObject.LoaderAll callback, Map<String, String> qParam) {
        mTransport.api(param, callback,qParam);
    }

    public void postApi(final String[] param, final ResponseObject.LoaderAll callback, Map<String, String> qParam ) {
        mTransport.post(param,callback,qParam);
    }

    public void postApi(final String[] param, final ResponseObject.LoaderAll callback, Object sParam ) {
        mTransport.post(param,callback,sParam);
    }

    public void deleteApi(final String[] param, final ResponseObject.LoaderAll callback) {
        mTransport.delete(param, callback);
    }

}
