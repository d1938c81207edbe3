/*
 * Draws a platform ripple with two overlays, hover and focus, each faded by its own
 * RippleColorAnimator. onStateChange only records the enabled, focused, hovered, selected and
 * pressed bits in RippleState; applyState then reads the bit for one attribute and either animates
 * the matching overlay or hands a pressed or unpressed set to the platform ripple. draw paints
 * hover, then focus, then the ripple on top, clipped to a rounded rectangle when shape is 1.
 */
package app.ripple;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;

import app.compat.CompatDrawableBase;

import com.heytap.openid.R;

public final class CouiRippleDrawable extends android.graphics.drawable.RippleDrawable {
    public static final int[] PRESSED_ENABLED_STATE = new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed};
    public static final int[] ENABLED_STATE = new int[]{android.R.attr.state_enabled};
    /**
     * Taken from getBounds() in the constructor; drawShape centres its circle on this rectangle,
     * not on bounds read at draw time.
     */
    public final Rect initialBounds;
    public final RippleColorAnimator focusState;
    public final RippleColorAnimator hoverState;
    public final RippleState state;
    public final Path clipPath;
    /**
     * Set true in the constructor, so applyState always asks the overlay animators to animate.
     */
    public final boolean animated;
    public final Paint paint;
    // 0 draws a circle, 1 a rounded rectangle clipped to the bounds
    public int shape;

    public CouiRippleDrawable(Context context) {
        super(ColorStateList.valueOf(0), null, null);
        state = new RippleState(this);
        clipPath = new Path();
        paint = new Paint(1);
        animated = true;
        initialBounds = getBounds();
        // Press color is couiColorPress above SDK 34, couiColorPressBackground on 34 and
        // couiColorRipplePressBackground below 34.
        int pressColor = CompatDrawableBase.resolveColor(context, R.attr.couiColorPress);
        if (Build.VERSION.SDK_INT == 34) {
            pressColor = CompatDrawableBase.resolveColor(context, R.attr.couiColorPressBackground);
        } else if (Build.VERSION.SDK_INT < 34) {
            pressColor = CompatDrawableBase.resolveColor(context, R.attr.couiColorRipplePressBackground);
        }

        setColor(ColorStateList.valueOf(pressColor));
        shape = 0;
        setRadius(0);
        int hoverColor = CompatDrawableBase.resolveColor(context, R.attr.couiColorHover);
        hoverState = new RippleColorAnimator(this, "hover", hoverColor);
        int focusColor = CompatDrawableBase.resolveColor(context, R.attr.couiColorFocus);
        int containerColor = CompatDrawableBase.resolveColor(context, R.attr.couiColorContainerTheme);
        int alpha = Color.alpha(focusColor);
        if (alpha < 0 || alpha > 255) {
            throw new IllegalArgumentException("alpha must be between 0 and 255.");
        }
        // Container theme color carrying the focus color's alpha
        focusState = new RippleColorAnimator(this, "focus", containerColor & 0xffffff | alpha << 24);
        // Both overlays get damping ratio 1 and the same stiffness, so hover and focus fade alike.
        hoverState.setCriticallyDamped();
        hoverState.setStiffness();
        focusState.setCriticallyDamped();
        focusState.setStiffness();
    }

    /**
     * Fills with the color currently set on paint; draw calls it once per visible overlay after
     * setting that color.
     */
    public final void drawShape(Canvas canvas) {
        Paint shapePaint = paint;
        if (shape == 0) {
            // Half the shorter side of the same bounds, so the circle fits inside them.
            float radius = Math.max(0, Math.min(initialBounds.width(), initialBounds.height())) / 2.0F;
            canvas.drawCircle(initialBounds.centerX(), initialBounds.centerY(), radius, shapePaint);
        } else if (shape == 1) {
            Rect bounds = getBounds();
            // For 200 by 80 bounds the radius is 40, giving a pill with fully round ends; Math.max
            // holds it at zero for inverted bounds.
            float radius = Math.max(0, Math.min(bounds.width(), bounds.height())) / 2.0F;
            canvas.drawRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom, radius, radius, shapePaint);
        }

    }

    /**
     * Tests the state_enabled bit that the last onStateChange recorded in RippleState.
     */
    public final boolean isEnabledState() {
        RippleState rippleState = state;
        return (rippleState.stateMask & rippleState.stateBits.get(android.R.attr.state_enabled)) != 0;
    }

    /**
     * Handles focused, hovered or pressed and ignores any other attribute; does nothing while the
     * drawable is disabled.
     */
    public final void applyState(int stateAttr){
        if (!this.isEnabledState()) {
            return;
        }

        boolean animate = animated;
        float inactiveValue = 0.0F;
        RippleState rippleState = this.state;
        float targetValue;
        // Overlay levels run from 0 (hidden) to 10000 (fully shown)
        if (stateAttr == android.R.attr.state_focused) {
            if ((rippleState.stateMask & rippleState.stateBits.get(android.R.attr.state_focused)) != 0) {
                targetValue = 10000.0F;
            } else {
                targetValue = inactiveValue;
            }

            focusState.animateTo(targetValue, animate);
        } else if (stateAttr == android.R.attr.state_hovered) {
            if ((rippleState.stateMask & rippleState.stateBits.get(android.R.attr.state_hovered)) != 0) {
                targetValue = 10000.0F;
            } else {
                targetValue = inactiveValue;
            }

            hoverState.animateTo(targetValue, animate);
        } else if (stateAttr == android.R.attr.state_pressed) {
            if ((rippleState.stateMask & rippleState.stateBits.get(android.R.attr.state_pressed)) != 0) {
                // The static arrays are rewritten in place before being handed to the platform
                // ripple.
                PRESSED_ENABLED_STATE[0] = this.isEnabledState() ? android.R.attr.state_enabled : -android.R.attr.state_enabled;
                super.onStateChange(PRESSED_ENABLED_STATE);
            } else {
                ENABLED_STATE[0] = this.isEnabledState() ? android.R.attr.state_enabled : -android.R.attr.state_enabled;
                super.onStateChange(ENABLED_STATE);
            }

            // Redraws for the ripple's new press state; the overlay animators invalidate the owner
            // on their own.
            invalidateSelf();
        }
    }

    @Override
    public final void draw( Canvas canvas) {
        if (state.visible) {
            if (shape == 1) {
                // Paired with the restore below so the clip ends with this draw.
                canvas.save();
                Rect bounds = getBounds();
                float radius = Math.max(0, Math.min(bounds.width(), bounds.height())) / 2.0F;
                Path path = clipPath;
                path.reset();
                path.addRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom, radius, radius, Path.Direction.CCW);
                canvas.clipPath(path);
            }

            int hoverColor = hoverState.color;
            Paint overlayPaint = paint;
            if (hoverColor != 0) {
                overlayPaint.setColor(hoverColor);
                drawShape(canvas);
            }

            int focusColor = focusState.color;
            if (focusColor != 0) {
                overlayPaint.setColor(focusColor);
                drawShape(canvas);
            }

            // Drawn last so the press effect sits above both overlays.
            super.draw(canvas);
            if (shape == 1) {
                canvas.restore();
            }
        }

    }

    @Override
    public final boolean isStateful() {
        // Returning true makes the framework deliver state changes to onStateChange.
        return true;
    }

    @Override
    public final boolean onStateChange(int[] stateSet) {
        RippleState rippleState = this.state;
        rippleState.updateState(stateSet, android.R.attr.state_enabled);
        rippleState.updateState(stateSet, android.R.attr.state_focused);
        rippleState.updateState(stateSet, android.R.attr.state_hovered);
        rippleState.updateState(stateSet, android.R.attr.state_selected);
        rippleState.updateState(stateSet, android.R.attr.state_pressed);
        return false;
    }
}
