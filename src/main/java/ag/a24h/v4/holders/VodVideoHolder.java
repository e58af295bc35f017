/*
 * Draws one episode tile with a title, a thumbnail and a bar whose width shows how much of the
 * episode has been watched. focus switches the border between light and opaque black. The season
 * list creates these holders through its episode adapter.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

public class VodVideoHolder extends JViewHolder {
    public static final String TAG = VodVideoHolder.class.getSimpleName();

    // ищим идентификатор для слоя
    public static int r = R.layout.holder_v4_video_item;

    protected int loadCount = 0;

    public Video.Episode obj;


    public VodVideoHolder(View itemView) {
        super(itemView);
    }

    public VodVideoHolder(final ViewGroup parent, ApiViewAdapter own) {
        this( parent == null ? null : LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_v4_video_item, parent, false));
        this.adapter = own;
        itemView.setOnKeyListener(own);
    }

    @Override
    public void draw(JObject oObj) {
        super.draw(oObj);

        obj = (Video.Episode)oObj;

        TextView serName = (TextView)itemView.findViewById(R.id.serName);
        String name = obj.title;
        serName.setText(name);

        ImageView imageView = (ImageView)itemView.findViewById(R.id.igView);

        String sImg = obj.img;

        LinearLayout historyBar = (LinearLayout)itemView.findViewById(R.id.history);

        // ширина полосы просмотренной части эпизода
        if( obj.history!=null ){
            // The watched fraction scales a width of 250 before scaleVal, so 600 of 2400 seconds
            // gives 250f*600/2400 = 62.5; multiplying by 250f before dividing keeps the ratio in
            // floating point.
            historyBar.getLayoutParams().width =
                    GlobalVar.scaleVal(250f*obj.history.seconds/obj.duration);
        }else {
            // Resetting to 0 matters because recycled holders would otherwise keep another
            // episode's bar.
            historyBar.getLayoutParams().width = 0;
        }

        if (sImg != null && !sImg.equals("")) {
            // Removes that path segment wherever it occurs, so ".../tracks/v1-v2-v3-v4-a1/x.jpg"
            // becomes ".../x.jpg".
            sImg = sImg.replace("tracks/v1-v2-v3-v4-a1/", "");

            loadCount = 0;
            Log.i(TAG, "vimg:" + sImg );
            loadImage(imageView, sImg);
        }

    }

    /**
     * The only place the thumbnail is fetched, with a one-minute cache lifetime and no
     * placeholder; being protected, subclasses can override how it loads.
     */
    protected void loadImage(ImageView imageView, String sImg) {

        UrlImageViewHelper.setUrlDrawable(imageView, sImg , null, 60000L);

    }

    @Override
    public void focus(boolean hasFocus ){
        if( hasFocus )
            itemView.findViewById(R.id.itemBorder).setBackgroundColor(Color.parseColor("#eeeeee"));
        else
            itemView.findViewById(R.id.itemBorder).setBackgroundColor(Color.parseColor("#ff000000"));
    }

}
