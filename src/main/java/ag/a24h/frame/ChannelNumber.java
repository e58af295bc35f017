/*
 * Number-entry overlay for switching channels with a remote. Digit keys build a number of up to
 * three digits; each change looks the channel up by number and shows its name and icon, and Enter
 * plays it. Channel up and down keys step through DataMain's channel list relative to the playing
 * channel, wrapping at both ends. Each consumed key restarts a timeout; if digits are still
 * pending when it fires, the selected channel plays and the input clears. onCreateView must run
 * before any key event, because every path uses its views.
 */
package ag.a24h.frame;

import ag.a24h.Main2Activity;
import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.tools.Common;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

public class ChannelNumber extends Fragment implements Common {
    public final static String TAG=ChannelNumber.class.getSimpleName();
    /**
     * Idle time in milliseconds before pending input is committed.
     */
    private static final int INPUT_TIMEOUT = 3000;

    protected View mMain;
    protected TextView textName;
    protected TextView textNumber;
    protected Channel mSelectChannel;
    protected ImageView mCnlImage;

    private final Handler mHideHandler = new Handler();
    /**
     * On timeout with digits pending, it tunes the selected channel like Enter does, but without
     * saving the preference or sending the actions.
     */
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            String old=(String) textNumber.getText();
            Log.i(TAG, "mHideRunnable:"+old.length());
            if( old.length()>0 ){
                if( mSelectChannel!=null )
                    mSelectChannel.playBack(0, false);

                Log.i(TAG, "mHideRunnable: "+old);
                textNumber.setText("");
                mCnlImage.setImageBitmap(null);
                updateNameChannels();
            }
        }
    };

    public ChannelNumber() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMain=inflater.inflate(R.layout.fragment_channel_number, container, false);

        mMain.setVisibility(View.GONE);
        textNumber=(TextView) mMain.findViewById(R.id.textNumber);
        textName=(TextView)mMain.findViewById(R.id.textName);

        mCnlImage=(ImageView)mMain.findViewById(R.id.cnlImage);
        return mMain;
    }

    /**
     * Recomputes the selection from scratch. It clears mSelectChannel first, so a stale channel
     * never survives an unknown or empty number.
     */
    protected void updateNameChannels(){
        mSelectChannel=null;
        if( textNumber.getText().length()==0 || textNumber.getText().equals("")){
            textName.setText("");
            mCnlImage.setImageBitmap(null);
        }else{
            mCnlImage.setImageBitmap(null);

            String val=(String)textNumber.getText();
            // The text holds only digits, at most three of them, so parsing stays in range; for
            // example, "007" gives 7.
            int number= Integer.valueOf(val);
            mSelectChannel=DataMain.instance().getNumber(number);
            if( mSelectChannel != null ){
                if( mSelectChannel.icon!=null && ! mSelectChannel.icon.isEmpty() ) {
                    UrlImageViewHelper.setUrlDrawable(mCnlImage, mSelectChannel.icon, null, 60000);
                    // The icon is made visible only for a non-empty icon URL; otherwise the bitmap
                    // is cleared but the visibility is left as it was.
                    mCnlImage.setVisibility(View.VISIBLE);
                }
                textName.setText(mSelectChannel.name);
            }else {
                // An unknown number shows a fixed text and keeps the selection null, so Enter does
                // nothing.
                textName.setText("не найден ");
                mCnlImage.setImageBitmap(null);
            }
        }
        // The overlay is hidden whenever the input is empty and shown otherwise; bringToFront
        // keeps it above its siblings.
        mMain.setVisibility(textNumber.getText().length()==0?View.GONE:View.VISIBLE);
        mMain.bringToFront();
    }

    /**
     * Remove-then-post keeps a single pending timeout. For example, typing 1 and then 2 within
     * three seconds commits three seconds after the 2.
     */
    private void updateTimer(){
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, INPUT_TIMEOUT);
        Log.i(TAG, "updateTimer");
    }

    /**
     * Deletes the last digit, so "12" becomes "1". It returns false on empty input, so Back is
     * left to the caller.
     */
    public boolean onBackPressedState()
    {
        String old=(String) textNumber.getText();
        boolean res=false;

        if(old.length()>0){
            textNumber.setText(old.substring(0,old.length()-1));
            updateNameChannels();
            res=true;
        }

        return res;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Main2Activity activity=(Main2Activity)getActivity();
        // The cast requires the host to be Main2Activity; this instance is published through that
        // class's static field.
        Main2Activity.channelNumber=this;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res=false;

        switch(event.getKeyCode()){
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                // Picks the channel after the current one, with play defaulting to the first. For
                // example, with [A,B,C] and current B, the match happens at C (prv is B), so C
                // plays. With current C nothing matches, so A plays.
                Channel prv=null, play=null;
                for (Channel cnl : DataMain.instance().accessChannels()){
                    if( play==null)
                        play=cnl;
                    if( prv!=null && prv.id == DataMain.instance().getChannel().id ) {
                        play = cnl;
                        break;
                    }
                    prv=cnl;
                }

                if(play!=null){
                    playBack(play);
                }
                res=true;
                break;
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                // Picks the channel before the current one, with play defaulting to the last. For
                // example, with [A,B,C] and current B, A plays. With current A the loop breaks at
                // once, so C plays.
                Channel[] channels=DataMain.instance().accessChannels();
                play=channels[channels.length-1];
                for (Channel cnl : channels){
                    if( cnl.id == DataMain.instance().getChannel().id )
                        break;
                    play=cnl;
                }
                if(play!=null){
                    playBack(play);
                }
                res=true;
                break;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                res=onBackPressedState();
                break;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Enter without a valid selection is not consumed and does not restart the timer.
                if( mSelectChannel !=null ) {
                    playBack(mSelectChannel);
                    GlobalVar.GlobalVars().setPrefInt("channel", (int) mSelectChannel.getId());

                    Log.i(TAG, "view_channels:" + mSelectChannel.getId());
                    // Sends a second view_channels after the one inside playBack, then clears the
                    // input, which hides the overlay.
                    action("view_channels", mSelectChannel.getId());
                    textNumber.setText("");
                    mCnlImage.setImageBitmap(null);
                    updateNameChannels();
                    res=true;
                }
                break;
            default:
                // A fourth digit is neither appended nor consumed.
                if( event.getKeyCode()>=KeyEvent.KEYCODE_0 && event.getKeyCode()<=KeyEvent.KEYCODE_9) {
                    String old=(String) textNumber.getText();
                    if(old.length()<3){
                        // Converts the key code to its digit character; for example, KEYCODE_7 -
                        // KEYCODE_0 + '0' gives '7'.
                        old+=(char)(event.getKeyCode()-KeyEvent.KEYCODE_0+'0');
                        textNumber.setText(old);
                        updateNameChannels();
                        res=true;
                    }
                }
                break;
        }

        // Only consumed keys extend the timeout.
        if( res )
            updateTimer();
        Log.i(TAG, " dispatchKeyEvent Key:"+event.getKeyCode()+"  res:"+res);
        return res;
    }

    /**
     * Order of steps: hide the catalog, start the channel at offset 0, announce its id, then show
     * the player.
     */
    protected void playBack(Channel cnl){
        action("hideCatalog", 0);
        cnl.playBack(0, false);
        action("view_channels", cnl.getId());
        action("showPlayer", 0);
    }

    /**
     * Goes through GlobalVar, because this class does not extend BaseFragment and has no host
     * registry.
     */
    protected void action(String action, long newVal){
        GlobalVar.GlobalVars().action(action, newVal);
    }

    @Override
    public boolean focus() {return false;}
}
