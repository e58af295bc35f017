/*
 * Binds a Program or a Video to an image tile with a name under it. A Program image is fetched
 * through UrlImageViewHelper with a size and crop query added to its URL. A Video image is fetched
 * with DownloadImageTask; the holder keeps one task in downloadTask and cancels the earlier one
 * before starting another, so a reused tile does not keep an older download going. focus shows a
 * light border behind the image and dims the whole tile to half opacity when unfocused, and action
 * sends an "event" broadcast.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Video;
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
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

public class ProductHolder extends JViewHolder
{
    public static final String TAG = ProductHolder.class.getSimpleName();
    protected static int r = R.layout.holder_v4_product_item;

    public Program obj;
    /**
     * The Video image download in progress for this holder, or null; replaced on each Video draw
     * that has an image.
     */
    protected DownloadImageTask downloadTask;

    public ProductHolder(View newItemView) {
        super(newItemView);
    }

    public ProductHolder(ViewGroup parent, ApiViewAdapter own) {
        this(parent == null ? null
                : LayoutInflater.from(parent.getContext())
                .inflate(R.layout.holder_v4_product_item, parent, false));
        adapter = own;
    }

    @Override
    public void focus(boolean focus) {
        // The image view's background shows as a border around the picture.
        View imageView = (View) itemView.findViewById(R.id.igView);
        if( focus ) {
            imageView.setBackgroundColor(Color.parseColor("#eeeeee"));
            (itemView.findViewById(R.id.mainView)).setAlpha(1.0f);
        } else {
            (itemView.findViewById(R.id.mainView)).setAlpha(0.5f);
            // A color with zero alpha makes the border invisible.
            imageView.setBackgroundColor(Color.parseColor("#00ffffff"));
        }
    }


    @Override
    public void draw(JObject aObj) {
        super.draw(aObj);
        // The two type checks are independent; an object that is neither type gets only
        // super.draw.
        if( aObj instanceof Program ) {
            final Program obj = (Program) aObj;

            ImageView imageView = itemView.findViewById(R.id.igView);
            String sImg = obj.getImage();
            // With no image URL the view is not cleared, so the previous picture stays.
            if( sImg != null && ! sImg.equals("")) {
                imageView.setImageBitmap(null);
                imageView.setDrawingCacheEnabled(true);

                int w = GlobalVar.scaleVal(244);
                int h = GlobalVar.scaleVal(180);
                // Asks the image server for a cropped picture of the scaled tile size, e.g.
                // "p.jpg" becomes "p.jpg?w=244&h=180&crop=true" when scaling leaves the values as
                // given; this assumes the URL has no query yet.
                sImg = sImg + "?w=" + w + "&h=" + h + "&crop=true";
                Log.i(TAG, "img:" + sImg);

                UrlImageViewHelper.setUrlDrawable(imageView, sImg, null, 60000);
            }

            TextView tName =  itemView.findViewById(R.id.guideName);
            tName.setText(obj.name);

        }
        if( aObj instanceof Video ) {
            final Video obj = (Video) aObj;

            ImageView imageView = itemView.findViewById(R.id.igView);
            String sImg = obj.getImage();
            if( sImg != null && ! sImg.equals("")) {
                imageView.setImageBitmap(null);
                imageView.setDrawingCacheEnabled(true);

                final long id1 = obj.getId();
                {
                    // заливаем поверху, пока грузится картинка
                    imageView.setImageResource(R.color.matrixTransparent);
                    // Only one download runs per holder: the previous one is cancelled with
                    // cancel(true) before its replacement is created.
                    if( downloadTask != null ) {
                        downloadTask.cancel(true);
                        downloadTask = null;
                    }
                    downloadTask = new DownloadImageTask(imageView, new DownloadImageTask.Loader() {
                        public void onLoad(ImageView bmImage) {
                            // картинка ещё относится к тому же объекту
                            if (id1 == obj.getId()) {
                                // The drawable is taken from the view the task loaded into.
                                imageView.setImageDrawable(bmImage.getDrawable());
                            }
                        }

                    });
                    downloadTask.execute(sImg);
                }
            }

            TextView tName =  itemView.findViewById(R.id.guideName);
            tName.setText(obj.name);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Событие
    ///////////////////////////////////////////////////////////////////////////////
    protected void action(String aAction, long newVal)
    {
        // Broadcast action name shared by both product holders.
        Intent intent = new Intent("event");
        intent.putExtra("action", aAction);
        // A negative value, such as -1, sends the action with no "value" extra.
        if( newVal >= 0)
            intent.putExtra("value", newVal);
        // Sent through the application-wide context held by GlobalVar.
        GlobalVar.GlobalVars().context().sendBroadcast(intent);
    }

}
