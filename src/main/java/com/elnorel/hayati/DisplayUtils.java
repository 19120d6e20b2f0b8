/*
 * Two static lookups in the context's resources, so each value follows the resource qualifiers in
 * force; the reference width comes back converted to whole pixels.
 */
package com.elnorel.hayati;

import android.content.Context;

/**
 * Reads the grid's column settings from resource values.
 */
final class DisplayUtils {
    private DisplayUtils() {
    }

    static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
