/*
 * Base fragment that joins its host activity's event broadcast. On attach it registers itself
 * under a per-instance key with a host that implements EventsHandler, and it unregisters on
 * detach, so the host's callMain reaches it through call. call wraps any payload in an Intent and
 * hands it to onEvent for subclasses. Outgoing actions go either to the host's callMain (the
 * two-argument action) or through the GlobalVar action runner.
 */
package ag.a24h.common;

import ag.a24h.R;
import ag.a24h.tools.Common;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.widget.FrameBaseLayout;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

public class BaseFragment extends Fragment implements Common, EventsFrame {
    public final static String TAG="BaseFragment";
    /**
     * Key under which this fragment is registered with the host; it is built in the constructor
     * and reused by onDetach to remove the same entry.
     */
    protected String key;
    /**
     * Counter shared by all instances and incremented in each constructor call, so every key gets
     * a different suffix.
     */
    static protected int nKey=0;
    protected String actionName = "mainEvent";

    /**
     * Hook that subclasses override to react to broadcasts; the default ignores every event.
     */
    protected void onEvent(String event, long val, Intent intent){}

    protected View mMainView;

    public View main(){
        return mMainView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Makes this fragment the owner of the R.id.main FrameBaseLayout. It only has an effect once
     * mMainView has been set; before that it does nothing.
     */
    protected void init(){
        if( mMainView!=null && mMainView.findViewById(R.id.main)!=null && mMainView.findViewById(R.id.main)instanceof FrameBaseLayout)
            ((FrameBaseLayout) mMainView.findViewById(R.id.main)).owner=this;
    }

    public BaseFragment(){
        nKey++;
        // The fragment id is read before the fragment is added, so the counter carries the
        // uniqueness, e.g. the third instance gets a key like "0_3".
        key = this.getId()+"_"+nKey;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only hosts that implement EventsHandler keep a registry; under any other activity this
        // fragment receives no broadcasts.
        if( getActivity() instanceof EventsHandler )
            ((EventsHandler)getActivity()).addFrame(key,this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if( getActivity() instanceof EventsHandler )
            ((EventsHandler)getActivity()).deleteFrame(key);
    }

    /**
     * Broadcasts through the host to every registered frame, this one included, with a null
     * payload.
     */
    protected void action(String action, long newVal){
        if( getActivity() instanceof EventsHandler )
            ((EventsHandler)getActivity()).callMain(action, newVal,null);
    }

    /**
     * Routes through GlobalVar on the actionName channel instead of the host registry.
     */
    protected void action(String action, long newVal, JObject obj){
        GlobalVar.GlobalVars().runAction(actionName,action, newVal, obj);
    }

    protected void actionOld(String action, long newVal){
        GlobalVar.GlobalVars().runAction("event",action, newVal);
    }

    @Override
    public void call(String action, long newVal, JObject object) {
        // The Intent action is actionName, and the "obj" extra is present only when a payload was
        // sent.
        Intent intent=new Intent(actionName);
        if( object!=null )
            intent.putExtra("obj", object);

        onEvent(action, newVal, intent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    @Override
    public boolean focus() {
        return false;
    }
}
