// Stand-in for the analytics kit: it logs each custom event's name and sends nothing.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", "event (stand-in): " + event.name);
    }
}
