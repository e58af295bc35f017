package ag.common.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Flat progress bar driven by the drawable level (0..10000): the filled part in the foreground
 * colour over the whole bar in the background colour. max is the value a full bar stands for.
 */
public class ProgressDrawable extends Drawable {
    protected final int max;
    private final Paint mForeground = new Paint();
    private final Paint mBackground = new Paint();

    public ProgressDrawable(int max, int foregroundColor, int backgroundColor) {
        this.max = max;
        mForeground.setColor(foregroundColor);
        mBackground.setColor(backgroundColor);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        canvas.drawRect(b, mBackground);
        float right = b.left + b.width() * (getLevel() / 10000f);
        canvas.drawRect(b.left, b.top, right, b.bottom, mForeground);
    }

    @Override
    protected boolean onLevelChange(int level) {
        invalidateSelf();
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        mForeground.setAlpha(alpha);
        mBackground.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mForeground.setColorFilter(colorFilter);
        mBackground.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
