/*
 * Binds a Filter to a menu row: it inflates holder_v4_menu rather than the layout in r, shows the
 * filter name, dims or brightens it on focus, and marks the row selected when its id equals the
 * adapter's selectID.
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

public class GenreHolder extends JViewHolder {
	protected static int r = R.layout.holder_v4_genre;
	/**
	 * Holds the id of the bound filter, or -1 until the first draw.
	 */
	public long mItemId = -1;
    	
	public GenreHolder(View itemView) {
		super(itemView);
	}
	
	public GenreHolder(ViewGroup viewGroup, ApiViewAdapter own ) {
		this(viewGroup == null ? null : LayoutInflater.from(viewGroup.getContext())
			.inflate( R.layout.holder_v4_menu, viewGroup, false));
			
		adapter = own;
	}		

	@Override
	public void focus( boolean hasFocus )
	{
		if( hasFocus ) {
			((TextView) itemView.findViewById(R.id.itemName)).
			setTextColor( Color.parseColor("#606060"));
		}
		else {
			((TextView) itemView.findViewById(R.id.itemName)).
			setTextColor( Color.argb(178, 238, 238, 238));
		}
	}	
	
	public void updateState() {
		// Before any draw there is no data, and the row's selection is left alone.
		if( data() != null )
			itemView.setSelected( adapter.selectID == data().getId() );
	}

	
	@Override
	public void draw(JObject aObj) {
		// The id is recorded before super.draw runs, so it is already set during that call.
		mItemId = aObj.getId();
		super.draw(aObj);
		Filter obj = ((Filter) aObj);
		TextView tName = (TextView) itemView.findViewById(R.id.itemName);
		
		tName.setText( obj.name );
	}
	
}
