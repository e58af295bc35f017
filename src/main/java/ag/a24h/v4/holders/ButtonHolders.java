/*
 * Binds a Simple item to a list row whose root view is a Button, showing the item's name and
 * recording its id in mItemId.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.common.models.JObject;
import ag.common.models.Simple;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class ButtonHolders extends JViewHolder {
    protected static int r = R.layout.holder_v4_char_types;
    public long mItemId = -1;

    public ButtonHolders(View itemView) {
        super(itemView);
    }

    public ButtonHolders(ViewGroup viewGroup, ApiViewAdapter own) {
        // A null parent gives a null item view instead of an inflated layout.
        this( viewGroup == null ? null
                : LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.holder_v4_char_types, viewGroup, false));
        adapter = own;
    }

    @Override
    public void draw(JObject aObj) {
        // Still -1 until the first draw; it is set before super.draw runs.
        mItemId = aObj.getId();

        super.draw(aObj);
        Simple obj = (Simple) aObj;
        Button tName = (Button)itemView;
        tName.setText(obj.name);
    }

}
