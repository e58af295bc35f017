/*
 * Binds one search result row, which may carry an archived program, a video, or both, to a single
 * item layout with a title, a type label and a sized thumbnail. focus swaps light and dark colours
 * between the row and its title. draw first resets the background, then applies program data and
 * then video data. For video source 2 it also fetches a bitmap for a blurred background. action
 * broadcasts an "event" intent through the global context.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.SearchResult;
import ag.a24h.api.models.Video;
import ag.common.models.JObject;
import ag.common.tools.BlurBuilder;
import ag.common.tools.DownloadBitmapTask;
import ag.common.tools.DownloadImageTask;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

public class SearchResultHolder extends JViewHolder {
    public static final String TAG = SearchResultHolder.class.getSimpleName();

    public JViewHolder obj;

    protected DownloadImageTask downloadTask;

    // ищим идентификатор для слоя
    protected static int r = R.layout.holder_v4_search_item;

    public SearchResultHolder(View newItemView) {
        super(newItemView);
    }

    public SearchResultHolder(final ViewGroup parent, ApiViewAdapter own) {
        this( parent == null ? null : LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_v4_search_item, parent, false));
        this.adapter = own;
    }

    @Override
    public void focus(boolean hasFocus){
        // Focused rows get a light background with a dark title, unfocused rows the reverse; both
        // branches set both colours, so a recycled row never keeps the other state.
        if( hasFocus ) {
            itemView.setBackgroundColor(Color.parseColor("#eeeeee"));
            ((TextView)itemView.findViewById(R.id.guideName)).setTextColor(Color.parseColor("#212121"));
        }else {
            itemView.setBackgroundColor(Color.parseColor("#212121"));
            ((TextView)itemView.findViewById(R.id.guideName)).setTextColor(Color.parseColor("#eeeeee"));
        }
    }

    @Override
    public void draw(JObject oObj) {
        super.draw(oObj);

        final SearchResult search = (SearchResult)oObj;
        // A recycled row drops the background another result's image gave it.
        itemView.findViewById(R.id.backGround).setBackgroundResource(R.color.itemBg);

        // The program and video branches are independent, so a result with both runs both, and the
        // video branch, coming second, overwrites the title, type label and image.
        if( search.program != null ) {
            Program obj = search.program;

            ImageView image = (ImageView)itemView.findViewById(R.id.igView);

            String sImg = obj.getImage();
            if (sImg != null && !sImg.equals("")) {
                int w = GlobalVar.scaleVal(185);
                int h = GlobalVar.scaleVal(120);
                // Requests a cropped thumbnail sized by scaleVal; if scaleVal returned 185 and
                // 120, the URL gains "?w=185&h=120&crop=true".
                sImg += "?w=" + w + "&h=" + h + "&crop=true";
                Log.i(TAG, "img:" + sImg);
                // No placeholder drawable is passed, and 60000 is the library's cache lifetime in
                // milliseconds for this URL, one minute.
                UrlImageViewHelper.setUrlDrawable(image, sImg, null, 60000L);
            }

            TextView tName = (TextView)itemView.findViewById(R.id.guideName);
            tName.setText(obj.name);

            ((TextView)itemView.findViewById(R.id.guideType)).setText("АРХИВ");
        }

        if( search.video != null ) {
            // Videos label the row with their source's name, where programs use the fixed archive
            // label.
            Video obj = search.video;

            ((TextView)itemView.findViewById(R.id.guideType)).setText(obj.source.name);
            ImageView image = (ImageView)itemView.findViewById(R.id.igView);

            String sImg = obj.getImage();
            // Source id 2 loads the raw image as a bitmap so it can also be used, blurred, as the
            // row background, while the row still shows this result.
            if (obj.source.id == 2) {

                new DownloadBitmapTask(null, new DownloadBitmapTask.Loader() {
                    @Override
                    public void onLoad(Bitmap bmImage) {
                    // data() is compared by reference, so once the holder is bound to any other
                    // object the bitmap is discarded; a null bitmap leaves the reset background in
                    // place.
                    if( bmImage!=null && data() == search ){
                        itemView.findViewById(R.id.backGround).setBackgroundDrawable(new BitmapDrawable(itemView.getResources(), bmImage));
                        // If blurring throws, the unblurred bitmap set just before stays as the
                        // background and only the message is logged.
                        try {
                            Bitmap out = BlurBuilder.blur(itemView.getContext(), bmImage, 2);
                            itemView.findViewById(R.id.backGround).setBackgroundDrawable(new BitmapDrawable(itemView.getResources(), out));
                        } catch (Exception err) {
                            Log.i(TAG,err.getMessage());
                        }
                    }
                    }
                }).execute(sImg);

            } else {
                sImg += "?w=" + GlobalVar.scaleVal(185) + "&h=" + GlobalVar.scaleVal(120) + "&crop=true";
                UrlImageViewHelper.setUrlDrawable(image, sImg, null, 60000L);
            }

            // This block runs for every source, so for source 2 the unsized URL is loaded into
            // the ImageView here.
            if (sImg != null && !sImg.equals("")) {
                Log.i(TAG, "img:" + sImg);
                UrlImageViewHelper.setUrlDrawable(image, sImg, null, 60000L);
            }


            TextView tName = (TextView)itemView.findViewById(R.id.guideName);
            tName.setText(obj.name);
        }


    }


    /**
     * Рассылает событие "event" с действием и значением
     * @param action - действие
     * @param value - значение, передаётся только если не отрицательное
     */
    protected void action( String action, long value ) {
        // A negative value such as -1 leaves out the "value" extra, so receivers must treat it as
        // optional.
        Intent mStatusIntent = new Intent("event");
        mStatusIntent.putExtra("action", action);
        if( value >=0 )
            mStatusIntent.putExtra("value", value);

        GlobalVar.GlobalVars().context().sendBroadcast(mStatusIntent);
    }

}
