/*
 * Shows the current channel's number and logo. On the "channel" event it reads the last channel id
 * from preferences (default 1), looks the channel up in DataMain, and fills the number view. It
 * then loads the logo with a height query, or clears the logo when there is no icon, and writes
 * the id back to preferences. Other events are accepted and ignored. onCreateView must have run
 * first, because the event handler uses the views it sets up.
 */
package ag.a24h.frame;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.common.BaseFragment;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

public class ChannelFragment extends BaseFragment {
    public final static String TAG=ChannelFragment.class.getSimpleName();

    protected TextView numberView;
    protected View mMain;
    protected Channel mChannel;

    private long progress=0;

    public ChannelFragment() {
    }

    @Override
    protected void onEvent(String action, long val, Intent intent) {
        switch (action){
            case "channel":
                // Falls back to channel id 1 when no channel has been stored yet.
                long lastChannel = GlobalVar.GlobalVars().getPrefInt("channel", 1);
                mChannel = DataMain.instance().get(lastChannel);
                // An unknown id leaves the display unchanged.
                if (mChannel != null) {
                    numberView.setText(String.valueOf(mChannel.num));
                    ImageView mLogo = (ImageView) mMain.findViewById(R.id.channelLogo);
                    if (mChannel.icon != null) {
                        String sImg = mChannel.icon;
                        // Appends a scaled height to the icon URL; for example, if scaleVal
                        // returns 60, the URL becomes icon + "?h=60".
                        int y = GlobalVar.scaleVal(40);
                        GlobalVar.scaleVal(160);
                        sImg += "?h="+y;
                        Log.i(TAG, sImg);
                        // No placeholder drawable is set, and the loaded image is cached for 60000
                        // ms.
                        UrlImageViewHelper.setUrlDrawable(mLogo, sImg, null, 60000);
                    } else {
                        mLogo.setImageBitmap(null);
                    }
                    // Stores the id of the channel actually found.
                    GlobalVar.GlobalVars().setPrefInt("channel", mChannel.id);
                }

                break;
            case "guideUpdate":
                break;
            case "progress":
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMain=inflater.inflate(R.layout.fragment_channel, container, false);
        init();
        numberView=(TextView)mMain.findViewById(R.id.channel_number);
        return mMain;
    }
}
