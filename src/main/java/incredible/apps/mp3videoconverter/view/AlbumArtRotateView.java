/*
 * Shows album art clipped to a circle with thin concentric rings drawn over it, and spins the
 * whole view around its center with an endless linear rotation animator. The clip and ring paths
 * are rebuilt from the view size whenever the size changes, and onDraw only replays them. start,
 * stop, spinFast and resetSpeed all drive the one animator. spinFast and resetSpeed cancel a
 * running spin before changing the turn time, so the new duration applies to a fresh run. The
 * track color, and whether the animator was running, survive state saving through
 * RotateSavedState.
 */
package incredible.apps.mp3videoconverter.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Animatable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.core.os.ParcelableCompat;
import androidx.core.os.ParcelableCompatCreatorCallbacks;
import androidx.core.view.ViewCompat;
import androidx.customview.view.AbsSavedState;

@SuppressWarnings("unused")
public class AlbumArtRotateView extends ImageView implements Animatable {

    /**
     * Default ring color; its alpha channel is also the alpha that setTrackColor gives every track
     * color.
     */
    private static final int DEFAULT_TRACK_COLOR = Color.parseColor("#56FFFFFF");

    /**
     * Circle the whole drawing is clipped to, rebuilt by updatePaths from the current radius.
     */
    private final Path clipCirclePath = new Path();
    private final Path clipRectPath = new Path();
    /**
     * Concentric rings drawn over the art with trackPaint.
     */
    private final Path ringPath = new Path();
    private final Paint trackPaint;

    /**
     * Animates the view's own ROTATION property, so the art and rings turn together; one full turn
     * lasts the animator's duration in milliseconds.
     */
    private final ValueAnimator rotationAnimator;
    private boolean forcedRunning;

    private float radius = 0;
    private int shape = 0, trackAlpha;
    /**
     * Gap in pixels that decides how many rings fit across the view.
     */
    private final float ringSpacing;

