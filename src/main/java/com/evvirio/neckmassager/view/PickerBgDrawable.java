/*
 * A red rounded-rectangle drawable: each draw sets the paint to red and installs a shape with
 * 25-pixel radii on all four corners, then draws as a normal ShapeDrawable.
 */
package com.evvirio.neckmassager.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

public class PickerBgDrawable extends ShapeDrawable {

    @Override
    public void draw( Canvas canvas) {
        getPaint().setColor(Color.RED);
        RoundRectShape shape = new RoundRectShape(new float[]{25, 25, 25, 25, 25, 25, 25, 25}, null, null);
        this.setShape(shape);
        super.draw(canvas);
    }
}
