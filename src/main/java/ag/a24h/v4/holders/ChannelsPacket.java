/*
 * Binds a Channel to a list row: the row is tagged with the channel, shows its name, and loads its
 * icon from a URL with a size query. The icon is fetched again only when that URL differs from the
 * one stored as the image view's tag. The adapter receives the row's key events.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

public class ChannelsPacket extends JViewHolder {
    /**
     * Uses EpgChannelHolder's class name, so this holder's log lines appear under that tag.
     */
    public static final String TAG = EpgChannelHolder.class.getSimpleName();
    protected static int r = R.layout.holder_channel_packet;
    protected Channel obj;
    int height;

    private ChannelsPacket(View itemView) {
        super(itemView);
    }

    public ChannelsPacket(ViewGroup viewGroup, ApiViewAdapter own) {
        this( viewGroup == null ? null
          : LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.holder_channel_packet, viewGroup, false));
        this.adapter = own;
        // The adapter passed in becomes the key listener of each row.
        itemView.setOnKeyListener(own);
    }

    @Override
    public void draw(JObject aObj) {
        super.draw(aObj);
        obj = (Channel) aObj;
        itemView.setTag(obj);

        //set channel name
        TextView textView = (TextView) itemView.findViewById(R.id.cnlName);
        textView.setText( obj.name);


        ImageView imageView = (ImageView) itemView.findViewById(R.id.vImage);


        String src = (String)(imageView.getTag());
        String sImg =  obj.icon;
        if( sImg != null){
            int x = GlobalVar.scaleVal(200);
            int y = GlobalVar.scaleVal(200);
            // Example: with scale values 200, icon "a.png" becomes "a.png?w=200&h=200".
            sImg += "?w="+x+"&h="+y;

            // A URL equal to the tag keeps the image already loaded.
            if( src == null || !src.equals(sImg)) {
                imageView.setTag(sImg);
                Log.i(TAG, "Channel-img:" + sImg);
                UrlImageViewHelper.setUrlDrawable(imageView, sImg, null, 60000);
            }
        } else
            imageView.setImageDrawable( null);
    }

}
