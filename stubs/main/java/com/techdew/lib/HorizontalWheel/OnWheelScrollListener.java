/*
 * Stand-in for the HorizontalWheel library's scrolling listener (no registry here serves it).
 */
package com.techdew.lib.HorizontalWheel;

public interface OnWheelScrollListener {
    void onScrollingStarted(AbstractWheel wheel);

    void onScrollingFinished(AbstractWheel wheel);
}
