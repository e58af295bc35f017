/*
 * Shows one subscription packet as a list row: draw fills a check box, description and price from
 * a Subscription.Packet and takes the check mark from DataMain's renewal state. focus recolours
 * the row's text and check box, and updateState marks the row selected when its bound item matches
 * the adapter's selected id.
 */
package ag.a24h.settings;

import ag.a24h.R;
import ag.a24h.api.models.Subscription;
import ag.a24h.tools.DataMain;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.content.res.ColorStateList;
import android.graphics.Color;
import androidx.appcompat.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

public class SubTariffHolder extends JViewHolder
{

    protected static int layoutId = R.layout.holder_sub_tariiffs;

    public long mItemId = -1;

    /**
     * Inflates the row layout into the parent without attaching it; a null parent yields a holder
     * with a null view. The adapter is stored after the view constructor runs, and updateState
     * reads selectID from it.
     */
    public SubTariffHolder(ViewGroup parent, final ApiViewAdapter own )
    {
        this( parent == null ?
            null :
            LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false)
        );
        adapter = own;
    }

    public SubTariffHolder( View itemView ) {
        super( itemView );
    }

    @Override
    public void focus(boolean focus)
    {

        // Focused rows use dark grey #606060 for text and check box tint, unfocused rows light
        // grey at alpha 178 of 255. The state view is cast both to TextView and to
        // AppCompatCheckBox, so the layout must provide a check box of that class.
        if( focus ) {
            ((TextView) itemView.findViewById(R.id.state)).setTextColor( Color.parseColor("#606060"));
            ((TextView) itemView.findViewById(R.id.price)).setTextColor( Color.parseColor("#606060"));
            ((TextView) itemView.findViewById( R.id.description)).setTextColor( Color.parseColor("#606060"));
            ((AppCompatCheckBox) itemView.findViewById(R.id.state)).setSupportButtonTintList(ColorStateList.valueOf(Color.parseColor("#606060")));
        }
        else {
            ((TextView) itemView.findViewById(R.id.state)).setTextColor( Color.argb(178, 238, 238, 238) );
            ((TextView) itemView.findViewById(R.id.price)).setTextColor( Color.argb(178, 238, 238, 238) );
            ((TextView) itemView.findViewById( R.id.description)).setTextColor( Color.argb(178, 238, 238, 238) );
            ((AppCompatCheckBox) itemView.findViewById(R.id.state)).setSupportButtonTintList(ColorStateList.valueOf(Color.argb(178, 238, 238, 238)));
        }

    }

    public void updateState() {
        if( data() != null ) {

            // The row is selected only while adapter.selectID equals the bound item's id; with no
            // bound item nothing changes.
            itemView.setSelected(adapter.selectID == data().getId());
        }

    }


    @Override
    public void draw(JObject aObj) {
        super.draw(aObj);
        // Only packets fill the row; any other JObject gets just the base draw and the views keep
        // their old contents.
        if( aObj instanceof Subscription.Packet) {
            Subscription.Packet obj = (Subscription.Packet)aObj;
            CheckBox checkBox = ((CheckBox)itemView.findViewById(R.id.state));
            // Checked means the user's subscription to this packet is set to renew; a packet with
            // no subscription is unchecked.
            if( DataMain.instance().isTariffs( (int)obj.getId() ))
                checkBox.setChecked(true);
            else
                checkBox.setChecked(false);
            checkBox.setText(obj.name);
            final TextView tDescription = itemView.findViewById(R.id.description);
            tDescription.setText( obj.description );
            final TextView tPrice = itemView.findViewById(R.id.price);
            tPrice.setText( obj.price + " руб./мес." );

        }
    }

}
