/*
 * Reads grid layout settings from the app's resources, so each resource configuration can supply
 * its own values.
 */
package com.velvevia.lagunoah.fulloffline;

import android.content.Context;

final class UiUtils
{
    static boolean isAdaptiveGrid(Context context)
    {
        return context.getResources().getBoolean(R.bool.adaptive_grid);
    }

    /**
     * The grid width, in pixels, at which the default span count fits best.
     */
    static int getReferenceWidth(Context context)
    {
        // getDimensionPixelSize rounds the dimension to whole pixels.
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
