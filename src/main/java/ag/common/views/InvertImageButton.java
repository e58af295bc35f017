/*
 * An ImageButton that tints its image with one colour normally and another while it has focus. It
 * also handles D-pad left and right itself: it looks up the next-focus-left or next-focus-right id
 * in the current activity and moves focus there.
 */
package ag.common.views;

import ag.common.tools.WinTools;

import android.content.Context;
import android.graphics.Color;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

public class InvertImageButton extends ImageButton implements View.OnFocusChangeListener {
    public InvertImageButton(Context context) {
        super(context);
        setOnFocusChangeListener(this);
        setColorFilter(Color.parseColor("#eeeeee"));
    }

    public InvertImageButton(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InvertImageButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnFocusChangeListener(this);
        setColorFilter(Color.parseColor("#eeeeee"));
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if(hasFocus)
            setColorFilter(Color.parseColor("#606060"));
        else
            setColorFilter(Color.parseColor("#eeeeee"));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled here; key-up passes straight to the default dispatch.
        if(event.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);

        boolean res = false;
        switch (event.getKeyCode()){
            case KeyEvent.KEYCODE_DPAD_LEFT:
                int nextLeft = getNextFocusLeftId();
                // A positive id means a target was set; the key is consumed even when no such view
                // is found, so default focus search never runs.
                if(nextLeft > 0) {
                    View obj = WinTools.getActivity().findViewById(getNextFocusLeftId());
                    if (obj != null)
                        obj.requestFocus();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                int nextRight = getNextFocusRightId();
                if(nextRight > 0) {
                    View obj = WinTools.getActivity().findViewById(nextRight);
                    if (obj != null)
                        obj.requestFocus();
                    return true;
                }
                break;
        }
        // Other keys, and left or right without a next-focus id, get the default handling.
        if(res != true)
            res = super.dispatchKeyEvent(event);
        return res;
    }
}
