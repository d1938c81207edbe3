/*
 * Points back to one RippleColorAnimator, which adds it to its spring's end listeners.
 */
package app.ripple;

public final class StateHolder {
    public final RippleColorAnimator state;

    public StateHolder(RippleColorAnimator state) {
        this.state = state;
    }
}