    public AlbumArtRotateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlbumArtRotateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // A hardware layer is used only from API level 24 up; it lets rotation changes move the
        // rendered layer without redrawing the clipped art each frame.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
            setLayerType(LAYER_TYPE_HARDWARE, null);
        }

        final float density = getResources().getDisplayMetrics().density;

        // 10 dp, e.g. 30 px at density 3.
        ringSpacing = 10 * density;

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(1 * density);
        // Runs 0 to 360 degrees, repeating forever at 2500 ms per turn; spinFast and resetSpeed
        // change only the duration.
        rotationAnimator = ObjectAnimator.ofFloat(this, View.ROTATION, 0f, 360f);
        rotationAnimator.setInterpolator(new LinearInterpolator());
        rotationAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rotationAnimator.setDuration(2500);
        rotationAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {

                // the next run continues from the rotation where this one stopped
                final float endRotation = getRotation();
                rotationAnimator.setFloatValues(endRotation, endRotation + 360);
            }


        });
        // shape starts at 0, so this call always stores 1 and reapplies the scale type; the paths
        // get their real size in onSizeChanged.
        setShape(1);
        setTrackColor(DEFAULT_TRACK_COLOR);

        applyScaleType();
    }

    private void updateRadius() {
        // Half the shorter side, so the circle fits inside the view, e.g. 150 for a 300 x 400
        // view.
        radius = getMinRadius();
    }

    private void updatePaths() {
        final int width = getWidth();
        final int height = getHeight();

        final float centerX = width / 2.0f;
        final float centerY = height / 2.0f;

        clipCirclePath.reset();
        clipCirclePath.addCircle(centerX, centerY, radius, Path.Direction.CW);

        final float minDim = Math.min(width, height);
        // Example: a 300 px view at density 3 has ringSpacing 30, so numRings is 10, which gives
        // rings at radii 45, 60 … 135 inside the clip radius 150. When numRings is 3 or less, no
        // rings are drawn.
        final int numRings = (int) (minDim / ringSpacing);
        ringPath.reset();
        for (int i = 3; i < numRings; i++) {
            ringPath.addCircle(centerX, centerY, (float) i / numRings * radius, Path.Direction.CW);
        }

        clipRectPath.reset();
        clipRectPath.addRect(0, 0, width, height, Path.Direction.CW);
    }

    private void applyScaleType() {
        // CENTER_INSIDE scales the art down to fit without cropping, and the circular clip then
        // trims its corners.
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    private void setShape(int shape) {
        if (shape != this.shape) {
            this.shape = shape;
            applyScaleType();

            // Paths are rebuilt here only when no layout is pending; otherwise onSizeChanged
            // rebuilds them with the final size.
            if (!ViewCompat.isInLayout(this) && !isLayoutRequested()) {
                updateRadius();
                updatePaths();
            }
        }
    }

    /**
     * 625 ms per turn is four times the normal speed. Stopping first fires onAnimationEnd, so the
     * fast run starts from the current angle.
     */
    public void spinFast() {
        if (isRunning()) {
            stop();
        }
        rotationAnimator.setDuration(625);

        start();
    }

    /**
     * Goes back to 2500 ms per turn and spins again only when playing is true; otherwise the view
     * stays at its current angle.
     */
    public void resetSpeed(boolean playing) {
        if (isRunning()) {
            stop();
        }

        rotationAnimator.setDuration(2500);

        if (playing)
            start();
    }

    /**
     * Half the diagonal, the distance from the center to a corner: hypot(150, 200) = 250 for a 300
     * x 400 view.
     */
    float getMaxRadius() {
        final float halfWidth = getWidth() / 2.0f;
        final float halfHeight = getHeight() / 2.0f;
        return (float) Math.hypot(halfWidth, halfHeight);
    }

    float getMinRadius() {
        return Math.min(getWidth(), getHeight()) / 2.0f;
    }

    /**
     * Returns the track's ARGB color constant.
     *
     * @return The color value, including alpha channel data.
     */
    public int getTrackColor() {
        return trackPaint.getColor();
    }

    @Override
    public boolean isRunning() {
        // start checks this, so calling start again while the view is spinning does nothing.
        return rotationAnimator.isRunning() || forcedRunning;
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // Returns the insets without calling super, so this view applies no inset padding of its
        // own.
        return insets;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clipping before super.onDraw crops the art to the circle; the rings are drawn afterwards
        // so they sit on top, also inside the clip.
        canvas.clipPath(clipCirclePath);
        super.onDraw(canvas);
        canvas.drawPath(ringPath, trackPaint);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast expects the state built by onSaveInstanceState below.
        final RotateSavedState rss = (RotateSavedState) state;
        super.onRestoreInstanceState(rss.getSuperState());

        setTrackColor(rss.trackColor);

        if (rss.rotating) {
            start();
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final RotateSavedState rss = new RotateSavedState(superState);
        rss.trackColor = getTrackColor();
        // Records whether the animator itself was spinning when the state was saved.
        rss.rotating = rotationAnimator.isRunning();
        return rss;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The radius must be updated first, because updatePaths reads it.
        updateRadius();
        updatePaths();
    }

    /**
     * Sets the color to paint the background track around the Album Art.
     *
     * @param color The color to use, in ARGB format (e.g. 0xFF0066CC == holo-blue)
     */
    public void setTrackColor(int color) {
        if (color != getTrackColor()) {
            trackPaint.setColor(color);

            // The given color's alpha is replaced by the default color's alpha, so only its RGB
            // part takes effect.
            trackAlpha = Color.alpha(DEFAULT_TRACK_COLOR);
            trackPaint.setAlpha(trackAlpha);

            invalidate();
        }
    }

    @Override
    public void start() {
        if (!isRunning()) {
            rotationAnimator.start();
        }
    }

    @Override
    public void stop() {
        // cancel ends the run and fires onAnimationEnd, which starts the next run from the current
        // angle.
        if (rotationAnimator.isRunning()) {
            rotationAnimator.cancel();
        }
    }

    /**
     * The endless rotation would otherwise keep the detached view, and its screen, alive.
     */
    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    /**
     * Parcel form of the track color and the spinning flag; the reading constructor must read the
     * fields in the same order that writeToParcel writes them.
     */
    public static class RotateSavedState extends AbsSavedState {

        /**
         * The ParcelableCompat creator passes the class loader on to the super state.
         */
        public static final Parcelable.Creator<RotateSavedState> CREATOR =
                ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<RotateSavedState>() {

                    @Override
                    public RotateSavedState createFromParcel(Parcel in, ClassLoader loader) {
                        return new RotateSavedState(in, loader);
                    }

                    @Override
                    public RotateSavedState[] newArray(int size) {
                        return new RotateSavedState[size];
                    }
                });

        private int trackColor;
        private boolean rotating;

        private RotateSavedState(Parcel in, ClassLoader loader) {
            super(in, loader);
            trackColor = in.readInt();
            // Written with writeValue, so it is read back with readValue and unboxed.
            rotating = (Boolean) in.readValue(Boolean.class.getClassLoader());
        }

        private RotateSavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public String toString() {
            return AlbumArtRotateView.class.getSimpleName() + "." + RotateSavedState.class.getSimpleName() + "{"
                    + Integer.toHexString(System.identityHashCode(this))
                    + ", trackColor=" + trackColor
                    + ", isRotating=" + rotating
                    + "}";
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(trackColor);
            dest.writeValue(rotating);
        }


    }
}
