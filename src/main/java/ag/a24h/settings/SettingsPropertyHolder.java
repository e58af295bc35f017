/*
 * A row for one settings property: a name plus either a command text or a checkbox, chosen by the
 * property's task. draw resets both widgets, then fills them from the task and key. It reads the
 * current values from DataMain, the Users account, global preferences, and the current stream,
 * display and age-time choices. focus swaps the background and colours between a light focused
 * look and a transparent unfocused one. updateState marks the row selected from the adapter's
 * selectID.
 */
package ag.a24h.settings;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.api.models.system.DisplayFormat;
import ag.a24h.api.models.system.Settings;
import ag.a24h.tools.DataMain;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Color;
import androidx.appcompat.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

public class SettingsPropertyHolder extends JViewHolder {
    protected static int r = R.layout.holder_setting_property;

    public long mItemId = -1;

    public SettingsPropertyHolder(View iv) {
        super(iv);
    }

 @SuppressLint("RestrictedApi")
 public SettingsPropertyHolder(ViewGroup parent, ApiViewAdapter own) {
    this((parent == null ? null: LayoutInflater.from(parent.getContext()).inflate(r, parent, false)));
    adapter = own;
}

    @Override
    public void focus(boolean focus ){
        if ( focus){
            itemView.setBackgroundColor(Color.parseColor("#eeeeee"));
            ((TextView)itemView.findViewById(R.id.itemName)).setTextColor( Color.parseColor( "#606060"));
            ((TextView)itemView.findViewById(R.id.itemCommand)).setTextColor( Color.parseColor( "#606060"));
            ((AppCompatCheckBox)itemView.findViewById(R.id.itemCheck))
                    .setSupportButtonTintList(ColorStateList.valueOf( Color.parseColor( "#606060")));
        }
        else {
            itemView.setBackgroundColor(Color.TRANSPARENT);
            ((TextView)itemView.findViewById(R.id.itemName)).setTextColor( Color.argb( 178, 0xee, 0xee, 0xee));
            ((TextView)itemView.findViewById(R.id.itemCommand)).setTextColor( Color.argb( 178, 0xee, 0xee, 0xee));
            ((AppCompatCheckBox)itemView.findViewById(R.id.itemCheck))
                    .setSupportButtonTintList(ColorStateList.valueOf( Color.argb( 178,0xee, 0xee, 0xee)));
        }
    }
    public void updateState(){
        if ( data() != null)
            itemView.setSelected( adapter.selectID == data().getId());
    }

    /**
     * Returns the amount of the first account source that has one. It returns an empty string when
     * there are no sources or none has an amount.
     */
    protected String userBalance(){
        if ( Users.user.sources != null){
            for ( Users.Account  el: Users.user.sources){
                if ( el.amount != null)
                    return el.amount;
            }
            return "";
        }
        return "";
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void draw( JObject aObj){
        mItemId = aObj.getId();
        super.draw( aObj);

        Settings.SettingsProperty obj = (Settings.SettingsProperty)aObj;

        TextView tName = itemView.findViewById( R.id.itemName);
        TextView tCommand = itemView.findViewById( R.id.itemCommand);
        // Holders are reused, so the command text is made visible and the checkbox hidden before
        // each bind; only the checkbox case reverses this.
        tCommand.setVisibility(View.VISIBLE);

        CheckBox itemCheck = itemView.findViewById( R.id.itemCheck);
        itemCheck.setVisibility(View.GONE);

        // Switching on a String throws NullPointerException when task is null, and the "select"
        // branch does the same for a null key.
        switch( obj.task){

            case "info":
                // Only the property with id 32 shows the balance; other info rows get no new text.
                if ( obj.getId() == 32)
                    tCommand.setText( userBalance());
                break;
            case "checkbox":
                tCommand.setVisibility(View.GONE);
                itemCheck.setVisibility(View.VISIBLE);
                // The checkbox mirrors the boolean preference stored under the property's key.
                itemCheck.setChecked( GlobalVar.GlobalVars().getPrefBoolean( obj.key));
                break;
            case "exit":
                tCommand.setText("Отвязать");
                break;
            case "logout":
                tCommand.setText("Разлогиниться");
                break;
            case "show":
                tCommand.setText("Показать");
                break;
            case "input":
                // An input value is never shown, only a fixed mask.
                tCommand.setText("****");
                break;
            case "select":
                // Keys with no case here leave the command text as it was.
                switch ( obj.key){
                    case "base":
                        Subscription subscription =  DataMain.instance().getBase();
                        if ( subscription == null){
                            tCommand.setText( "");
                        }
                        else {
                            String value = subscription.packet.name;
                            // Appends the packet's end date, parsed from endAt and reformatted as
                            // a human-readable day.
                            value += " ( до "+ TimeFunc.dayHumanFormat().format(TimeFunc.parse( subscription.endAt)) +")";
                            tCommand.setText(value);
                        }
                    break;
                    case "tariffs":
                        int nCount = DataMain.instance().getTariffs();
                        // Shows the subscribed tariff count against the total; for example, counts
                        // 2 and 5 give "2 из 5".
                        tCommand.setText( ""+nCount+" из "+  Subscription.Packet.tariffs());
                        break;
                    case "stream":
                        Channel.Stream.StreamType streamType =Channel.Stream.streamType();
                        tCommand.setText(streamType.name);
                        break;
                    case "display_format":
                        tCommand.setText(DisplayFormat.displayType().name);
                        break;
                    case "ageTime":
                        tCommand.setText(AgeTime.current().name);
                        break;
                }
                break;
            default:
                // Unknown tasks clear the command text.
                tCommand.setText("");
                break;
        }
        tName .setText( obj.name);
    }
}
