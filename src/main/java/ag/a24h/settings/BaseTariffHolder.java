/*
 * A row for one base tariff packet, showing a radio button labelled with the packet name, a
 * description and a monthly price. draw checks the radio when the packet is the one in DataMain's
 * current base subscription. focus swaps the colours between dark grey and a translucent light
 * grey. updateState marks the row selected from the adapter's selectID.
 */
package ag.a24h.settings;

import ag.a24h.R;
import ag.a24h.api.models.Subscription;
import ag.a24h.tools.DataMain;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Color;
import androidx.appcompat.widget.AppCompatRadioButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

public class BaseTariffHolder extends JViewHolder {
    protected static int r = R.layout.holder_base_tariiffs;

    public long mItemId = -1;

    public BaseTariffHolder(View iv) {
        super(iv);
    }

 @SuppressLint("RestrictedApi")
 public BaseTariffHolder(ViewGroup parent, ApiViewAdapter own) {
    // With a parent, the tariff row layout is inflated against it without being attached. A null
    // parent yields a null item view.
    this((parent == null ? null: LayoutInflater.from(parent.getContext()).inflate(r, parent, false)));
    adapter = own;
}

    @Override
    public void focus(boolean focus ){
        // The state view is recoloured as text and also re-tinted as a radio button. Both casts
        // work because a radio button is a text view with a button drawable.
        if ( focus){
            ((TextView)itemView.findViewById(R.id.state)).setTextColor( Color.parseColor( "#606060"));
            ((TextView)itemView.findViewById(R.id.price)).setTextColor( Color.parseColor( "#606060"));
            ((TextView)itemView.findViewById(R.id.description)).setTextColor( Color.parseColor( "#606060"));
            ((AppCompatRadioButton)itemView.findViewById(R.id.state))
                    .setSupportButtonTintList(ColorStateList.valueOf( Color.parseColor( "#606060")));

        }
        else {
            ((TextView)itemView.findViewById(R.id.state)).setTextColor( Color.argb( 178, 0xee, 0xee, 0xee));
            ((TextView)itemView.findViewById(R.id.price)).setTextColor( Color.argb( 178, 0xee, 0xee, 0xee));
            ((TextView)itemView.findViewById(R.id.description)).setTextColor( Color.argb( 178, 0xee, 0xee, 0xee));
            ((AppCompatRadioButton)itemView.findViewById(R.id.state))
                    .setSupportButtonTintList(ColorStateList.valueOf( Color.argb( 178,0xee, 0xee, 0xee)));
        }
    }

    public void updateState(){
        if ( data() != null)
            itemView.setSelected( adapter.selectID == data().getId());
    }

    @Override
    public void draw( JObject aObj){
        super.draw( aObj);

        if ( aObj instanceof Subscription.Packet) {
            Subscription.Packet obj = (Subscription.Packet)aObj;

            RadioButton radioButton = itemView.findViewById( R.id.state);
            // With no base subscription, no row is checked. Otherwise only the packet whose id
            // matches the subscribed packet is checked; for example, packet 7 is checked when the
            // base subscription's packet id is 7.
            if ( DataMain.instance().getBase() == null){
                radioButton.setChecked(false);
            }
            else
                radioButton.setChecked( obj.getId() == DataMain.instance().getBase().packet.getId());

            // The packet name is the radio's own label rather than a separate text view.
            radioButton.setText(obj.name);

            TextView tDescription = itemView.findViewById( R.id.description);
            tDescription.setText(obj.description);

            TextView tPrice = itemView.findViewById( R.id.price);
            // The price is shown as stored, followed by a fixed currency-per-month suffix.
            tPrice.setText(obj.price+" руб./мес.");
        }
    }
}
