/*
 * Adds nothing to CompatDrawableBase; each RippleColorAnimator passes one to its spring.
 */
package app.ripple;

import app.compat.CompatDrawableBase;

public final class RippleCompatDrawable extends CompatDrawableBase {
}
