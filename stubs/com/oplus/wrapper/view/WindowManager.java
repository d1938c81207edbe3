// Stand-in for the vendor wrapper around android.view.WindowManager: exposes the hidden system flag.
package com.oplus.wrapper.view;

public class WindowManager {
    public static class LayoutParams {
        public static final int SYSTEM_FLAG_HIDE_NON_SYSTEM_OVERLAY_WINDOWS =
                android.view.WindowManager.LayoutParams.SYSTEM_FLAG_HIDE_NON_SYSTEM_OVERLAY_WINDOWS;
    }
}
