/*
 * Adapts a caller-supplied list of Lang values into rows that show a 16dp flag image followed by
 * the language's local name. Rows are built in code as a LinearLayout, and getView finds the image
 * and the label again by child index when it reuses a view.
 */
package com.raltetec.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltetec.model.Lang;

import java.util.ArrayList;

public class LanguageAdapter extends BaseAdapter {

    private ArrayList<Lang> languages;

    /**
     * Holds the caller's list itself, so changes made to it show after notifyDataSetChanged.
     */
    LanguageAdapter(ArrayList<Lang> languages) {
        this.languages = languages;
    }

    @Override
    public int getCount() {
        return languages.size();
    }

    @Override
    public Object getItem(int i) {
        return languages.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0; rows are told apart by position.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Context context = viewGroup.getContext();
        Lang language = languages.get(i);

        LinearLayout item;

        // Only a view whose class is exactly LinearLayout is reused. Its children are expected in
        // the order added below: the image at index 0 and the label at index 1.
        if (view != null && view.getClass().equals(LinearLayout.class)) {
            // Reuse recycled view
            item = (LinearLayout) view;
        } else {
            // Create a new view
            item = new LinearLayout(context);

            int imgSize = AppUtils.dpToPx(context, 16);
            ImageView img = new ImageView(context);
            item.addView(img, new LinearLayout.LayoutParams(imgSize, imgSize));

            TextView label = new TextView(context);
            label.setGravity(Gravity.CENTER_VERTICAL);
            int padding = AppUtils.dpToPx(viewGroup.getContext(), 8);
            // Left padding separates the label from the flag.
            label.setPadding(padding * 2, 0, 0, 0);
            item.addView(label);

            item.setPadding(padding * 2, padding, padding * 2, padding);
        }

        ((ImageView) item.getChildAt(0)).setImageResource(language.getFlagResId(context));
        ((TextView) item.getChildAt(1)).setText(language.getLocalName());

        return item;
    }
}
