/*
 * Static helpers that read the adaptive_columns flag from the default SharedPreferences and the
 * display width in pixels from the context's resources.
 */
package com.norlevia.app;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

final class DisplayUtils {

    // The setting adaptive_columns of the app's preference screens; on unless it was turned off
    static boolean usesAdaptiveColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("adaptive_columns", true);
    }

    // The width of the display in pixels
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
