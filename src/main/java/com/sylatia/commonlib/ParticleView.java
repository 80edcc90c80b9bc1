/*
 * Draws a single burst of 40 square pieces that fly outward from a point and drop, redrawn on
 * every animator frame. playAnimation turns the given window point into view coordinates and
 * starts a ValueAnimator whose listener only invalidates the view. onDraw reads the animated value
 * as elapsed seconds and draws nothing once the animator has stopped, so the view clears itself
 * when the burst ends.
 */
package com.sylatia.commonlib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

/** Confetti: one burst of pieces from a point that fall away over two seconds. */
public class ParticleView extends View {

    private final Paint paint = new Paint();
    private final PointF origin = new PointF();
    private ValueAnimator animator;

    public ParticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void playAnimation(PointF windowOrigin) {
        int[] pos = new int[2];
        getLocationInWindow(pos);
        // Converts window coordinates to view coordinates: a window point (500, 800) on a view
        // placed at (0, 200) gives an origin of (500, 600).
        origin.set(windowOrigin.x - pos[0], windowOrigin.y - pos[1]);
        animator = ValueAnimator.ofFloat(0, 2).setDuration(2000);
        animator.addUpdateListener(animation -> invalidate());
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (animator == null || !animator.isRunning()) {
            return;
        }
        float t = (float) animator.getAnimatedValue(); // seconds since the burst
        float dp = getResources().getDisplayMetrics().density;
        for (int i = 0; i < 40; i++) {
            // Speed cycles through 100, 180, 260 and 340 dp per second as i % 4 changes, and the
            // angle steps by 9 degrees, so 40 pieces make a full circle. The squared term adds a
            // downward pull: at t = 1, piece 0 sits 100 dp right of the origin and 400 dp below
            // it.
            float speed = (100 + i % 4 * 80) * dp * t;
            float x = origin.x + (float) Math.cos(i * Math.PI / 20) * speed;
            float y = origin.y + (float) Math.sin(i * Math.PI / 20) * speed + 400 * dp * t * t;
            canvas.drawRect(x, y, x + 6 * dp, y + 6 * dp, paint);
        }
    }
}
