/*
 * Shows one Filter name as a menu row; focus changes the text color, and updateState marks the row
 * selected when its item id equals the adapter's selectID.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.models.Filter;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class MenuHolders extends JViewHolder
{
    protected static int r = R.layout.holder_v4_menu;

    /**
     * Id of the last drawn item, -1 until draw first runs.
     */
    public long mItemId = -1;

    public MenuHolders(View itemView) {
        super(itemView);
    }

    public MenuHolders(ViewGroup parent, ApiViewAdapter own) {
        this(parent == null ? null
                : LayoutInflater.from(parent.getContext())
                .inflate(R.layout.holder_v4_menu, parent, false));
        adapter = own;
    }

    public void focus(boolean focus)
    {
        if( focus )
            ((TextView) itemView.findViewById(R.id.itemName)).setTextColor(Color.parseColor("#606060"));
        else
            ((TextView) itemView.findViewById(R.id.itemName)).setTextColor(Color.argb(178, 238,238,238));
    }

    public void updateState()
    {
        // Nothing to compare before data has been bound.
        if( data() == null )
            return;
        // Selection follows the adapter's selectID, so calling this after selectID changes
        // refreshes the row without redrawing it.
        itemView.setSelected(adapter.selectID == data().getId());
    }

    @Override
    public void draw(JObject aObj) {
        // Id recorded before super.draw so it is already set while the base class binds the item.
        mItemId = aObj.getId();
        super.draw(aObj);
        Filter obj = (Filter) aObj;
        TextView tName =  itemView.findViewById(R.id.itemName);
        tName.setText(obj.name);
    }

}
