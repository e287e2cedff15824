package com.solvetra.hatik.music;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Display settings kept in the app's default SharedPreferences.
 */
public final class DisplaySettings {
    static final String KEY_COLUMN_FITTING = "display_column_fitting";
    static final String KEY_PREFERRED_GRID_WIDTH = "display_preferred_grid_width";
    /** In pixels, like the RecyclerView's width that it is compared with. */
    private static final int DEFAULT_PREFERRED_GRID_WIDTH = 1200;

    private DisplaySettings() {
    }

    public static boolean isColumnFittingEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_COLUMN_FITTING, true);
    }

    public static int getPreferredGridWidth(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(KEY_PREFERRED_GRID_WIDTH, DEFAULT_PREFERRED_GRID_WIDTH);
    }
}
