package com.balysv.materialmenu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the balysv MaterialMenuDrawable library (not served by any registry). Draws a menu
 * icon of three bars in a 20dp box centred in 40dp, which morphs into an X or a check mark. Each
 * shape is three lines; the drawn lines are a mix of two shapes, set directly by
 * setTransformationOffset or animated by animateIconState.
 */
public class MaterialMenuDrawable extends Drawable {

    public enum IconState { BURGER, CHECK }

    /** The pair of shapes setTransformationOffset mixes: burger at 0, X at 1. */
    public enum AnimationState { BURGER_X }

    public enum Stroke {
        THIN(2);

        final float widthDp;

        Stroke(float widthDp) {
            this.widthDp = widthDp;
        }
    }

    private static final int BOX = 20;
    private static final int SIZE = 40;
    private static final long DURATION = 300;

    // x1, y1, x2, y2 of each line in the 20-unit box. A line of length 0 draws nothing.
    private static final float[] BURGER = {0, 4, 20, 4, 0, 10, 20, 10, 0, 16, 20, 16};
    private static final float[] X = {3, 3, 17, 17, 10, 10, 10, 10, 3, 17, 17, 3};
    private static final float[] CHECK = {2, 11, 8, 17, 8, 17, 8, 17, 8, 17, 18, 5};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Stroke stroke;
    private final int intrinsicSize;
    private final float[] lines = BURGER.clone();
    private ValueAnimator animator;

    public MaterialMenuDrawable(Context context, int color, Stroke stroke) {
        this.stroke = stroke;
        intrinsicSize = Math.round(SIZE * context.getResources().getDisplayMetrics().density);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.BUTT);
    }

    /**
     * Shows the mix of the two shapes of animationState at offset (0 to 1), stopping any running
     * animation.
     */
    public void setTransformationOffset(AnimationState animationState, float offset) {
        if (animator != null) {
            animator.cancel();
        }
        mix(BURGER, X, offset);
        invalidateSelf();
    }

    /**
     * Morphs from the lines shown now to the shape of state.
     */
    public void animateIconState(IconState state) {
        if (animator != null) {
            animator.cancel();
        }
        final float[] from = lines.clone();
        final float[] to = state == IconState.CHECK ? CHECK : BURGER;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mix(from, to, (Float) animation.getAnimatedValue());
                invalidateSelf();
            }
        });
        animator.start();
    }

    private void mix(float[] from, float[] to, float offset) {
        for (int i = 0; i < lines.length; i++) {
            lines[i] = from[i] + (to[i] - from[i]) * offset;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float unit = Math.min(bounds.width(), bounds.height()) / (float) SIZE;
        float left = bounds.exactCenterX() - BOX * unit / 2;
        float top = bounds.exactCenterY() - BOX * unit / 2;
        paint.setStrokeWidth(stroke.widthDp * unit);
        for (int i = 0; i < lines.length; i += 4) {
            canvas.drawLine(left + lines[i] * unit, top + lines[i + 1] * unit,
                    left + lines[i + 2] * unit, top + lines[i + 3] * unit, paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicSize;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
