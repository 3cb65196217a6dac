/*
 * Draws a 270 degree arc track with a progress arc and a round thumb, and turns touches on the arc
 * into progress values between 0 and max. Arc angles follow Android's clockwise-from-3-o'clock
 * convention: the arc starts at 135 degrees, lower left, and sweeps clockwise over the top to 45
 * degrees, leaving a gap at the bottom. A touch that lands on the arc starts a drag, sends
 * onStartTrackingTouch and moves progress with the finger. When the finger lifts, the final value
 * goes out through onProgressChanged. Touches elsewhere go to a GestureDetector, whose single tap
 * calls onTap. Progress is saved and restored through ProgressSavedState.
 */
package incredible.apps.mp3videoconverter.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Seek bar drawn as a 270 degree arc with a round thumb.
 */
public class ArcSeekBar extends View {

    /**
     * Shared by the track and progress arcs; onDraw sets its color before drawing each arc.
     */
    private final Paint arcPaint;
    private final Paint thumbPaint;
    private final int progressColor = 0xFF22E5AC;
    private final int backgroundColor = 0xFF000000;
    private final RectF arcBounds = new RectF();
    private final float strokeWidth;
    /**
     * Twice the stroke width, e.g. 24 px at density 3.
     */
    private final float thumbRadius;
    private int max;
    private int progress = 0;
    /**
     * Half the width of arcBounds, set in onSizeChanged and used for the touch hit ring.
     */
    private float radius;
    private OnSeekBarChangeListener listener;

