/*
 * Models one of the user's registered devices and wraps the users/self/devices API to list, add,
 * patch details, clear the profile and delete. Responses are parsed with Gson. list keeps its
 * result in the static all, add and update keep theirs in the static device, while clearProfile
 * and delete only hand a new object to the caller. getId gives the string id a numeric form
 * through a static map shared by every instance.
 */
package ag.a24h.api;

import ag.a24h.DeviceActivity;
import ag.a24h.R;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;

import android.content.Intent;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.jaredrummler.android.device.DeviceName;

import java.util.HashMap;

public class Device extends DataObject {

    @SerializedName("id")
    public String id;

    @SerializedName("name")
    public String name;

    @SerializedName("serial")
    public String serial;

    @SerializedName("version")
    public String version;

    @SerializedName("created_at")
    public String createdAt;

    @SerializedName("model")
    public String model;

    @SerializedName("device_type")
    public String deviceType;

    @SerializedName("login_at")
    public String loginAt;

    @SerializedName("vendor")
    public String vendor;

    @SerializedName("profile")
    public Profiles profile;

    /**
     * Filled by list; null until a list call succeeds.
     */
    public static Device[] all=null;
    /**
     * Last device returned by add or update; those calls leave the instance's own fields
     * unchanged.
     */
    public static Device device=null;

    /**
     * Maps each string id to a number, assigned in order of first sight. getId adds entries, and
     * no code here removes them.
     */
    protected static HashMap<String, Integer> idsMap = new HashMap<String, Integer>();
    /**
     * An unseen id gets the map's current size, and the recursive call then finds it. Example: ids
     * "a" then "b" get 0 and 1, and asking for "a" again returns 0. A null id is a valid HashMap
     * key and is numbered too.
     */
    public long getId() {
        Integer number = idsMap.get(id);
        if (number == null) {
            idsMap.put(id, idsMap.size());
            return getId();
        }

        return number;
    }

    public static void list(final loadDevices loaderOne) {
        HashMap<String, String> aParams = new HashMap<String, String>();

        DataSource.call(new String[]{"users", "self", "devices"}, new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String response) {
                Gson gson = new Gson();
                all = gson.fromJson(response, Device[].class);
                if (loaderOne != null)
                    loaderOne.onLoad(all);
            }

            @Override
            public void onError(int id, Message error) {
                if (loaderOne != null)
                    loaderOne.onError(id, error);
            }
        }, aParams);
    }

    /**
     * PATCH body for clearProfile; its only field is a null profile.
     */
    static class EmptyProfile extends DataObject {
        @SerializedName("profile")
        public Profiles profile = null;
    }

    public void clearProfile(final loadDevice loaderOne) {

        // The path uses this device's id. The response is parsed into a new Device, and this
        // object is left untouched.
        DataSource.patch(new String[]{"users", "self", "devices", this.id}, new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String response) {
                Gson gson = new Gson();
                Device device = gson.fromJson(response, Device.class);
                if (loaderOne != null)
                    loaderOne.onLoad(device);
            }

            @Override
            public void onError(int id, Message error) {
                if (loaderOne != null)
                    loaderOne.onError(id, error);
            }
        }, new EmptyProfile());
    }

    /**
     * Patches only when the stored version differs from the app's versionName; a null version
     * always patches. Once the server holds the current version, the call sends nothing and
     * loaderOne is not called.
     */
    public void update(final loadDevice loaderOne) {
        String appVersion = WinTools.getActivity().getResources().getString(R.string.versionName);

        if (!appVersion.equals(version)) {
            HashMap<String, String> deviceParams = new HashMap<String, String>();

            String deviceName = DeviceName.getDeviceName();

            deviceParams.put("name", deviceName);
            deviceParams.put("device_type", "stb");
            // serial and id come from this object; name, vendor and version describe the hardware
            // and app running this code.
            deviceParams.put("serial", serial);
            deviceParams.put("vendor", Build.MODEL);
            deviceParams.put("model", "android");
            deviceParams.put("version", WinTools.getActivity().getResources().getString(R.string.versionName));

            DataSource.patch(new String[]{"users", "self", "devices", this.id}, new ResponseObject.LoaderAll() {

                @Override
                public void onLoad(String response) {
                    Gson gson = new Gson();
                    device = gson.fromJson(response, Device.class);
                    if (loaderOne != null)
                        loaderOne.onLoad(device);
                }

                @Override
                public void onError(int id, Message error) {
                    if (loaderOne != null)
                        loaderOne.onError(id, error);
                }
            }, deviceParams);
        }
    }

    /**
     * Registers device_id as the serial of a new device. On a 400 answer it opens DeviceActivity
     * for a result and fetches the device list. The caller's onError runs for every error, 400
     * included.
     */
    public static void add(String device_id, final loadDevice loaderOne) {
        HashMap<String, String> deviceParams = new HashMap<String, String>();

        deviceParams.put("name", DeviceName.getDeviceName());
        deviceParams.put("device_type", "stb");
        deviceParams.put("serial", device_id);
        deviceParams.put("vendor", Build.MODEL);
        deviceParams.put("model", "android");
        deviceParams.put("version", WinTools.getActivity().getResources().getString(R.string.versionName));

        DataSource.post(new String[]{"users", "self", "devices"}, new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String response) {
                Gson gson = new Gson();
                device = gson.fromJson(response, Device.class);
                if (loaderOne != null)
                    loaderOne.onLoad(device);
            }

            @Override
            public void onError(int id, Message error) {
                if (id == 400) {
                    Intent myIntent = new Intent(WinTools.getActivity(), DeviceActivity.class);
                    WinTools.getActivity().startActivityForResult(myIntent, 0);
                    list(new loadDevices() {
                        @Override
                        public void onError(int id, Message error) {
                        }

                        @Override
                        public void onLoad(Device[] list) {
                            // Holds one line per device plus one extra slot, which stays null.
                            String[] strList = new String[list.length + 1];

                            int z = 0;
                            for (Device item : list) {
                                // Each line is "type (vendor)" plus a newline, and z indexes list
                                // in step with the loop. The last-exit time is appended only when
                                // loginAt is set, parsed and formatted through TimeFunc.
                                strList[z] = list[z].deviceType + " (" + list[z].vendor + ")\n";
                                if (list[z].loginAt != null)
                                    strList[z] += WinTools.getActivity().getString(R.string.last_exit)
                                            + TimeFunc.fullDay().format(TimeFunc.parse(list[z].loginAt));
                                z++;
                            }
                        }
                    });
                }
                loaderOne.onError(id, error);
            }
        }, deviceParams);
    }

    /**
     * No parameters are sent; the response body is parsed as a Device for the caller.
     */
    public void delete(final loadDevice deviceLoad) {
        DataSource.delete(new String[]{"users", "self", "devices", this.id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                Gson gson = new Gson();
                Device device = gson.fromJson(response, Device.class);
                if(deviceLoad != null)
                    deviceLoad.onLoad(device);
            }
            @Override
            public void onError(int id, Message error) {
                if(deviceLoad != null)
                    deviceLoad.onError(id, error);
            }
        });
    }

    /**
     * Callback for calls that return one device; onError comes from LoaderResult.
     */
    public interface loadDevice extends ResponseObject.LoaderResult {
        void onLoad(Device item);
    }

    /**
     * Callback for the device list; onError comes from LoaderResult.
     */
    public interface loadDevices extends ResponseObject.LoaderResult {
        void onLoad(Device[] all);
    }

}
