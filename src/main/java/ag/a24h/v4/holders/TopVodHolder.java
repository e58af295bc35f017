/*
 * Draws a promotion banner tile. focus paints a light background or a fully transparent one. draw
 * rewrites the banner URL to a cropped size and loads it with DownloadImageTask. action broadcasts
 * an "event" intent with an optional value through the global context.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.models.Promotion;
import ag.common.models.JObject;
import ag.common.tools.DownloadImageTask;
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

public class TopVodHolder extends JViewHolder {

    public static final String TAG = TopVodHolder.class.getSimpleName();

    public Promotion obj;

    // ищим идентификатор для слоя
    public static int r = R.layout.holder_v4_top_vod;

    int fonSize;

    public TopVodHolder(View itemView) {
        super(itemView);
    }

    public TopVodHolder(final ViewGroup parent, ApiViewAdapter own) {
        this( parent == null ? null : LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_v4_top_vod, parent, false));
        this.adapter = own;
        itemView.setOnKeyListener(own);
    }

    @Override
    public void focus(boolean hasFocus ){
        // "#00ffffff" has zero alpha, so an unfocused tile shows whatever lies behind it.
        if( hasFocus )
            itemView.setBackgroundColor(Color.parseColor("#eeeeee"));
        else
            itemView.setBackgroundColor(Color.parseColor("#00ffffff"));
    }


    @Override
    public void draw(JObject oObj) {
        super.draw(oObj);

        obj = (Promotion)oObj;

        ImageView imageView = (ImageView)itemView.findViewById(R.id.igView);

        String sImg = obj.banner;
        if (sImg != null && !sImg.equals("")) {
            // Clearing the bitmap first stops a recycled tile from showing the previous banner
            // while the new one downloads.
            imageView.setImageBitmap(null);
            imageView.setDrawingCacheEnabled(true);

            int w = GlobalVar.scaleVal(400);
            int h = GlobalVar.scaleVal(194);

            // Inserts the crop size before every literal "/res/" segment; with scaled sizes 400
            // and 194, "/res/a.jpg" becomes "/crop/400x194/res/a.jpg". A URL without "/res/" is
            // fetched unchanged.
            sImg = sImg.replace("/res/", "/crop/" + w + "x" + h+ "/res/");
            Log.i(TAG, "simg:" + sImg);
            new DownloadImageTask(imageView,
                    new DownloadImageTask.Loader() {
                        @Override
                        public void onLoad(ImageView bmImage) {
                            // The loader copies the drawable from the ImageView it is handed onto
                            // the tile's own image view.
                            imageView.setImageDrawable(bmImage.getDrawable());
                        }
                    }
            ).execute(sImg);
        }

    }


    /**
     * Рассылает событие "event" с действием и значением
     * @param action - действие
     * @param value - значение, передаётся только если не отрицательное
     */
    protected void action( String action, long value ) {
        Intent mStatusIntent = new Intent("event");
        mStatusIntent.putExtra("action", action);
        if( value >=0 )
            mStatusIntent.putExtra("value", value);

        GlobalVar.GlobalVars().context().sendBroadcast(mStatusIntent);
    }

}
