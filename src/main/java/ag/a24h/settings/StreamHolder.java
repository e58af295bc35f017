/*
 * A radio-button row for choosing one option among stream types, display formats or age-time
 * settings. draw binds whichever of the three types it is given and sets the name. It checks the
 * radio when the item matches the option currently in force, and shows the description only for
 * stream types. focus recolours the name, description and radio tint between dark grey and
 * translucent light grey. updateState marks the row selected when its id matches the adapter's
 * selectID.
 */
package ag.a24h.settings;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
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

public class StreamHolder extends JViewHolder {
    protected static int r = R.layout.holder_stream;

    public long mItemId = -1;

    public StreamHolder(View iv) {
        super(iv);
    }

 @SuppressLint("RestrictedApi")
 public StreamHolder(ViewGroup parent, ApiViewAdapter own) {
    // With a parent, the row layout is inflated against it without being attached. A null parent
    // yields a null item view.
    this((parent == null ? null: LayoutInflater.from(parent.getContext()).inflate(r, parent, false)));
    adapter = own;
}

    @Override
    public void focus(boolean focus ){
        if ( focus){
            ((TextView)itemView.findViewById(R.id.name)).setTextColor( Color.parseColor( "#606060"));
            ((TextView)itemView.findViewById(R.id.description)).setTextColor( Color.parseColor( "#606060"));
            ((AppCompatRadioButton)itemView.findViewById(R.id.state))
            .setSupportButtonTintList(ColorStateList.valueOf( Color.parseColor( "#606060")));

        }
        else {
            ((TextView)itemView.findViewById(R.id.name)).setTextColor( Color.argb( 178, 0xee, 0xee, 0xee));
            ((TextView)itemView.findViewById(R.id.description)).setTextColor( Color.argb( 178, 0xee, 0xee, 0xee));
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
        // Records the bound id; it is -1 until the first draw.
        mItemId = aObj.getId();
        super.draw(aObj);

        if (aObj instanceof Channel.Stream.StreamType){
            Channel.Stream.StreamType obj = (Channel.Stream.StreamType)aObj;

            TextView tName = itemView.findViewById(R.id.name);
            tName .setText( obj.name);

            TextView tDescription = itemView.findViewById( R.id.description);
            tDescription.setText(obj.description);


            RadioButton radioButton = itemView.findViewById(R.id.state);
            Channel.Stream.StreamType streamType =Channel.Stream.streamType();
            // Compared by id against the current stream type, so only the stream type whose id
            // matches is checked.
            radioButton.setChecked( obj.getId() == streamType.getId());
            // Set in this branch because the other two branches hide the description, and a reused
            // view may still carry that hidden state.
            tDescription.setVisibility(View.VISIBLE);
        }

        if (aObj instanceof DisplayFormat) {
            DisplayFormat obj = (DisplayFormat) aObj;

            TextView tName = itemView.findViewById(R.id.name);
            tName.setText(obj.name);

            TextView tDescription = itemView.findViewById( R.id.description);
            // Display formats hide the description; its text is still set but not shown.
            tDescription.setVisibility(View.GONE);
            tDescription.setText(obj.description);

            RadioButton radioButton = itemView.findViewById(R.id.state);
            radioButton.setChecked( obj.getId() == DisplayFormat.displayType().getId());


        }
        // Age-time rows hide the description and leave its text untouched.
        if (aObj instanceof AgeTime) {
            AgeTime obj = (AgeTime) aObj;

            TextView tName = itemView.findViewById(R.id.name);
            tName.setText(obj.name);

            TextView tDescription = itemView.findViewById( R.id.description);
            tDescription.setVisibility(View.GONE);

            RadioButton radioButton = itemView.findViewById(R.id.state);
            // Checked only when the id equals that of the age-time option currently in force.
            radioButton.setChecked(obj.getId() == AgeTime.current().getId());
        }

    }
}
