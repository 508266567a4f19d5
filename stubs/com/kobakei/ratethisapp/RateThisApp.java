// Replacement for a rate-this-app prompt library that no registry serves, written from its callers:
// it counts launches and keeps the install day in SharedPreferences, and shows a plain dialog once,
// when the app was launched often enough or installed long enough ago.
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

public class RateThisApp {
    static final String PREFS = "rate_this_app";
    static final String KEY_INSTALL_DATE = "install_date";
    static final String KEY_LAUNCH_TIMES = "launch_times";
    static final String KEY_SHOWN = "shown";

    private static Config config = new Config(7, 10);

    public static class Config {
        final int installDays;
        final int launchTimes;

        public Config(int installDays, int launchTimes) {
            this.installDays = installDays;
            this.launchTimes = launchTimes;
        }
    }

    public static void init(Config c) {
        config = c;
    }

    public static void onCreate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(KEY_INSTALL_DATE)) {
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1);
        editor.apply();
    }

    public static boolean showRateDialogIfNeeded(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long days = (System.currentTimeMillis() - prefs.getLong(KEY_INSTALL_DATE, System.currentTimeMillis()))
                / (24L * 60 * 60 * 1000);
        if (prefs.getBoolean(KEY_SHOWN, false)
                || (days < config.installDays && prefs.getInt(KEY_LAUNCH_TIMES, 0) < config.launchTimes)) {
            return false;
        }
        prefs.edit().putBoolean(KEY_SHOWN, true).apply();
        // Both buttons only dismiss the dialog here, unlike the library's dialog, whose rate
        // button opens the app's store page.
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, please take a moment to rate it.")
                .setPositiveButton("Rate now", null)
                .setNegativeButton("Later", null)
                .show();
        return true;
    }
}
