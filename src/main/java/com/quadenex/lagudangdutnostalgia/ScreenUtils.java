/*
 * Reads two values from the context's resources for the column layout: whether the screen is wide
 * enough for the column count to follow its width, and the pixel width that count assumes.
 */
package com.quadenex.lagudangdutnostalgia;

import android.content.Context;

/**
 * Screen facts for ColumnGridLayoutManager.
 */
final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * Only wide screens (600dp and more) adapt the number of columns to their width.
     */
    static boolean shouldAdaptColumns(Context context) {
        return context.getResources().getConfiguration().screenWidthDp >= 600;
    }

    /**
     * The width in pixels that the requested number of columns is meant for.
     */
    static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.column_reference_width);
    }
}
