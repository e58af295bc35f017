/*
 * Renders one key of an on-screen keypad from a Simple item: the name "<" shows a backspace icon,
 * "_" shows a space icon, and any other name is shown as text. draw picks which of the three views
 * is visible and, for the two icon keys, sets the key's size. focus recolors whichever view that
 * name uses, reading the obj field set by draw, so draw must run before focus.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.common.models.JObject;
import ag.common.models.Simple;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class NumberHolders extends JViewHolder
{
    protected static int r = R.layout.holder_num;

    public long mItemId = -1;

    public NumberHolders(View itemView) {
        super(itemView);
    }

    public NumberHolders(ViewGroup parent, ApiViewAdapter own) {
        this(parent == null ? null
                : LayoutInflater.from(parent.getContext())
                .inflate(R.layout.holder_num, parent, false));
        adapter = own;
    }

    public void focus(boolean focus)
    {
        // Depends on obj from draw; the branch must match the one draw chose so the visible view
        // is the one recolored.
        if (obj.name.equals("<"))
        {
            if( focus )
                ((ImageView) itemView.findViewById(R.id.backSpase)).setColorFilter(Color.parseColor("#606060"));
            else
                ((ImageView) itemView.findViewById(R.id.backSpase)).setColorFilter(Color.parseColor("#AAEEEEEE"));
        }
        else if (obj.name.equals("_")) {
            if( focus )
                ((ImageView) itemView.findViewById(R.id.space)).setColorFilter(Color.parseColor("#606060"));
            else
                ((ImageView) itemView.findViewById(R.id.space)).setColorFilter(Color.parseColor("#AAEEEEEE"));
        }
        else {
            if( focus )
                ((TextView) itemView.findViewById(R.id.catName)).setTextColor(Color.parseColor("#606060"));
            else
                ((TextView) itemView.findViewById(R.id.catName)).setTextColor(Color.parseColor("#AAEEEEEE"));
        }
    }

    public void updateState()
    {
        if( data() == null )
            return;
    }

    /**
     * Last item drawn, shared by draw and focus.
     */
    Simple obj;
    @Override
    public void draw(JObject aObj) {
        mItemId = aObj.getId();
        super.draw(aObj);
        obj = (Simple) aObj;
        // A String switch compares with equals, so a null name throws NullPointerException.
        switch (obj.name) {
            case "<":
                // специальные случаи
                itemView.findViewById(R.id.backSpase).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.space).setVisibility(View.GONE);
                itemView.findViewById(R.id.catName).setVisibility(View.GONE);
                // The cast requires the item's layout params to be margin-capable, which the
                // parent container decides.
                ViewGroup.MarginLayoutParams lp =
                        (ViewGroup.MarginLayoutParams) itemView.getLayoutParams();
                // The backspace key gets a left gap and a fixed width; the default branch sets
                // neither, so a text key keeps whatever margin and width its view already had.
                lp.leftMargin = GlobalVar.scaleVal(25); // большой отступ
                itemView.getLayoutParams().width = GlobalVar.scaleVal(75);
                break;
            case "_":
                itemView.findViewById(R.id.space).setVisibility(View.VISIBLE);
                // The space key is given a fixed width, wider than the backspace key.
                itemView.getLayoutParams().width = GlobalVar.scaleVal(80);
                itemView.findViewById(R.id.backSpase).setVisibility(View.GONE);
                itemView.findViewById(R.id.catName).setVisibility(View.GONE);
                ((ImageView) itemView.findViewById(R.id.space)).setColorFilter(Color.parseColor("#eeeeee"));
                break;
            default:
                TextView tName = itemView.findViewById(R.id.catName);
                // Text keys show their name as the label.
                tName.setText(obj.name);
                itemView.findViewById(R.id.catName).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.backSpase).setVisibility(View.GONE);
                itemView.findViewById(R.id.space).setVisibility(View.GONE);
                break;
        }

        TextView tName = itemView.findViewById(R.id.catName);
        tName.setText(obj.name);
    }

}
