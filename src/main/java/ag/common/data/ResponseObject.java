/*
 * Base response model built on JObject, together with the loader callbacks: LoaderAll receives the
 * raw response text, and every loader reports failures through onError with the status and a
 * Message.
 */
package ag.common.data;

import ag.a24h.api.Message;
import ag.common.models.JObject;

public class ResponseObject extends JObject {

    public interface LoaderResult {
        void onError(int statusCode, Message message);
    }

    public interface LoaderAll extends ResponseObject.LoaderResult {
        void onLoad(String response);
    }

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(int statusCode,Message message );
    }


    public long getId() { return 0;}

}
