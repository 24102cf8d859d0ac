/*
 * Stand-in for SystemUI's edge back-gesture handler: the edge widths that the module reads and the
 * touch entry that it hooks. passed counts the touches that reached the original method.
 */
package com.android.systemui.navigationbar.gestural;

import android.view.MotionEvent;

public class EdgeBackGestureHandler {
    int mEdgeWidthLeft = 24;
    int mEdgeWidthRight = 24;
    public int passed;

    public void onMotionEvent(MotionEvent event) {
        passed++;
    }
}
