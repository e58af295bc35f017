/*
 * Draws one Device row and recolors it on focus. The name falls back to the vendor when it is
 * empty. The second line reads "current device" for the device matching Device.device, and
 * otherwise shows the formatted login time. The icon comes from deviceType. draw looks up the
 * views that focus recolors, so focus needs draw to have run first.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.Device;
import ag.common.models.JObject;
import ag.common.tools.TimeFunc;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class DeviceHolder extends JViewHolder {
    protected static int r = R.layout.holder_device;
    public long mItemId = -1;
    protected ImageView icon;
    protected TextView nameText;
    protected TextView timeText;


    public DeviceHolder(View itemView) {
        super(itemView);
    }

    public DeviceHolder(ViewGroup viewGroup, ApiViewAdapter own) {
        this( viewGroup == null ? null
                : LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.holder_device, viewGroup, false));
        adapter = own;
    }

    @Override
    public void focus(boolean hasFocus) {
        // Focus turns the text and icon to dark gray (#606060), and losing focus brings back light
        // gray (#eeeeee).
        if( hasFocus) {
            nameText.setTextColor(Color.parseColor("#606060"));
            timeText.setTextColor(Color.parseColor("#606060"));
            icon.setColorFilter(Color.parseColor("#606060"));
        } else {
            nameText.setTextColor(Color.parseColor("#eeeeee"));
            timeText.setTextColor(Color.parseColor("#eeeeee"));
            icon.setColorFilter(Color.parseColor("#eeeeee"));
        }
    }

    @Override
    public void draw(JObject aObj) {
        super.draw(aObj);
        Device object = (Device) aObj;
        mItemId = aObj.getId();

        String name = object.name;
        // Both a null name and an empty name fall back to the vendor.
        if( name == null || name.length() == 0)
            name = object.vendor;

        nameText = (TextView) itemView.findViewById(R.id.name);
        nameText.setText( name);

        timeText = (TextView) itemView.findViewById(R.id.time);
        // Matched by id against the static Device.device; while that is null, every row shows its
        // login time.
        if( Device.device != null && object.id.equals( Device.device.id))
            timeText.setText( timeText.getContext().getResources().getString(R.string.device_current) );
        else
            timeText.setText( TimeFunc.fullDay().format( TimeFunc.parse( object.loginAt) ) );

        icon = (ImageView) itemView.findViewById(R.id.vImage);
        // "tv", "stb", "tablet" and "phone" each map to their own icon; any other type gets the PC
        // icon.
        switch (object.deviceType) {
            case "tv":
                icon.setImageDrawable( itemView.getResources().getDrawable(R.drawable.ic_device_tv) );

                break;
            case "stb":
                icon.setImageDrawable( itemView.getResources().getDrawable(R.drawable.ic_device_stb) );

                break;
            case "tablet":
                icon.setImageDrawable( itemView.getResources().getDrawable(R.drawable.ic_device_android) );

                break;
            case "phone":
                icon.setImageDrawable( itemView.getResources().getDrawable(R.drawable.ic_device_phone_ios) );
                break;

            default:
                icon.setImageDrawable( itemView.getResources().getDrawable(R.drawable.ic_device_pc) );

                break;

        }
        // Each draw resets the tint to the unfocused light gray, whatever the row's focus.
        icon.setColorFilter(Color.parseColor("#eeeeee"));

    }

}
