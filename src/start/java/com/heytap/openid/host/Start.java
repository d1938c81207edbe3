package com.heytap.openid.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs the app in Robolectric from its manifest (the host creates OpenIDApplication and the
 * providers), then plays a client app's part for the calls given on the command line (see StartSession).
 */
public final class Start {
    private Start() {
    }

    public static void main(String[] args) {
        System.setProperty(StartSession.ARGS, String.join("\n", args));
        Result result = new JUnitCore().run(StartSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
