package ag.common.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * SeekBar that hands out its thumb drawable, so callers can fade it or read its bounds.
 */
public class TextSeekBar extends SeekBar {
    // No initializer: setThumb runs inside the super constructor and sets it first.
    private Drawable mThumb;

    public TextSeekBar(Context context) {
        super(context);
    }

    public TextSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        mThumb = thumb;
    }

    /**
     * Never null: when the theme gave no thumb, an empty one is set.
     */
    public Drawable getSeekBarThumb() {
        if (mThumb == null)
            mThumb = getThumb();
        if (mThumb == null)
            setThumb(new ShapeDrawable());
        return mThumb;
    }
}
