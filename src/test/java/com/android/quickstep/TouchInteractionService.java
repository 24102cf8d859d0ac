/*
 * Stand-in for the launcher's touch interaction service: the input entry that the module hooks and
 * the finishInputEvent through which it ends a consumed event. passed counts the events that
 * reached the original method, finishedHandled the events finished as handled.
 */
package com.android.quickstep;

import android.view.InputEvent;

public class TouchInteractionService {
    public int passed;
    public int finishedHandled;

    public void onInputEvent(InputEvent event) {
        passed++;
    }

    void finishInputEvent(InputEvent event, boolean handled) {
        if (handled) finishedHandled++;
    }
}
