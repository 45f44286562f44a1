/*
 * Feeds a list with one row per menu entry, each row showing the title and the icon found at the
 * same index of the two arrays the constructor takes; the list asks getCount for the size, then
 * getView for each visible position.
 */
package com.renneza.cglibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of Main's drawer menu: an icon and a title each. titles and icons are parallel arrays.
 */
public class MenuAdapter extends BaseAdapter {
    private Context context;
    private String[] titles;
    private int[] icons;

    public MenuAdapter(Context context, String[] titles, int[] icons) {
        this.context = context;
        this.titles = titles;
        this.icons = icons;
    }

    @Override
    public int getCount() {
        // The row count follows titles alone, so icons must hold at least as many entries, since
        // getView indexes it by the same position.
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.adapter_menu, parent, false);
        }
        ((ImageView) view.findViewById(R.id.menu_icon)).setImageResource(icons[position]);
        ((TextView) view.findViewById(R.id.menu_title)).setText(titles[position]);
        return view;
    }
}
