/*
 * Draws a category tile: a name and an icon fetched from a URL built from the category id, with id
 * 0 getting the favorites icon. The adapter's selectID decides which tile is selected and drawn as
 * focused. The focused tile gets a light background, dark text and a black icon. An unfocused tile
 * gets a transparent background, white text and a white icon. Tints come from color-matrix
 * filters, applied both in focus and when an icon finishes loading.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.models.Categorie;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

public class EpgCatalogHolder extends JViewHolder {
    public static final String TAG = EpgCatalogHolder.class.getSimpleName();
    protected static int r = R.layout.holder_v4_epg_category;
    public long mItemId = -1;

    public EpgCatalogHolder(View itemView) {
        super(itemView);
    }

    public EpgCatalogHolder(ViewGroup viewGroup, ApiViewAdapter own) {
        this( viewGroup == null ? null : LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.holder_v4_epg_category, viewGroup, false));
        adapter = own;
    }

    /**
     * Selected and focused look both follow whether this item's id equals adapter.selectID;
     * nothing happens before any data is bound.
     */
    public void updateState() {
        if( data() != null) {
            itemView.setSelected( adapter.selectID == data().getId());
            focus( adapter.selectID == data().getId());
        }
    }

    /**
     * Each color row scales by 1.3 and adds 255, so every R, G and B value clamps to 255 and the
     * icon turns white; alpha gains 1.
     */
    static float[] colorMatrix = {
            1.3f,0,0,0, 255,
            0,1.3f,0,0, 255,
            0,0,1.3f,0, 255,
            0,0,0,1, 1
    };

    static float[] colorMatrixFocus = {
            1.0f, 0, 0, 0, 255,
            0, 1.0f, 0, 0, 255,
            0, 0, 1.0f, 0, 255,
            0, 0, 0, 1, 0
    };

    /**
     * Color rows are all zero, so R, G and B become 0 and the icon turns black, while alpha is
     * kept.
     */
    static float[] colorMatrixFocus2 = {
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0,0,
            0, 0, 0, 1, 0
    };

    @Override
    public void focus(boolean hasFocus) {
        ColorFilter colorFilter_Negative;

        ImageView mImageView = (ImageView)itemView.findViewById(R.id.catImage);
        TextView mName = (TextView)itemView.findViewById(R.id.name);
        if( hasFocus) {
            colorFilter_Negative = new ColorMatrixColorFilter(colorMatrixFocus2);

            itemView.setBackgroundColor(Color.parseColor("#eeeeee"));
            mName.setTextColor( Color.parseColor("#141414"));
        } else {
            colorFilter_Negative = new ColorMatrixColorFilter(colorMatrix);
            mName.setTextColor( Color.parseColor("#ffffff"));

            // Color.alpha(0) gives 0, so the background becomes fully transparent.
            itemView.setBackgroundColor(Color.alpha(0));
        }

        // Skipped while the icon is still loading; the onLoaded callback applies the tint once it
        // arrives.
        if( mImageView != null && mImageView.getDrawable() != null)
            mImageView.getDrawable().setColorFilter(colorFilter_Negative);
    }

    Categorie obj;


    @Override
    public void draw(JObject aObj) {
        mItemId = aObj.getId();
        super.draw(aObj);
        obj = (Categorie) aObj;

        TextView tName = (TextView)itemView.findViewById(R.id.name);

        itemView.setTag( String.valueOf(obj.id));

        ImageView imageView = (ImageView)itemView.findViewById(R.id.catImage);
        String currentTag = imageView.getTag() == null ? "" : (String)imageView.getTag();
        // Name, icon and state are rebuilt only when the image tag differs from obj.icon;
        // otherwise draw changes nothing further.
        if( currentTag == null || !currentTag.equals( obj.icon) ){
            tName.setText(obj.name);
            tName.setTextColor( Color.parseColor("#ffffff"));

            String sImg = obj.icon;
            // obj.icon is replaced by an id-based path; for example, id 5 gives a path ending in
            // "cat/5-w.png".
            sImg = "http://static.media-service.example/api/icon/cat/"+obj.id+"-w.png";
            if( obj.id == 0)
                sImg = "http://static.media-service.example/api/icon/favorite-w.png";

            if( sImg != null ){
                int x = GlobalVar.scaleVal(40);
                int y = GlobalVar.scaleVal(40);
                sImg = sImg.replace("/res/","/resize/" +x+"x"+y+"/res/");
                imageView.setTag( sImg);
                Log.i(TAG,"img:" + sImg);
                UrlImageViewHelper.setUrlDrawable(imageView, sImg,
                  null,60000, new UrlImageViewCallback() {
                      @Override
                      public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                          ColorFilter colorFilter_Negative = new ColorMatrixColorFilter( colorMatrix);
                          // The tint is chosen from selectID at load time, because the image can
                          // arrive after the selection has moved.
                          if( obj.getId() == adapter.selectID)
                              colorFilter_Negative = new ColorMatrixColorFilter( colorMatrixFocus2);
                          if( imageView.getDrawable() != null)
                              imageView.getDrawable().setColorFilter(colorFilter_Negative);
                      }
                });

            }
            // Applies the selected state and the focus colors to the rebuilt tile.
            updateState();
        }

    }

}
