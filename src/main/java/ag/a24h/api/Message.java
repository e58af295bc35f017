/*
 * Error payload from the API: a status code, free-form detail and an optional nested error whose
 * message the activities show in toasts.
 */
package ag.a24h.api;

import com.google.gson.annotations.SerializedName;

public class Message {

    public static class Error {

        public Error(String message) {
            this.message =message;
        }
        @SerializedName("message")
        public String message = "";
    }


    @SerializedName("status_code")
    public int status_code = 0;

    @SerializedName("detail")
    public Object detail = null;

    @SerializedName("error")
    public Error error = null;

}
