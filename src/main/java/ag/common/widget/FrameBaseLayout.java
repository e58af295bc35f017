/*
 * Wraps a FrameLayout so that an owner Common gets first claim on focus() and on key-down events.
 * Keys the owner declines, and all key events that are not ACTION_DOWN, go on to normal
 * FrameLayout dispatch.
 */
package ag.common.widget;

import ag.a24h.tools.Common;

import android.content.Context;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

public class FrameBaseLayout extends FrameLayout implements Common {
    /**
     * Null until assigned; while null, focus() returns false and every key goes straight to
     * FrameLayout.
     */
    public Common owner=null;
    public FrameBaseLayout(Context context) {
        super(context);
    }
    public FrameBaseLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public FrameBaseLayout(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @Override
    public boolean focus() {
        return owner!=null?owner.focus():false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(event.getAction()!=KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);
        boolean res=false;
        if(owner!=null)
            res=owner.dispatchKeyEvent(event);
        return res?true:super.dispatchKeyEvent(event);
    }
}
