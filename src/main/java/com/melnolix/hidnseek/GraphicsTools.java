/*
 * Converts dp to pixels by the display density: 10 dp at density 2.0 gives 20 px.
 */
package com.melnolix.hidnseek;

import android.content.Context;

public final class GraphicsTools {
    private GraphicsTools() {
    }

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
