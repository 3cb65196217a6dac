/*
 * Draws a filled circle in the set colour, centred and as large as the view's shorter half allows.
 */
package incredible.apps.mp3videoconverter.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round colour swatch of the theme picker. The selected one shrinks its disc and gets a ring
 * around it.
 */
public class ThemeView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ThemeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        paint.setColor(color);
        // Redraws at once with the new colour.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);

        paint.setStyle(Paint.Style.FILL);
        // In a 100x80 view the radius is 40. A selected swatch draws a disc of 26 and a ring of
        // radius 36.8 with a stroke of 4.8, reaching 39.2, so it stays inside the bounds.
        canvas.drawCircle(cx, cy, isSelected() ? radius * 0.65f : radius, paint);
        if (isSelected()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(radius * 0.12f);
            canvas.drawCircle(cx, cy, radius * 0.92f, paint);
        }
    }
}
