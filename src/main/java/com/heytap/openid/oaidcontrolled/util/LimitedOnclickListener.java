/*
 * Base click listener that drops clicks arriving too soon after the last accepted one. Subclasses
 * put their click handling in onViewClick instead of onClick.
 */
package com.heytap.openid.oaidcontrolled.util;

import android.view.View;

public abstract class LimitedOnclickListener implements View.OnClickListener {
    private long mClickMinInterval;
    private long mLastClickTime;
    private final Object mLock = new Object();

    public LimitedOnclickListener(long clickMinInterval) {
        this.mClickMinInterval = clickMinInterval;
    }

    public abstract void onViewClick(View view);

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        synchronized (this.mLock) {
            // The gap must exceed the interval strictly. With an interval of 500 and the last
            // accepted click at 1000, a click at 1400 is ignored and one at 1501 is accepted. The
            // time starts at 0, so the first click passes.
            if (System.currentTimeMillis() - this.mLastClickTime > this.mClickMinInterval) {
                this.mLastClickTime = System.currentTimeMillis();
                onViewClick(view);
            }
        }
    }
}
