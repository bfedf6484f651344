/*
 * Draws a spinning arc whose length grows and shrinks as it turns. One ValueAnimator runs progress
 * from 0 to 1 every 1400 ms and repeats without end. Its update listener writes the rotation,
 * start angle and sweep into fields, then requests a redraw, and onDraw reads those fields.
 * onSizeChanged sets the arc bounds and gradient shader; while the bounds are empty, onDraw draws
 * nothing. Attaching or becoming visible starts the animator, while detaching or hiding cancels
 * and drops it, so the next start builds a fresh one.
 */
package com.dradaria.com;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

public final class SplashSpinnerView extends View {
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    private ValueAnimator animator;
    private float rotationDegrees;
    private float startTrimDegrees;
    private float sweepDegrees;
    private float strokeWidthPx;

    public SplashSpinnerView(Context context) {
        super(context);
        init();
    }

    public SplashSpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SplashSpinnerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The stroke width is kept in a field so onSizeChanged can inset the arc by half of it.
        strokeWidthPx = dp(10f);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeJoin(Paint.Join.ROUND);
        arcPaint.setStrokeWidth(strokeWidthPx);
        // drawArc counts degrees clockwise from 3 o'clock, so -90 puts the arc's start at 12
        // o'clock; these starting values are close to what the animator sets at progress 0.
        startTrimDegrees = -90f;
        sweepDegrees = 24f;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startSpinning();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopSpinning();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            startSpinning();
        } else {
            stopSpinning();
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Insetting by half the stroke plus 2 dp keeps the round-capped stroke inside the view; at
        // density 2 the stroke is 20 px, so the inset is 10 + 4 = 14 px.
        float inset = (strokeWidthPx / 2f) + dp(2f);
        arcBounds.set(inset, inset, width - inset, height - inset);
        // The gradient is in view coordinates, so it is rebuilt on each size change; it runs from
        // the top-right toward a point 58% across the bottom and ends fully transparent, which
        // fades out one end of the arc.
        arcPaint.setShader(new LinearGradient(
                arcBounds.right,
                arcBounds.top,
                arcBounds.left + (arcBounds.width() * 0.58f),
                arcBounds.bottom,
                new int[]{
                        Color.argb(255, 255, 204, 22),
                        Color.argb(255, 244, 169, 0),
                        Color.argb(196, 199, 130, 0),
                        Color.argb(0, 0, 0, 0)
                },
                new float[]{0f, 0.34f, 0.72f, 1f},
                Shader.TileMode.CLAMP
        ));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (arcBounds.isEmpty()) return;
        canvas.save();
        // Rotating the canvas about the view centre adds one full turn per cycle on top of the
        // changing start angle and sweep.
        canvas.rotate(rotationDegrees, getWidth() / 2f, getHeight() / 2f);
        canvas.drawArc(arcBounds, startTrimDegrees, sweepDegrees, false, arcPaint);
        canvas.restore();
    }

    void startSpinning() {
        // The animator is built lazily and only once while it exists; stopSpinning sets it back to
        // null.
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(1400L);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(animation -> {
                float progress = (float) animation.getAnimatedValue();
                rotationDegrees = progress * 360f;
                // In the first half the sweep grows from 20 to 290 while the start moves 18
                // degrees; in the second half the start moves 268 more degrees and the sweep
                // shrinks to 34. At progress 0.25, phase is easeInOut(0.5) = 0.5, giving start -81
                // and sweep 155.
                if (progress < 0.5f) {
                    float phase = easeInOut(progress / 0.5f);
                    startTrimDegrees = lerp(0f, 18f, phase) - 90f;
                    sweepDegrees = lerp(20f, 290f, phase);
                } else {
                    float phase = easeInOut((progress - 0.5f) / 0.5f);
                    startTrimDegrees = lerp(0f, 268f, phase) - 72f;
                    sweepDegrees = lerp(290f, 34f, phase);
                }
                postInvalidateOnAnimation();
            });
        }
        // This guard keeps repeated calls from onAttachedToWindow and onVisibilityChanged from
        // restarting a running animation.
        if (!animator.isStarted()) {
            animator.start();
        } else if (animator.isPaused()) {
            animator.resume();
        }
    }

    void stopSpinning() {
        if (animator != null) {
            // Cancelling stops the update callbacks, and the null makes the next startSpinning
            // begin again from progress 0.
            animator.cancel();
            animator = null;
        }
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    // Cosine ease-in-out on the input clamped to [0, 1].
    private float easeInOut(float value) {
        float t = Math.max(0f, Math.min(1f, value));
        // At t = 0 this gives 0, at t = 0.5 it gives 0.5, and at t = 1 it gives 1, with a slow
        // change near both ends.
        return 0.5f - ((float) Math.cos(Math.PI * t) * 0.5f);
    }

    private float lerp(float start, float end, float fraction) {
        return start + ((end - start) * fraction);
    }
}
