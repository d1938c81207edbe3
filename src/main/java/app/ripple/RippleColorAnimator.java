/*
 * Turns a level from 0 to 10000 into an overlay color for its owning CouiRippleDrawable and moves
 * that level with a spring. animateTo either starts the spring from the current level or, when not
 * animating, stops any running spring and jumps straight to the target through updateValue, which
 * blends the color and invalidates the owner. The spring is created lazily by ensureSpring, which
 * the constructor, animateTo and both tuning methods call first.
 */
package app.ripple;

import android.animation.ArgbEvaluator;
import android.os.Looper;
import android.util.AndroidRuntimeException;

import java.util.ArrayList;

import app.spring.SpringAnimation;
import app.spring.SpringForce;

public final class RippleColorAnimator {
    public static final ArgbEvaluator ARGB_EVALUATOR = new ArgbEvaluator();
    public final CouiRippleDrawable owner;
    public final RippleCompatDrawable forceModel;
    public SpringAnimation spring;
    public final StateHolder endAction;
    public final int endColor;
    public int color;
    public float currentValue;

    public RippleColorAnimator(CouiRippleDrawable owner, String name, int endColor) {
        super();
        this.owner = owner;
        this.forceModel = new RippleCompatDrawable();
        this.endAction = new StateHolder(this);
        this.currentValue = 0;
        ensureSpring();
        this.endColor = endColor;
    }

    public final void animateTo(float value, boolean animate) {
        ensureSpring();
        // The end listener slot is cleared rather than removed
        ArrayList endListeners = spring.endListeners;
        int index = endListeners.indexOf(endAction);
        if (index >= 0) {
            endListeners.set(index, null);
        }
        if (animate) {
            // Seeding the spring with currentValue makes it start from the level last applied
            // rather than from wherever it stopped.
            spring.value = currentValue;
            spring.startValueIsSet = true;
            spring.animateToFinalPosition(value);
            return;
        }
        // Without animation a running spring is ended on the spot: it needs damping above zero and
        // the main thread, then takes any pending target as its final position and rests there
        // with zero velocity.
        if (spring.running) {
            spring.animateToFinalPosition(value);
            SpringAnimation runningSpring = spring;
            if (!(runningSpring.springForce.dampingRatio > 0.0)) {
                throw new UnsupportedOperationException("Spring animations can only come to an end when there is damping");
            }
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new AndroidRuntimeException("Animations may only be canceled on the main thread");
            }
            if (runningSpring.running) {
                runningSpring.endAnimation();
            }
            float pendingPosition = runningSpring.pendingPosition;
            if (pendingPosition != Float.MAX_VALUE) {
                runningSpring.springForce.finalPosition = pendingPosition;
                runningSpring.pendingPosition = Float.MAX_VALUE;
            }
            runningSpring.value = (float) runningSpring.springForce.finalPosition;
            runningSpring.velocity = 0.0F;
        }
        updateValue(value);
    }

    /**
     * Creates the spring once, with forceModel and a fresh SpringForce; later calls keep the same
     * spring and its settings.
     */
    public final void ensureSpring() {
        if (spring != null) {
            return;
        }
        spring = new SpringAnimation(this, forceModel);
        spring.springForce = new SpringForce();
    }

    public final void updateValue(float value) {
        currentValue = value;
        // Blend from transparent to the end color by the 0..10000 level
        Object evaluate = ARGB_EVALUATOR.evaluate(value / 10000.0f, 0, endColor);
        // For example, level 5000 gives fraction 0.5, a color halfway between transparent and
        // endColor.
        color = (Integer) evaluate;
        // Invalidating the owner makes its draw pick up the new color.
        owner.invalidateSelf();
        if (currentValue > Float.MAX_VALUE) {
            if (currentValue >= 10000.0f) {
                ArrayList endListeners = spring.endListeners;
                if (!endListeners.contains(endAction)) {
                    endListeners.add(endAction);
                }
                return;
            }
            animateTo(0.0f, true);
        }
    }

    public final void setCriticallyDamped() {
        ensureSpring();
        SpringForce springForce = spring.springForce;
        // A ratio of 1 is critical damping, so the level settles on the target without overshoot.
        springForce.dampingRatio = 1.0F;
        springForce.initialized = false;
    }

    public final void setStiffness() {
        ensureSpring();
        SpringForce springForce = spring.springForce;
        // Stiffness is (2π / 0.3)², about 438.65, so the natural frequency set below is about
        // 20.94 radians per second.
        float stiffness = (float) Math.pow(6.283185307179586d / 0.3f, 2.0d);
        if (stiffness <= 0.0F) {
            throw new IllegalArgumentException("Spring stiffness constant must be positive.");
        }
        if (stiffness <= 0.0F) {
            throw new IllegalArgumentException("Spring stiffness constant must be positive.");
        }
        springForce.naturalFreq = Math.sqrt(stiffness);
        springForce.initialized = false;
    }
}
