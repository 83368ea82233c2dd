/*
 * Stand-in for the HorizontalWheel library's array adapter (no registry here serves it): each item
 * is the item layout, inflated in the wheel's context, its text view showing the array entry.
 */
package com.techdew.lib.HorizontalWheel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ArrayWheelAdapter<T> {
    private final T[] mItems;
    private int mItemResource;
    private int mItemTextResource;

    public ArrayWheelAdapter(Context context, T[] items) {
        mItems = items;
    }

    public void setItemResource(int itemResource) {
        mItemResource = itemResource;
    }

    public void setItemTextResource(int itemTextResource) {
        mItemTextResource = itemTextResource;
    }

    int getItemsCount() {
        return mItems.length;
    }

    View getItem(int index, ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mItemResource, parent, false);
        ((TextView) view.findViewById(mItemTextResource)).setText(String.valueOf(mItems[index]));
        return view;
    }
}
