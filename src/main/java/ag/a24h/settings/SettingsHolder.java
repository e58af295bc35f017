/*
 * A row for one settings group, showing its name. draw binds a Settings item, and focus switches
 * the name between dark grey and translucent light grey. settingsView shows or hides the subline
 * and marker views together. updateState marks the row selected when its id equals the adapter's
 * selectID.
 */
package ag.a24h.settings;

import ag.a24h.R;
import ag.a24h.api.models.system.Settings;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SettingsHolder extends JViewHolder {
    protected static int r = R.layout.holder_setting;

    public long mItemId = -1;

    public SettingsHolder(View iv) {
        super(iv);
    }

 @SuppressLint("RestrictedApi")
 public SettingsHolder(ViewGroup parent, ApiViewAdapter own) {
    this((parent == null ? null: LayoutInflater.from(parent.getContext()).inflate(r, parent, false)));
    adapter = own;
}

    @Override
    public void focus(boolean focus ){
        if ( focus){
            ((TextView)itemView.findViewById(R.id.itemName)).setTextColor( Color.parseColor( "#606060"));
        }
        else {
            ((TextView)itemView.findViewById(R.id.itemName)).setTextColor( Color.argb( 178, 0xee, 0xee, 0xee));
        }
    }
    /**
     * Both decorations follow the same flag, and GONE also removes their space from the layout.
     */
    public void settingsView(boolean focus){
        itemView.findViewById( R.id.subline).setVisibility(focus? View.VISIBLE: View.GONE);
        itemView.findViewById( R.id.marker).setVisibility(focus? View.VISIBLE: View.GONE);
    }
    public void updateState(){
        if ( data() != null)
            itemView.setSelected( adapter.selectID == data().getId());
    }

    @Override
    public void draw( JObject aObj){
        mItemId = aObj.getId();
        super.draw( aObj);

        // The cast throws ClassCastException for any item that is not a Settings, so this holder
        // must only be used with lists of groups.
        Settings obj = (Settings)aObj;

        TextView tName = itemView.findViewById( R.id.itemName);
        tName .setText( obj.name);
    }
}
