/*
 * Models a channel category parsed from JSON and finds channels by id, either within one category
 * or across the catalog list returned by DataMain.instance().getCatalogs().
 */
package ag.a24h.api.models;

import ag.a24h.tools.DataMain;
import ag.common.data.DataObject;
import ag.common.data.ResponseObject;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

public class Categorie extends DataObject {
    final public static String TAG = Categorie.class.getSimpleName();

    @SerializedName(value = "id") public int id;
    @SerializedName(value = "age") public int age;
    @SerializedName(value = "name") public String name;
    @SerializedName(value = "icon") public String icon;
    @SerializedName(value = "channels") public Channel[] channels;

    public interface Loader extends ResponseObject.LoaderResult {
        abstract void onLoad(Categorie[] obj);
    }

    @Override
    public long getId() {
        return this.id;
    }

    /**
     * Linear scan over channels comparing ids; it stops at the first match and returns false when
     * channels is empty.
     */
    public boolean existChannel(long cnl_id) {
        boolean resChannel = false;
        for (Channel iCnl : this.channels) {
            long iId = iCnl.getId();
            if (cnl_id == iId) {
                Log.i (TAG, "existChannel:" + iId);
                resChannel = true;
                break;
            }
        }
        return resChannel;
    }

    /**
     * Same scan as existChannel, but returns the matching Channel, or null when no id matches.
     */
    public Channel getChannel(long cnl_id) {
        Channel res = null;
        for (Channel iCnl : this.channels) {
            if (cnl_id == iCnl.getId()) {
                res = iCnl;
                break;
            }
        }
        return res;
    }

    /**
     * Checks catalogs in list order, so a channel listed in several categories resolves to the
     * earliest one; returns null if no category holds it.
     */
    public static Categorie search(int channel_id) {
        Categorie res = null;
        for (Categorie iCat: DataMain.instance().getCatalogs())
            if (iCat.existChannel(channel_id)) {
                res = iCat;
                break;
            }
        return res;
    }
}
