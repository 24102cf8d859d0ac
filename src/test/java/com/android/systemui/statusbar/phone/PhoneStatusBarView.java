/*
 * Stand-in for SystemUI's status bar view: the touch entry that pulls the shade down, the expanded
 * flag that the module reads, and the inflation callback through which it finds the view. passed
 * counts the touches that reached the original method.
 */
package com.android.systemui.statusbar.phone;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class PhoneStatusBarView extends FrameLayout {
    boolean mPanelExpanded;
    public int passed;

    public PhoneStatusBarView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        passed++;
        return true;
    }
}
