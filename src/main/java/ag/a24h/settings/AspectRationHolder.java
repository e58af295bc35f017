/*
 * A list row for picking one option, either a display format or an age-time setting, shown as a
 * name beside a radio button. The adapter builds it through the (parent, adapter) constructor and
 * calls draw to bind an item. It calls focus to recolour the row as focus moves, and updateState
 * to mark the row selected when its id equals the adapter's selectID. The radio is checked when
 * the item is the choice currently in force for its type.
 */
package ag.a24h.settings;

import ag.a24h.R;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.api.models.system.DisplayFormat;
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

public class AspectRationHolder extends JViewHolder {
    protected static int r = R.layout.holder_aspect_ration;

    public long mItemId = -1;

    public AspectRationHolder(View iv) {
        super(iv);
    }

    @SuppressLint("RestrictedApi")
    public AspectRationHolder(ViewGroup parent, ApiViewAdapter own) {
        // With a parent, the row layout is inflated against it without being attached. A null
        // parent yields a null item view.
        this((parent == null ? null: LayoutInflater.from(parent.getContext()).inflate(r, parent, false)));
        adapter = own;
    }

    @Override
    public void focus(boolean focus ){
        // Focused rows use dark grey. Unfocused rows use light grey at alpha 178 of 255, about 70%
        // opaque. Both colours apply to the label and to the radio tint.
        if ( focus){
            ((TextView)itemView.findViewById(R.id.name)).setTextColor( Color.parseColor( "#606060"));
            ((AppCompatRadioButton)itemView.findViewById(R.id.state))
            .setSupportButtonTintList(ColorStateList.valueOf( Color.parseColor( "#606060")));

        }
        else {
            ((TextView)itemView.findViewById(R.id.name)).setTextColor( Color.argb( 178, 0xee, 0xee, 0xee));
            ((AppCompatRadioButton)itemView.findViewById(R.id.state))
            .setSupportButtonTintList(ColorStateList.valueOf( Color.argb( 178,0xee, 0xee, 0xee)));
        }
    }

    public void updateState(){
        if ( data() != null)
            itemView.setSelected( adapter.selectID == data().getId());
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void draw(JObject aObj) {
        // Records the bound item's id; it stays -1 until the first draw.
        mItemId = aObj.getId();
        super.draw(aObj);

        if ( aObj instanceof DisplayFormat) {
            DisplayFormat obj = (DisplayFormat) aObj;

            TextView tName = itemView.findViewById(R.id.name);
            tName.setText(obj.name);

            RadioButton radioButton = itemView.findViewById(R.id.state);
            radioButton.setChecked( obj.getId() == DisplayFormat.displayType().getId());

        }
        // Items of any other type get only the base binding and leave the name and radio as they
        // were.
        if (aObj instanceof AgeTime) {
            AgeTime obj = (AgeTime) aObj;

            TextView tName = itemView.findViewById(R.id.name);
            tName.setText(obj.name);

            RadioButton radioButton = itemView.findViewById(R.id.state);
            radioButton.setChecked(obj.getId() == AgeTime.current().getId());
        }

    }
}
