/*
 * Activity base that keeps a map of EventsFrame listeners keyed by string and fans each callMain
 * out to all of them. On every resume and activity result it hands itself to GlobalVar and
 * WinTools, re-registers itself under its simple class name and hides the navigation and status
 * bars. onDestroy removes its own entry. Fragments add and remove themselves through addFrame and
 * deleteFrame.
 */
package ag.a24h.common;

import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class EventsActivity extends AppCompatActivity implements EventsHandler, EventsFrame {
    public final static String TAG=EventsActivity.class.getSimpleName();

    /**
     * Registry of broadcast receivers: one entry per key, and iteration order is not defined.
     */
    HashMap<String, EventsFrame> eventsFrames=new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GlobalVar.GlobalVars().setActivity(this);
        WinTools.setActivity(this);
    }

    @Override
    public void addFrame(String key, EventsFrame eventsFrame) {
        // A second frame added with the same key replaces the first.
        eventsFrames.put(key, eventsFrame);
    }

    /**
     * Reapplies the same immersive flags as initActivity without touching the registry or the
     * globals.
     */
    public void restoreView(){
        View decorView = getWindow().getDecorView();

        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                // Hide the nav bar and status bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }

    protected void initActivity(){
        GlobalVar.GlobalVars().setActivity(this);
        WinTools.setActivity(this);
        // Re-adding on every resume is harmless because put overwrites the existing entry for the
        // same key.
        addFrame(getClass().getSimpleName(), this );
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }

    @Override
    public void onResume() {
        super.onResume();
        initActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        deleteFrame(getClass().getSimpleName());
    }

    @Override
    public void deleteFrame(String key) {
        eventsFrames.remove(key);
    }

    @Override
    public void callMain(String action, long newVal, JObject obj) {
        // Delivers the action to each registered frame, including this activity itself under its
        // class-name key.
        for (Map.Entry<String, EventsFrame> iFrame : eventsFrames.entrySet())
            iFrame.getValue().call(action, newVal, obj);
    }

    /**
     * Broadcasts reaching the activity's own entry are ignored here unless a subclass overrides
     * this.
     */
    @Override
    public void call(String action, long newVal, JObject object) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from another activity re-runs init, so the globals point back at this
        // activity.
        initActivity();
    }

    /**
     * These overloads send through GlobalVar rather than through callMain.
     */
    protected void action(String action, long newVal){
        Log.i(TAG, "send:" + action + " val" + newVal);
        GlobalVar.GlobalVars().action(action, newVal);
    }

    protected void action(String action, long newVal, JObject object){
        Log.i(TAG, "send:" + action + " val" + newVal);
        GlobalVar.GlobalVars().action(action, newVal, object);
    }
}
