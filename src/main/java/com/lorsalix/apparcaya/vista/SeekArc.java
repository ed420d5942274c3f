/*
 * Draws a grey 270-degree track, fills over it the part that progress covers, and puts a thumb
 * circle at the fill's end. Touches are turned into an angle around the view centre and mapped
 * back onto 0..max. setMax, setProgress and touches all pass through update, which clamps the
 * value, notifies the listener and redraws; its fromUser flag tells touches from calls made in
 * code.
 */
package com.lorsalix.apparcaya.vista;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lorsalix.apparcaya.R;

/**
 * The amount wheel: an arc from the bottom left round to the bottom right, whose progress (0 to
 * max) follows the finger.
 */
public class SeekArc extends View {

    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    /**
     * Angles are in degrees, with 0 pointing right and values growing clockwise on screen. So 135
     * is the lower left, and 135 + 270 = 405, that is 45, is the lower right, which leaves the
     * bottom quarter open.
     */
    private static final float START = 135, SWEEP = 270;
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint done = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumb = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int max = 100;
    private int progress;
    private OnSeekArcChangeListener listener;

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        float width = 12 * getResources().getDisplayMetrics().density;
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeWidth(width);
        arc.setColor(getResources().getColor(R.color.nivel_gris));
        done.set(arc);
        done.setColor(getResources().getColor(R.color.color_secundario));
        thumb.setColor(getResources().getColor(R.color.color_app));
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        // max never drops below 1, which keeps onDraw and onTouchEvent from dividing by zero;
        // progress is then re-applied so it is clamped to the new max.
        this.max = Math.max(max, 1);
        setProgress(progress);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        update(progress, false);
    }

    private void update(int value, boolean fromUser) {
        progress = Math.max(0, Math.min(max, value));
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A padding of one and a half stroke widths leaves room for the thumb, whose radius equals
        // the stroke width, so the thumb is not clipped at the view's edges.
        float pad = arc.getStrokeWidth() * 1.5f;
        float size = Math.min(getWidth(), getHeight()) - 2 * pad;
        float left = (getWidth() - size) / 2, top = (getHeight() - size) / 2;
        oval.set(left, top, left + size, top + size);
        canvas.drawArc(oval, START, SWEEP, false, arc);
        // SWEEP is a float, so the division does not truncate: progress 25 of max 100 gives a
        // sweep of 67.5 degrees.
        float sweep = SWEEP * progress / max;
        canvas.drawArc(oval, START, sweep, false, done);
        double angle = Math.toRadians(START + sweep);
        canvas.drawCircle((float) (oval.centerX() + size / 2 * Math.cos(angle)),
                (float) (oval.centerY() + size / 2 * Math.sin(angle)), arc.getStrokeWidth(), thumb);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press starts tracking and then falls through, so the first touch point also
                // sets the progress.
                if (listener != null) listener.onStartTrackingTouch(this);
                // fall through
            case MotionEvent.ACTION_MOVE:
                double angle = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
                // Shifts the atan2 result (-180..180) so that 0 means the arc's start; the +720
                // keeps the operand positive before %. A touch straight above the centre gives
                // -90, and (-90 - 135 + 720) % 360 = 135, which is half the sweep, so progress
                // becomes 50 of 100.
                double fromStart = (angle - START + 720) % 360;
                // Touches in the open gap at the bottom, more than 270 degrees past the start,
                // leave the progress as it was, yet the event is still consumed.
                if (fromStart <= SWEEP) {
                    update((int) Math.round(fromStart / SWEEP * max), true);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onStopTrackingTouch(this);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
