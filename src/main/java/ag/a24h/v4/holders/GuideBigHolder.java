/*
 * Binds one Schedule entry to a large guide card showing a title, an image, the date and time, the
 * channel logo and a watch-progress bar with a triangle marker. draw chooses the image: the entry
 * airing now keeps its program image, while other entries get a channel screenshot from the middle
 * of the entry, or the entry's own img when it has one. draw then calls updateView, which sizes
 * the progress bar from saved viewing history. setCurrentProgress resizes the same bar from a
 * clock time and reads obj, so draw must have run on this holder first.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Schedule;
import ag.a24h.tools.DataMain;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

public class GuideBigHolder extends JViewHolder
{
    public static final String TAG = GuideBigHolder.class.getSimpleName();
    /**
     * Layout id matching the one the inflating constructor uses.
     */
    public static int r = R.layout.holder_v4_guide_big;
    public Schedule obj;
    protected Bitmap sourceBitmap;

    public GuideBigHolder(View itemView) {
        super(itemView);
    }

    public GuideBigHolder(ViewGroup parent, ApiViewAdapter own) {
        // Inflated with attachToRoot false, so the container that owns the holder attaches the
        // view itself.
        this(parent == null ? null
                : LayoutInflater.from(parent.getContext())
                .inflate(R.layout.holder_v4_guide_big, parent, false));
        adapter = own;
        // Key presses on the card are passed to the adapter, which serves as its key listener.
        itemView.setOnKeyListener(own);
    }

    public void focus(boolean focus)
    {
        if( focus ) {
            itemView.findViewById(R.id.layTop).setBackgroundColor(Color.parseColor("#afafaf"));
            itemView.findViewById(R.id.guideName).setBackgroundColor(Color.parseColor("#eeeeee"));

            ((TextView) itemView.findViewById(R.id.guideName)).setTextColor(Color.parseColor("#4a4a4a"));
            ((TextView) itemView.findViewById(R.id.guideTime)).setTextColor(Color.parseColor("#4a4a4a"));
        } else {
            ((TextView) itemView.findViewById(R.id.guideTime)).setTextColor(Color.parseColor("#eeeeee"));

            itemView.findViewById(R.id.layTop).setBackgroundColor(Color.parseColor("#212121"));
            itemView.findViewById(R.id.guideName).setBackgroundColor(Color.parseColor("#4a4a4a"));

            ((TextView) itemView.findViewById(R.id.guideName)).setTextColor(Color.parseColor("#eeeeee"));
        }
    }

    @Override
    public void draw(JObject aObj) {
        super.draw(aObj);

        // Kept in a field because setCurrentProgress later needs its timestamp and duration; a
        // non-Schedule argument throws ClassCastException here.
        obj = (Schedule) aObj;

        TextView tName =  itemView.findViewById(R.id.guideName);
        String name = obj.program.name;
        // если сейчас показываем эпизод то имеет смысл показать его название, а не сериала
        if( obj.episode != null )
            name = obj.episode.name;

        tName.setText(name);

        // загружаем изображение
        ImageView imageView = (ImageView) itemView.findViewById(R.id.guideView);
        String sImg = obj.program.getImage();

        // The channel is resolved from the shared DataMain cache by id and may be null, in which
        // case the program image is kept and the logo is left untouched.
        Channel cnl = DataMain.instance().get(obj.channel.id);
        // Only entries outside the current time get a screenshot; the current entry shows the
        // program's image.
        if( ! TimeFunc.checkNow(obj.timestamp) ) {
            // прошлое
            long nLastSeek = obj.timestamp + obj.duration/2;
            if( cnl != null ) {
                cnl.screenUrl = "http://media.streaming.example/screen/" + cnl.id + "/";
                cnl.screenUrl = "http://rec2.streaming.example:1941/ch/" + cnl.id + "/1/";
                sImg = cnl.screenUrl + nLastSeek + ".jpg";
                // An image attached to the schedule entry wins over the generated screenshot URL.
                if (obj.img != null) {
                    sImg = obj.img.src;
                    Log.i(TAG, "channel image img:" + sImg);
                }
            }
        }
        // Loads whichever URL was chosen above and keeps the cached copy for 60000 ms.
        UrlImageViewHelper.setUrlDrawable(imageView, sImg, null, 60000);

        // теперь проверим логотип канала

        ImageView igChannel = (ImageView) itemView.findViewById(R.id.channelView);
                // Date and time are shown on two lines in the same text view.
                String sDate = obj.date;
                sDate = sDate + "\n" + obj.time();
                ((TextView) itemView.findViewById(R.id.guideTime)).setText(sDate);

        if( cnl != null ) {
            String sCnlImg = cnl.icon;
            if (sCnlImg != null && !sCnlImg.isEmpty()) {

                int w = GlobalVar.scaleVal(75);
                int h = GlobalVar.scaleVal(57);
                // маштабируем картинку канала
                sCnlImg = sCnlImg.replace("/res/", "/resize/" + w + "x" + h + "/res/");
                Log.i(TAG, "CnlImg:" + sCnlImg);
                UrlImageViewHelper.setUrlDrawable(igChannel, sCnlImg, null, 60000);
                igChannel.setVisibility(View.VISIBLE);
            } else {
                // A channel without an icon hides the logo view so it takes no space.
                igChannel.setVisibility(View.GONE);
            }
        }

        updateView(obj);
    }

    protected void updateView(Schedule obj)
    {
        LinearLayout mLineSee =  itemView.findViewById(R.id.lineSee);

        if( obj.history == null ) {
            itemView.findViewById(R.id.triangle).setVisibility(View.GONE);
            // No history means nothing watched: the bar gets zero width and the marker is hidden.
            mLineSee.getLayoutParams().width = 0;
        }
        else {
            // Bar width is the card width scaled by watched time over duration; for width 300, 900
            // s watched and duration 3600 this gives 75. The float cast keeps the fraction from
            // being truncated by integer division.
            int nWidth = Math.round((float) itemView.getLayoutParams().width * obj.history.seconds / obj.duration);
            mLineSee.getLayoutParams().width = nWidth;
            Log.i(TAG, "nWidth:" + nWidth + " seconds:" + obj.history.seconds);
            // The marker appears only from 80% watched on: 2880 of 3600 s is exactly 80 and shows
            // it, 2879 hides it.
            itemView.findViewById(R.id.triangle).setVisibility(
                100.0f * obj.history.seconds / obj.duration < 80 ? View.GONE: View.VISIBLE);
        }
    }

    // обновить текущее состояние прогресса просмотра
    // time - текущее время в миллисекундах
    public void setCurrentProgress(long time)
    {
        LinearLayout mLineSee =  itemView.findViewById(R.id.lineSee);
        // time is in milliseconds and timestamp in seconds, so progress is seconds since the entry
        // began; before the start it is negative.
        long progress = time/1000L - obj.timestamp;
        int nWidth = Math.round((float) itemView.getLayoutParams().width * progress / obj.duration);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mLineSee.getLayoutParams();
        lp.width = nWidth;
        // Setting the params back asks the view to lay out again with the new width.
        mLineSee.setLayoutParams(lp);

        // Same 80% threshold as updateView, computed from live progress instead of saved history.
        itemView.findViewById(R.id.triangle).setVisibility(
                100.0f * progress / obj.duration < 80 ? View.GONE: View.VISIBLE);
    }
}
