/*
 * Turns each string into a dialog list row built from the platform's select_dialog_item layout,
 * and puts the icon at the same index to the left of the row's text. The icon list must therefore
 * be at least as long as the text list and in the same order.
 */
package com.zallerex.heatappdemo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * List adapter for dialogs: each text is shown with the icon at the same index on its left.
 */
public class ArrayAdapterWithIcon extends ArrayAdapter<String> {

    private List<Integer> m_icons;

    public ArrayAdapterWithIcon(Context context, List<String> items, List<Integer> icons) {
        super(context, android.R.layout.select_dialog_item, items);
        m_icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView tv = (TextView) view.findViewById(android.R.id.text1);
        tv.setCompoundDrawablesWithIntrinsicBounds(m_icons.get(position), 0, 0, 0);
        tv.setCompoundDrawablePadding(16);
        return view;
    }
}
