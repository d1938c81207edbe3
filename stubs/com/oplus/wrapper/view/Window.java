// Stand-in for the vendor wrapper around android.view.Window: forwards to the hidden addSystemFlags.
package com.oplus.wrapper.view;

public class Window {
    private final android.view.Window window;

    public Window(android.view.Window window) {
        this.window = window;
    }

    public void addSystemFlags(int flags) {
        window.addSystemFlags(flags);
    }
}