    public ArcSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        strokeWidth = 4f * getResources().getDisplayMetrics().density;
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);

        thumbPaint = new Paint();
        thumbPaint.setAntiAlias(true);
        thumbPaint.setStyle(Paint.Style.FILL);

        thumbRadius = 2f * strokeWidth;

        max = 100;
        thumbPaint.setColor(progressColor);
        mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (listener != null) {
                    listener.onTap();
                }
                return true;
            }
        });
    }


    public int getMax() {
        return max;
    }


    public int getProgress() {
        return progress;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Fraction of the sweep; a max of 0 gives 0 instead of dividing by zero. E.g. progress 250
        // of 1000 gives 0.25, a 67.5 degree sweep.
        float percent = max > 0 ? ((float) progress / max) : 0;

        // draw track
        arcPaint.setColor(backgroundColor);
        canvas.drawArc(arcBounds, 135, 270, false, arcPaint);

        // draw progress
        arcPaint.setColor(progressColor);
        canvas.drawArc(arcBounds, 135, 270 * percent, false, arcPaint);

        // The center comes from the width alone and is used for both x and y, so the thumb
        // placement assumes a square view.
        float circleCenter = (getWidth() / 2);
        // E.g. width 300, stroke 12 and no padding give center 150 and distance 138.
        float thumbDistance = (circleCenter - strokeWidth - getPaddingLeft()/2);
        // The angle 135 + 270p + 90 becomes an offset, with sin for x and cos for y. At p = 0 the
        // angle is 225 degrees and the offset is (-0.707d, -0.707d), drawn at (c - 0.707d, c +
        // 0.707d), lower left where the arc begins.
        float yPos = (float) (thumbDistance * Math.cos((float) Math.toRadians(135 + 270 * percent + 90)));
        float xPos = (float) (thumbDistance * Math.sin((float) Math.toRadians(135 + 270 * percent + 90)));

        canvas.drawCircle( (circleCenter + xPos) , (circleCenter - yPos), thumbRadius, thumbPaint);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Asks for at least one stroke width plus padding; resolveSizeAndState then fits that to
        // the parent's measure spec.
        int minSize = (int) strokeWidth;
        int w = Math.max(getSuggestedMinimumWidth(), minSize);
        int h = Math.max(getSuggestedMinimumHeight(), minSize);
        w += getPaddingLeft() + getPaddingRight();
        h += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSizeAndState(w, widthMeasureSpec, 0), resolveSizeAndState(h, heightMeasureSpec, 0));
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        ProgressSavedState ss = (ProgressSavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        setProgress(ss.progress);
    }


    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        ProgressSavedState ss = new ProgressSavedState(superState);
        ss.progress = progress;
        return ss;
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Inset by half the stroke so the full stroke width stays inside the padded area.
        float inset = strokeWidth / 2;
        arcBounds.top = getPaddingTop() + inset;
        arcBounds.bottom = h - getPaddingBottom() - inset;
        arcBounds.left = getPaddingLeft() + inset;
        arcBounds.right = w - getPaddingRight() - inset;
        radius = (arcBounds.right - arcBounds.left) / 2;
    }

    /**
     * Package-visible so the player can hold back time updates while the user drags.
     */
    boolean dragging = false;
    private GestureDetector mDetector;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a listener, touches get the default View handling and never change progress.
        if (listener == null)
            return super.onTouchEvent(event);

        int half_width = getWidth() / 2;
        // Offsets from the center with y flipped so that up is positive; half the width serves as
        // both center coordinates.
        float newX = event.getX() - half_width;
        float newY = half_width - event.getY();
        double distanceFromCenter = Math.sqrt((newX * newX) + (newY * newY));
        // Degrees from atan2, -180 to 180, counterclockwise from the right.
        double angle = ((Math.atan2(newY, newX) * 180.0000) / 3.14159265358979323846);

        // Turned into Android's clockwise angle: lower left -135 becomes 135, left 180 stays 180,
        // straight up 90 becomes 270, and right 0 becomes 360.
        if (angle < 0)
            angle *= -1;
        else
            angle = 360 - angle;


        // angles below 90 are shifted past 360 so the arc's range is continuous
        if (angle < 90) angle += 360;

        // ACTION_DOWN marks the start of a drag, and onStartTrackingTouch is sent only then.
        boolean clicked = event.getAction() == MotionEvent.ACTION_DOWN;
        boolean stopped = event.getAction() == MotionEvent.ACTION_UP;

        if (stopped) {
            // A finished drag reports the progress it reached, with fromUser true. A lift without
            // a drag goes to the detector so that a tap can fire onTap.
            if (dragging)
                listener.onProgressChanged(this,
                        progress, true);

            else {
                if (mDetector != null) {
                    mDetector.onTouchEvent(event);
                }
            }
            dragging = false;
            return true;
        }

        // Once a drag has started, the angle and distance tests are skipped, so the finger may
        // leave the arc and progress clamps instead.
        if (dragging || (angle >= (135) && angle <= (135 + 270))) {
            // The hit ring reaches 45 px on either side of the arc radius.
            if (dragging || (distanceFromCenter > (radius - 45) && distanceFromCenter < (radius + 45))) {
                // E.g. max 1000 and a touch at the top, angle 270: (270 - 135) / 270 = 0.5, so
                // progress is 500. Angles in the bottom gap clamp to 0 below 135 and to max above
                // 405.
                double val = angle - 135;
                if (angle < 135)
                    progress = 0;
                else if (angle > 135 + 270)
                    progress = max;
                else progress = (int) (((float) (val / 270.0)) * max);
                dragging = true;
                if (clicked)
                    listener.onStartTrackingTouch(this);
                invalidate();
                return true;
            } else {
                // tapped away from the arc track
                if (mDetector != null) {
                    mDetector.onTouchEvent(event);
                }
                return true;
            }
        }

        // tapped outside the arc's angle range
        if (mDetector != null) {
            mDetector.onTouchEvent(event);
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setMax(int max) {
        // A negative max becomes 0, and any progress above the new max is pulled down to it.
        if (max < 0) {
            max = 0;
        }
        if (max != this.max) {
            this.max = max;
            if (progress > max) {
                progress = max;
            }
            invalidate();
        }
    }


    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        listener = l;
    }


    public void setProgress(int newProgress) {
        // Clamped to 0..max and redrawn only when the value changes; no listener is notified from
        // here.
        if (newProgress < 0) {
            newProgress = 0;
        }
        if (newProgress > max) {
            newProgress = max;
        }
        if (newProgress != progress) {
            progress = newProgress;
            invalidate();
        }
    }


    public interface OnSeekBarChangeListener {
        void onTap();

        void onProgressChanged(ArcSeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(ArcSeekBar seekBar);
    }

    /**
     * progress is written after the super state and must be read back in that order.
     */
    private static class ProgressSavedState extends BaseSavedState {
        public static final Creator<ProgressSavedState> CREATOR = new Creator<ProgressSavedState>() {
            public ProgressSavedState createFromParcel(Parcel in) {
                return new ProgressSavedState(in);
            }

            public ProgressSavedState[] newArray(int size) {
                return new ProgressSavedState[size];
            }
        };
        int progress;

        private ProgressSavedState(Parcel in) {
            super(in);
            progress = in.readInt();
        }

        ProgressSavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(progress);
        }
    }
}
