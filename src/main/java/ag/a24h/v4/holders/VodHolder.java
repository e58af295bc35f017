/*
 * Draws a video tile with a thumbnail and a title. focus shows a light border and full opacity
 * when focused, and a transparent border with a half-transparent title otherwise. draw requests a
 * thumbnail cropped to a size derived from the screen density.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

public class VodHolder extends JViewHolder {

    public static final String TAG = VodHolder.class.getSimpleName();

    public Video obj;

    // ищим идентификатор для слоя
    public static int r = R.layout.holder_v4_vod;

    int fonSize;

    public VodHolder(View itemView) {
        super(itemView);
    }

    public VodHolder(final ViewGroup parent, ApiViewAdapter own) {
        this(parent == null ? null : LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_v4_vod, parent, false));
        this.adapter = own;
        itemView.setOnKeyListener(own);
    }

    @Override
    public void focus(boolean hasFocus) {
        View border = (View)itemView.findViewById(R.id.ImgBorder);

        // Focus raises both the image area and the title to full opacity.
        if (hasFocus) {
            border.setBackgroundColor(Color.parseColor("#eeeeee"));
            ((View) itemView.findViewById(R.id.mainView)).setAlpha(1F);
            ((View) itemView.findViewById(R.id.guideName)).setAlpha(1F);

        } else {
            ((View) itemView.findViewById(R.id.guideName)).setAlpha(0.5F);
            border.setBackgroundColor(Color.parseColor("#00ffffff"));
        }
    }


    @Override
    public void draw(JObject oObj) {
        super.draw(oObj);

        obj = (Video)oObj;

        ImageView imageView = (ImageView)itemView.findViewById(R.id.igView);

        String sImg = obj.getImage();
        if (sImg != null && !sImg.equals("")) {
            // Clearing the bitmap keeps a recycled tile from showing the previous video's image
            // until the new one loads.
            imageView.setImageBitmap(null);
            imageView.setDrawingCacheEnabled(true);


            // Pixel sizes come from a 250 by 136 dp box; at density 1.5 the URL gains
            // "?w=375&h=204&crop=true", and Math.round settles fractional results.
            float scale = itemView.getResources().getDisplayMetrics().density;
            int w = Math.round(250*scale);
            int h = Math.round(136*scale);


            sImg += "?w=" + w + "&h=" + h + "&crop=true";
            Log.i(TAG, "screen:" + sImg);
            // One-minute cache lifetime and no placeholder, as in the other UrlImageViewHelper
            // calls.
            UrlImageViewHelper.setUrlDrawable(imageView, sImg , null, 60000L);

            ((View)itemView.findViewById(R.id.guideName)).setAlpha(0.5F);
        }

        // The title is set whether or not an image exists; without an image the title keeps
        // whatever alpha it already had.
        TextView tName = (TextView)itemView.findViewById(R.id.guideName);
        tName.setText(obj.name);

    }

}
