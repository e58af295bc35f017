/*
 * Obtains an API access token in one of four ways: by device id, by serial, by phone plus one-time
 * code, or by login and password. Each way POSTs to an auth endpoint, parses a successful body
 * into a Token, keeps it in the shared static currentToken and passes it to the caller. otps only
 * asks for the one-time code and hands back the raw response, so it must come before token. The
 * device and serial paths also send this device's details after the caller is notified.
 */
package ag.a24h.api;

import ag.a24h.R;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.WinTools;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class Auth extends DataObject {

    /**
     * Holds the last token received. Only a failed device call resets it to null; the other
     * failures keep the earlier value.
     */
    public static Token currentToken = null;

    /**
     * Holds the JSON fields of an auth response. expires is boxed, so it stays null when absent,
     * and the device and serial flows call update on device.
     */
    public static class Token extends DataObject {
        @SerializedName("access_token")
        public String access_token;

        @SerializedName("expires")
        public Integer expires;

        @SerializedName("device")
        public Device device;
    }

    public static void device(String device_id, final accessToken loaderOne) {
        HashMap<String, String> aParams = new HashMap<String, String>();

        aParams.put("device_id", device_id);

        // device and serials post to the same auth/device path and differ only in the parameter
        // name.
        DataSource.post(new String[]{"auth", "device"}, new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String response) {
                Gson gson = new Gson();
                currentToken = gson.fromJson(response, Token.class);
                loaderOne.onLoad(currentToken);
                // Runs after the caller's onLoad and passes no loader, so its result is ignored.
                // Device.update sends a request only when the stored version differs from the
                // app's versionName.
                currentToken.device.update(null);
            }

            @Override
            public void onError(int id, Message error) {
                currentToken = null;
                loaderOne.onError(id, error);
            }
        }, aParams);
    }

    public static void serials(String serial, final accessToken loaderOne) {
        HashMap<String, String> aParams = new HashMap<String, String>();

        aParams.put("serial", serial);

        DataSource.post(new String[]{"auth", "device"}, new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String response) {
                Gson gson = new Gson();
                currentToken = gson.fromJson(response, Token.class);
                loaderOne.onLoad(currentToken);
                currentToken.device.update(null);
            }

            @Override
            public void onError(int id, Message error) {
                loaderOne.onError(id, error);
            }
        }, aParams);
    }

    public static void otps(String phone, final ResponseObject.LoaderAll loaderAll) {
        HashMap<String, String> aParams = new HashMap<String, String>();

        aParams.put("phone", phone);

        DataSource.post(new String[]{"otps"}, loaderAll, aParams);
    }

    public static void token(String phone, String token, final accessToken loaderOne) {
        HashMap<String, String> aParams = new HashMap<String, String>();

        aParams.put("phone", phone);
        aParams.put("token", token);

        DataSource.post(new String[]{"auth", "otp"}, new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String response) {
                Gson gson = new Gson();
                currentToken = gson.fromJson(response, Token.class);
                loaderOne.onLoad(currentToken);
            }

            @Override
            public void onError(int id, Message error) {
                loaderOne.onError(id, error);
            }
        }, aParams);
    }

    public static void login(String name, String password, final accessToken loaderOne) {
        HashMap<String, String> aParams = new HashMap<String, String>();

        // The login is prefixed with the app_pref string: with prefix "p" and name "12", "p12" is
        // sent. This needs a current activity from WinTools.
        String pref = WinTools.getActivity().getString(R.string.app_pref);

        aParams.put("login", pref + name);
        aParams.put("password", password);

        DataSource.post(new String[]{"auth", "login"}, new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String response) {
                Gson gson = new Gson();
                currentToken = gson.fromJson(response, Token.class);
                loaderOne.onLoad(currentToken);
            }

            @Override
            public void onError(int id, Message error) {
                loaderOne.onError(id, error);
            }
        }, aParams);
    }

    /**
     * Typed success callback for a token; onError comes from LoaderResult.
     */
    public interface accessToken extends ResponseObject.LoaderResult {
        void onLoad(Token item);
    }

}
