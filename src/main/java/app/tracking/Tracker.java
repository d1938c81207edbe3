package app.tracking;

import android.content.Context;

public final class Tracker {

    private Tracker() {}

    public static void init(Context context) {
    }
}
