/*
 * Gives every subclassing activity a press effect on buttons. On touch down it finds the topmost
 * visible, enabled, clickable view under the finger, then dims and shrinks it slightly. It
 * restores the view on up or cancel, or as soon as the finger leaves it. All of this runs around
 * the normal dispatch in dispatchTouchEvent, so events are neither consumed nor changed. The
 * fields hold the pressed view, its original alpha and scale, and the view still animating back
 * from a release.
 */
package com.dradaria.com;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

public class DradaRiaBaseActivity extends AppCompatActivity {
    private View pressedFeedbackView;
    private float pressedOriginalAlpha = 1f;
    private float pressedOriginalScaleX = 1f;
    private float pressedOriginalScaleY = 1f;
    private View releasingView;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Any press left from an earlier gesture is reset at once before the new one starts.
            releasePressedFeedback(false);
            pressFeedback(findClickableAt(getWindow().getDecorView(), ev.getRawX(), ev.getRawY()));
        } else if (action == MotionEvent.ACTION_MOVE && pressedFeedbackView != null) {
            // Leaving the view's visible bounds releases it early; moving back in does not press
            // it again.
            if (!containsPoint(pressedFeedbackView, ev.getRawX(), ev.getRawY())) {
                releasePressedFeedback(true);
            }
        }

        // Events are always passed on unchanged; the feedback only watches them.
        boolean handled = super.dispatchTouchEvent(ev);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            releasePressedFeedback(true);
        }
        return handled;
    }

    private void pressFeedback(View view) {
        if (view == null) return;
        pressedFeedbackView = view;
        // The original values are captured so release restores them exactly. For example, alpha
        // 1.0 presses to 0.76. Alpha 0.7 would give 0.532, but the floor lifts it to 0.62. Scale
        // 1.0 presses to 0.985. A view pressed again while it still animates back from the last
        // press keeps the values saved then.
        if (view != releasingView) {
            pressedOriginalAlpha = view.getAlpha();
            pressedOriginalScaleX = view.getScaleX();
            pressedOriginalScaleY = view.getScaleY();
        }
        releasingView = null;
        // Stops any release animation still running on this view before the press animation
        // starts.
        view.animate().cancel();
        view.animate()
                .alpha(Math.max(0.62f, pressedOriginalAlpha * 0.76f))
                .scaleX(pressedOriginalScaleX * 0.985f)
                .scaleY(pressedOriginalScaleY * 0.985f)
                .setDuration(65)
                .start();
    }

    private void releasePressedFeedback(boolean animate) {
        View view = pressedFeedbackView;
        if (view == null) return;
        pressedFeedbackView = null;
        view.animate().cancel();
        // A detached view, or a release without animation, gets its saved values set at once.
        if (animate && view.isAttachedToWindow()) {
            releasingView = view;
            view.animate()
                    .alpha(pressedOriginalAlpha)
                    .scaleX(pressedOriginalScaleX)
                    .scaleY(pressedOriginalScaleY)
                    .setDuration(125)
                    .withEndAction(() -> {
                        // Clears the marker only if no newer release has taken it over.
                        if (releasingView == view) releasingView = null;
                    })
                    .start();
        } else {
            view.setAlpha(pressedOriginalAlpha);
            view.setScaleX(pressedOriginalScaleX);
            view.setScaleY(pressedOriginalScaleY);
        }
    }

    /**
     * Searches depth first from the last child, which is drawn on top, so the deepest clickable
     * view under the point wins over its clickable parents. A hidden view, or one that doesn't
     * contain the point, ends the search of its whole subtree.
     */
    private View findClickableAt(View view, float rawX, float rawY) {
        if (view == null || view.getVisibility() != View.VISIBLE || !containsPoint(view, rawX, rawY)) return null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = findClickableAt(group.getChildAt(i), rawX, rawY);
                if (child != null) return child;
            }
        }
        return (view.isClickable() && view.isEnabled() && !excludedFromButtonFeedback(view)) ? view : null;
    }

    /**
     * Plain View instances and text, seek, scroll, list, player and web views get no press effect.
     */
    private boolean excludedFromButtonFeedback(View view) {
        return view.getClass() == View.class
                || view instanceof EditText
                || view instanceof SeekBar
                || view instanceof ScrollView
                || view instanceof RecyclerView
                || view instanceof PlayerView
                || view instanceof WebView;
    }

    /**
     * Tests the event's raw coordinates against the view's visible rect in global coordinates. A
     * view with no visible area never contains the point.
     */
    private boolean containsPoint(View view, float rawX, float rawY) {
        Rect bounds = new Rect();
        return view.getGlobalVisibleRect(bounds) && bounds.contains((int) rawX, (int) rawY);
    }
}
