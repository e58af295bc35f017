package ag.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical RecyclerView for D-pad use. With a delegate set, UP on the first row, DOWN on the last
 * row, LEFT and RIGHT are first offered to it, and a true answer consumes the key; without one it
 * is a plain vertical list.
 */
public class ListVertical extends RecyclerView {
    /**
     * Rows callers add to a target position before scrolling to it; the list itself ignores it.
     */
    public int scroll = 5;
    protected listDelegate delegate;

    public ListVertical(Context context) {
        super(context);
    }

    public ListVertical(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListVertical(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnDelegate(listDelegate _delegate) {
        delegate = _delegate;
    }

    /**
     * Clears the selected state of the attached rows; the adapter is left as it is.
     */
    public void clearSelect() {
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setSelected(false);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (delegate == null || event.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);
        // Position of the row holding focus; NO_POSITION when no row has it.
        View child = getFocusedChild();
        int ps = child != null ? getChildAdapterPosition(child) : NO_POSITION;
        int count = getAdapter() != null ? getAdapter().getItemCount() : 0;
        boolean res = false;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
                res = ps <= 0 && delegate.onUp();
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                res = (ps == NO_POSITION || ps >= count - 1) && delegate.onDown();
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                res = delegate.onLeft();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                res = delegate.onRight();
                break;
        }
        return res || super.dispatchKeyEvent(event);
    }

    /**
     * Asked when a D-pad key would leave the list; true means the key is consumed and focus stays.
     */
    public interface listDelegate {
        boolean onUp();
        boolean onDown();
        boolean onLeft();
        boolean onRight();
    }
}
