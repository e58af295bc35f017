/*
 * Shows a Video as a portrait poster tile with its name; draw loads the poster through
 * UrlImageViewHelper with a size and crop query added to its URL, and focus shows or hides a light
 * border around it. action sends the same "event" broadcast, carrying an action name and an
 * optional value, as the other product holder.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

public class ProductVerticalHolder extends JViewHolder
{
    public static final String TAG = ProductVerticalHolder.class.getSimpleName();
    /**
     * Layout id matching the one the inflating constructor uses.
     */
    public static int r = R.layout.holder_v4_product_verical_item;
    public Video obj;
    int fonSize;

    public ProductVerticalHolder(View itemView) {
        super(itemView);
    }

    public ProductVerticalHolder(ViewGroup parent, ApiViewAdapter own) {
        this(parent == null ? null
                : LayoutInflater.from(parent.getContext())
                .inflate(R.layout.holder_v4_product_verical_item, parent, false));
        adapter = own;
        // Key presses on the tile are passed to the adapter, which serves as its key listener.
        itemView.setOnKeyListener(own);
    }

    @Override
    public void focus(boolean focus) {
        View imageView = (View) itemView.findViewById(R.id.ImgBorder);
        if( focus ) {
            imageView.setBackgroundColor(Color.parseColor("#eeeeee"));
        } else {
            // Zero alpha makes the border transparent when unfocused.
            imageView.setBackgroundColor(Color.parseColor("#00ffffff"));
        }
    }


    @Override
    public void draw(JObject aObj) {
        super.draw(aObj);
        // Kept in a field; any other type throws ClassCastException here.
        obj = (Video) aObj;

        ImageView imageView = itemView.findViewById(R.id.igView);
        String sImg = obj.getImage();
        // A null or empty image leaves the previous poster in place.
        if( sImg != null && ! sImg.equals("")) {
            imageView.setImageBitmap(null);
            imageView.setDrawingCacheEnabled(true);

            int w = GlobalVar.scaleVal(250);
            int h = GlobalVar.scaleVal(357);
            // Taller than wide for a poster: 250x357 before scaling, e.g.
            // "v.jpg?w=250&h=357&crop=true" when scaling leaves the values as given.
            sImg = sImg + "?w=" + w + "&h=" + h + "&crop=true";
            Log.i(TAG, "VImage:" + sImg);

            UrlImageViewHelper.setUrlDrawable(imageView, sImg, null, 60000);

        }

        TextView tName =  itemView.findViewById(R.id.guideName);
        tName.setText(obj.name);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Событие
    ///////////////////////////////////////////////////////////////////////////////
    protected void action(String aAction, long newVal)
    {
        Intent intent = new Intent("event");
        intent.putExtra("action", aAction);
        // The value extra is added only when non-negative, so callers pass -1 for an action
        // without one.
        if( newVal >= 0)
            intent.putExtra("value", newVal);
        GlobalVar.GlobalVars().context().sendBroadcast(intent);
    }
}
