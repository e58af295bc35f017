/*
 * Sets the process up at start. It registers the application with GlobalVar, flags the first start
 * for login, empties the cache directory and installs a crash handler that shows a toast. It picks
 * player and stream preferences from the device, using a model name containing BRAVIA or an
 * Amlogic sysfs file. It then styles toasts, overrides the app fonts and pins display and audio
 * defaults. Last, it starts a network check that reposts itself every ten seconds for the life of
 * the process.
 */
package ag.a24h;

import ag.a24h.api.models.Channel;
import ag.a24h.api.models.system.DisplayFormat;
import ag.common.tools.GlobalVar;
import ag.common.tools.TypefaceUtil;
import ag.common.tools.VideoMods;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import androidx.annotation.CallSuper;
import android.util.Log;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import java.io.File;

public class a24hApplication extends Application {

    private static final String TAG = "24h";

    public static final int  PRELOAD_TIME_S = 20;
    public static final double  VOLUME_INCREMENT = 0.05;
    private static String APPLICATION_ID;

    public void onCreate() {
        super.onCreate();

        GlobalVar.GlobalVars().setApp(this);

        // Set on every process start for Login2Activity to read.
        Login2Activity.bFirstStart = true;

        File cache = getCacheDir();
        // Deletes every file under the cache directory recursively; the subdirectories themselves
        // remain.
        cacheDir(cache.getPath());

        // TryMe captures the handler that is default when it is constructed, so it must be built
        // before it replaces that handler here.
        Thread.setDefaultUncaughtExceptionHandler(new TryMe());
        if (Build.MODEL.contains("BRAVIA")) {
            GlobalVar.GlobalVars().setPrefBoolean("player_type", true);
        }

        // The returned value is not used.
        GlobalVar.GlobalVars().getPrefStr("stream_list");
        int stream_type = GlobalVar.GlobalVars().getPrefInt("stream_type", -1);
        // -1 means no stream type is stored yet. Only then is the Amlogic file probed, so a stored
        // choice is not overwritten.
        if (stream_type == -1) {
            File amDeviceFile = new File("/sys/class/video/screen_mode");
            if (amDeviceFile.exists()) {
                Log.i(TAG, "Amlogic found, setting player type.");
                GlobalVar.GlobalVars().setPrefBoolean("player_type", true);
                Channel.Stream.setStreamType(3);
                GlobalVar.GlobalVars().setPrefStr("stream_list", "UDP");
            }
            else {
                Log.i(TAG, "Amlogic not found.");
            }
        }

        Toasty.Config.getInstance()
                .tintIcon(true) // optional (apply textColor also to the icon)
                .setTextSize(24) // optional
                .setInfoColor(getResources().getColor(R.color.mainBg))
                .setToastTypeface(Typeface.SANS_SERIF) // optional
                .apply(); // required

        // font OpenSans
        TypefaceUtil.overrideFont(getApplicationContext(), "SANS_SERIF", "fonts2/OpenSans-Semibold.ttf");
        TypefaceUtil.overrideFont(getApplicationContext(), "SERIF", "fonts2/OpenSans-Regular.ttf");
        TypefaceUtil.overrideFont(getApplicationContext(), "DEFAULT", "fonts2/OpenSans-Regular.ttf");

        // Only a stored 0 is replaced, by 3, and the preference itself keeps its stored value.
        // display_list is set to "3" on every start.
        int prefDisplayFormat = GlobalVar.GlobalVars().getPrefInt("display_format", 3);
        if(prefDisplayFormat == 0)
            DisplayFormat.setDisplayFormat(3);
        GlobalVar.GlobalVars().setPrefStr("display_list", "3");

        String audio_list = GlobalVar.GlobalVars().getPrefStr("audio_list");
        // An empty audio list gets "rus" as the default; a list that is already stored is kept.
        if (audio_list.isEmpty())
            GlobalVar.GlobalVars().setPrefStr("audio_list", "rus");

        VideoMods mVideoMode = GlobalVar.GlobalVars().videoMode();
        // Any video mode other than HLS or COMPRESS forces stream_list to the UDP value on every
        // start.
        switch (mVideoMode) {
            case HLS:
            case COMPRESS:
                break;
            default:
                GlobalVar.GlobalVars().setPrefStr("stream_list", String.valueOf(VideoMods.UDP));
        }

        (new Handler()).postDelayed(new Runnable() {
            public void run() {
                // The first check runs ten seconds after start; checksOnline then schedules each
                // following one.
                checksOnline();
            }
        }, 10 * 1000);
    }

    /**
     * Reposts itself every 10 000 ms with no stop condition, so while the device stays offline an
     * error toast appears every ten seconds. Each new Handler binds to the calling thread's
     * looper, which is the main thread when started from onCreate.
     */
    public
    void checksOnline() {
        if(!isOnline())
            Toasty.error(getBaseContext(), getResources().getString(R.string.error_network), Toast.LENGTH_LONG).show();

        (new Handler()).postDelayed(new Runnable() {
            public void run() {
                checksOnline();
            }
        }, 10 * 1000);

    }

    /**
     * A connection that is still connecting counts as online. No active network gives a null
     * NetworkInfo, and the result is false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Logs the heap in use in bytes, that is the allocated heap minus its free part, labelled with
     * the caller's tag.
     */
    public
    void memory(String tag) {
        Runtime runtime = Runtime.getRuntime();
        long usedMemSize = (runtime.totalMemory() - runtime.freeMemory());
        Log.i(TAG, "usedMemory(" + tag + "):" + usedMemSize);
    }

    /**
     * Recurses into subdirectories and deletes only files. A missing directory, or a null listing
     * (an I/O error or not a directory), ends the call quietly. Each entry is logged before it is
     * handled.
     */
    protected void cacheDir(String path) {

        File appDir = new File(path);
        if(!appDir.exists()) return;
        String[] children = appDir.list();
        if(children == null) return;

        for (String s : children) {
            Log.i(TAG, "**************** File " + path + "/" + s);
            File child = new File(path + "/" + s);
            if (child.isDirectory()) {
                cacheDir(child.getPath() + "/");
            } else
                child.delete();
        }
    }

    /**
     * Shows an error toast on any uncaught exception, then hands it to the handler installed
     * before this one, even where the toast cannot be made (a thread without a message loop).
     */
    public class TryMe implements Thread.UncaughtExceptionHandler {
        /**
         * Null when no handler was installed before; the exception then goes no further than the
         * toast.
         */
        Thread.UncaughtExceptionHandler oldHandler;

        public TryMe() {
            this.oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        public void uncaughtException(Thread thread, Throwable exception) {
            Log.d("TryMe", "Something wrong happened!");
            try {
                Toasty.error(getBaseContext(), getResources().getString(R.string.error_network), Toast.LENGTH_LONG).show();
            } finally {
                if (this.oldHandler != null) {
                    this.oldHandler.uncaughtException(thread, exception);
                }
            }
        }

    }

    @CallSuper
    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
