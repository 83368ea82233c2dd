/*
 * Stand-in for the HorizontalWheel library's horizontal wheel (no registry here serves it).
 */
package com.techdew.lib.HorizontalWheel;

import android.content.Context;
import android.util.AttributeSet;

public class HorizontalView extends AbstractWheel {
    public HorizontalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }
}
