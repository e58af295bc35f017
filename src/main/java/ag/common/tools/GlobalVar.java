/*
 * Process-wide holder of app state: the Application and its default SharedPreferences, the current
 * Activity, and a display scale. It also offers static helpers for phone-style masks, key checks
 * and Russian plural forms. setApp must run before any pref method, because prefs stays null until
 * then, and setActivity must run before context() or scaleVal gives a meaningful result. The
 * action methods forward events to the activity that WinTools reports, but only when it implements
 * EventsHandler.
 */
package ag.common.tools;

import ag.a24h.common.EventsHandler;
import ag.common.models.JObject;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GlobalVar {

    protected static String TAG = "GLOBAL_VAR";
    /**
     * Created lazily on the first GlobalVars call and reused after that.
     */
    protected static GlobalVar self = null;
    /**
     * Set by setActivity to the device density capped at 1.5; scaleVal multiplies by it.
     */
    protected static float defScale = 1f;
    // поменять значение на phone/login в зависимости от требуемого формата ввода
    protected AuthType authType = AuthType.phone;
    protected Application app;
    protected String ProfileName;
    private VideoMods mVideoMode = VideoMods.HLS;
    private SharedPreferences prefs;

    /**
     * Built once when the class loads and wrapped as unmodifiable, so decline only reads it.
     */
    private static Map<String, String[]> declineMap = initializeMap();
    private static Activity activity;

    public static GlobalVar GlobalVars() {
        if (self == null)
            self = new GlobalVar();

        return self;
    }

    /**
     * Each '0' in the mask takes the next character of the value, and every other mask character
     * is copied as is. For mask "+0 (000)" and value "7912" the result is "+7 (912)". Once the
     * value runs out, the remaining '0's are dropped but the literal characters stay, so "79"
     * gives "+7 ()". A null value returns "".
     */
    public static String maskedText(String mMask, String mValue) {
        String filledText = "";

        int valuePos = 0;

        String maskText = "";
        if (mValue != null) {
            for (int i = 0; i < mMask.length(); i++) {
                if (mMask.substring(i, i + 1).equals("0")) {
                    if (mValue.length() > valuePos) {
                        maskText = maskText + mValue.substring(valuePos, valuePos + 1);
                        filledText = filledText + mValue.substring(valuePos, valuePos + 1);
                        valuePos++;
                    } else maskText = maskText + mMask.substring(i, i + 1);
                } else {
                    maskText = maskText + mMask.substring(i, i + 1);
                    filledText = filledText + mMask.substring(i, i + 1);
                }
            }
        }
        return filledText;
    }

    /**
     * Checks only the key code, so both the down and the up event of the key match.
     */
    public static boolean isBack(KeyEvent event) {
        return (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE);
    }

    public static boolean isEnter(KeyEvent event) {
        return (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
    }

    public void setAuthType(AuthType newAuthType){
        authType = newAuthType;
    }

    public AuthType getAuthType(){
        return authType;
    }

    public enum AuthType{
        phone,
        login
    }

    /**
     * Application
     */

    public Application app() {
        return app;
    }

    public void setApp(Application app) {
        this.app = app;
        prefs = PreferenceManager.getDefaultSharedPreferences(this.app);
    }

    public Context context() {
        return activity.getBaseContext();
    }

    /**
     * Overwrites the activity's resource display metrics: density becomes the real density capped
     * at 1.5 (2.0 becomes 1.5, 1.0 stays 1.0). Size is set to 1920x1280, densityDpi to HIGH and
     * xdpi/ydpi to 254. scaledDensity is set to defScale and then overwritten with 1.5.
     */
    public void setActivity(Activity activety) {
        DisplayMetrics metrics = new DisplayMetrics();
        activety.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (metrics.density > 1.5f)
            defScale = 1.5f;
        else
            defScale = metrics.density;

        metrics.density = defScale;
        metrics.scaledDensity = defScale;
        metrics.densityDpi = DisplayMetrics.DENSITY_HIGH;
        metrics.heightPixels = 1280;
        metrics.widthPixels = 1920;
        metrics.scaledDensity = 1.5f;

        metrics.xdpi = 254;
        metrics.ydpi = 254;

        activety.getResources().getDisplayMetrics().setTo(metrics);

        activity = activety;


    }

    private static float scale() {
        return defScale;
    }

    /**
     * Rounds to the nearest pixel, e.g. 10 at scale 1.5 gives 15, and 7 gives 11 (10.5 rounds up).
     */
    public static int scaleVal(int val) {
        return Math.round(val * scale());
    }

    public static int scaleVal(float val) {
        return Math.round(scale() * val);
    }

    public int getPrefInt(String name) {
        return getPrefInt( name, 0 );
    }

    public int getPrefInt(String name, int def) {
        return prefs.getInt(name,def);
    }

    public boolean getPrefBoolean(String name) {
        return prefs.getBoolean( name, false );
    }

    public boolean getPrefBoolean(String name, boolean def) {
        return prefs.getBoolean( name, def );
    }

    /**
     * apply writes to disk asynchronously but updates the in-memory map at once, so the read-back
     * returns the new value.
     */
    public boolean setPrefBoolean( String name, boolean val ) {
        prefs.edit().putBoolean(name, val).apply();
        return getPrefBoolean( name );
    }

    /**
     * History is a pipe-delimited list of ids, oldest first. An existing entry is removed before
     * the id is appended, so adding 3 to "|3|5|" gives "|5|3|". Past 500 characters only the last
     * 500 are kept, so the oldest entries drop off first.
     */
    public void addGuide( int guide_id ) {
        String history = getPrefStr( "history_guide" );
        if( history == null || history.equals("") ) history = "|";

        history = history.replace( "|"+guide_id+"|", "|" );

        history = history + guide_id + "|";

        if( history.length() > 500 )
            history = history.substring( history.length() - 500 );

        prefs.edit().putString("history_guide", history).apply();
        Log.i(TAG,"History:"+history);
    }

    public int setPrefInt(String name, int val) {
        Log.i( TAG, "set:"+name+" value:"+val );
        prefs.edit().putInt(name, val).apply();
        return getPrefInt( name );
    }
    public String getPrefStr(String name) {
        return prefs.getString( name, "" );
    }

    public String getPrefStr( String name, String def ) {
        return prefs.getString( name, def );
    }

    public String setPrefStr(String name, String value) {
        prefs.edit().putString(name, value).apply();
        return getPrefStr( name );
    }

    public VideoMods videoMode(VideoMods mods) {
        mVideoMode = mods;
        return mVideoMode;
    }

    /**
     * Reads the stored "stream_list" preference through fromString, so an empty or unknown value
     * gives HLS. The value set through videoMode(VideoMods) is not read here.
     */
    public VideoMods videoMode() {
        return VideoMods.fromString(getPrefStr("stream_list"));
    }

    public static String getPhoneName() {
        return Build.MODEL;
    }

    /**
     * When the current activity does not implement EventsHandler, the event is dropped without
     * notice.
     */
    public void action(String action,long newVal, JObject object )
    {
        if( WinTools.getActivity() instanceof EventsHandler)
           ( (EventsHandler) WinTools.getActivity()).callMain( action, newVal, object );
    }

    public void action(String action, long newVal ) {
        if( WinTools.getActivity() instanceof EventsHandler)
            ( (EventsHandler) WinTools.getActivity()).callMain( action, newVal, null);
    }

    public void actionArchive( String action, long newVal ) {
        if( WinTools.getActivity() instanceof EventsHandler)
            ( (EventsHandler) WinTools.getActivity()).callMain( action, newVal, null);
    }

    public void actionMain( String action, long newVal ) {
        if( WinTools.getActivity() instanceof EventsHandler)
            ( (EventsHandler) WinTools.getActivity()).callMain( action, newVal, null);
    }

    public void runAction( String actionName, String action, long newVal ) {
        runAction( actionName, action, newVal, null );
    }

    public void runAction( String actionName, String action, long newVal, JObject obj) {
        if( WinTools.getActivity() instanceof EventsHandler)
            ( (EventsHandler) WinTools.getActivity()).callMain( action, newVal, obj );
    }

    /**
     * Picks a Russian noun form from the last two digits. count is reduced mod 100, then mod 10 if
     * above 20, so 1 and 121 take forms[0], 22 takes forms[1], and 11, 105 and 0 take forms[2]. An
     * unknown key returns the bare number with no trailing space.
     */
    public static String decline(long count, String key) {
        String res = String.valueOf(count)+" ";

        String[] forms = declineMap.get(key);
        if( forms == null) {
            res = String.valueOf(count);
        }
        else {
            while(count >= 100) count %= 100;
            if( count > 20 ) count %= 10;

            switch ((int)count){
                case 0:
                    res += forms[2];
                    break;
                case 1:
                    res += forms[0];
                    break;
                case 2:
                case 3:
                case 4:
                    res += forms[1];
                    break;
                default:
                    res += forms[2];
                    break;
            }
        }
        return res;
    }

    private static Map<String, String[]> initializeMap() {

        Map<String, String[]> m = new HashMap<>();
        // формы слова: для 1, для 2-4, для 0 и 5+
        String[] series = {"сериал", "сериала", "сериалов"};
        m.put("series", series);
        String[] seasons = {"сезон", "сезона", "сезонов"};
        m.put("seasons", seasons);
        String[] channels = {"канал", "канала", "каналов"};
        m.put("channel", channels);
        return Collections.unmodifiableMap(m);

    }
}
