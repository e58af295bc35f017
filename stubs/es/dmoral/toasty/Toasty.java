/*
 * Stand-in for the Toasty library (es.dmoral.toasty), which no registry serves: only the members
 * this app calls, each building a plain android.widget.Toast without styling.
 */
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.Toast;

/**
 * Toast factory: error and info toasts are made with Toast.makeText and returned unshown.
 */
public class Toasty {

    public static Toast error(Context context, CharSequence message) {
        return error(context, message, Toast.LENGTH_SHORT, true);
    }

    public static Toast error(Context context, CharSequence message, int duration) {
        return error(context, message, duration, true);
    }

    public static Toast error(Context context, CharSequence message, int duration, boolean withIcon) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast info(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    /**
     * Look settings; the stand-in accepts them, and plain toasts do not use them.
     */
    public static class Config {
        private static final Config instance = new Config();

        private Config() {
        }

        public static Config getInstance() {
            return instance;
        }

        public Config tintIcon(boolean tintIcon) {
            return this;
        }

        public Config setTextSize(int sizeInSp) {
            return this;
        }

        public Config setInfoColor(int infoColor) {
            return this;
        }

        public Config setToastTypeface(Typeface typeface) {
            return this;
        }

        public void apply() {
        }
    }
}
