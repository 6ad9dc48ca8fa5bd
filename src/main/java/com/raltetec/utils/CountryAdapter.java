/*
 * Builds a country list from the platform locales, keeping one entry per country code and sorting
 * the entries by their displayed names. The constructor also picks a starting position: the given
 * country code if present, otherwise France. Each row shows the country name with a flag drawable
 * found by resource name, falling back to a placeholder flag.
 */
package com.raltetec.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltetec.app.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CountryAdapter extends BaseAdapter {

    private ArrayList<Locale> locales = new ArrayList<>();
    /**
     * Stays -1 when neither the requested code nor FR is among the locales.
     */
    private int defaultPosition = -1;

    public CountryAdapter(String currentCountryCode) {
        Locale[] list = Locale.getAvailableLocales();
        List<Locale> allLocales = new ArrayList<>(Arrays.asList(list));
        ArrayList<String> countries = new ArrayList<>();

        for (int i = 0; i < allLocales.size(); i++) {
            Locale locale = allLocales.get(i);
            // Language-only locales have an empty country and are skipped; the first locale seen
            // for a code wins and later duplicates are dropped.
            if (locale.getCountry().length() > 0 && !countries.contains(locale.getCountry())) {
                locales.add(locale);
                countries.add(locale.getCountry());
            }
        }

        // Sorts by the names the user sees, using the default locale's collation rules rather than
        // raw character order.
        Collections.sort(locales, new Comparator<Locale>() {
            Collator collator = Collator.getInstance(Locale.getDefault());
            public int compare(Locale o1, Locale o2) {
                return collator.compare(o1.getDisplayCountry(), o2.getDisplayCountry());
            }
        });

        for (int i = 0; i < locales.size(); i++) {
            Locale locale = locales.get(i);
            // The loop runs to the end, so an exact match overwrites an earlier FR pick; FR is
            // taken only while nothing is chosen. A null code matches nothing, so FR is used.
            if (locale.getCountry().equals(currentCountryCode) || (defaultPosition < 0 && locale.getCountry().equals("FR"))) {
                defaultPosition = i;
            }
        }
    }

    public int getDefaultPosition() {
        return defaultPosition;
    }

    @Override
    public int getCount() {
        return locales.size();
    }

    @Override
    public Object getItem(int i) {
        return locales.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0; rows are told apart by position.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Context context = viewGroup.getContext();
        Locale locale = locales.get(i);

        TextView item;

        if (view != null && view.getClass().equals(LinearLayout.class)) {
            // Reuse recycled view
            item = (TextView) view;
        } else {
            // Create a new view
            item = new TextView(context);
            item.setGravity(Gravity.CENTER_VERTICAL);
            int padding = AppUtils.dpToPx(viewGroup.getContext(), 8);
            item.setPadding(padding * 2, padding, padding * 2, padding);
            item.setCompoundDrawablePadding(padding * 2);
        }

        item.setText(locale.getDisplayCountry());
        int flagResId = context.getResources().getIdentifier("flag_" + locale.getCountry().toLowerCase(Locale.ENGLISH), "drawable", context.getPackageName());
        Drawable flag = ContextCompat.getDrawable(context, flagResId != 0 ? flagResId : R.drawable.flag_notfound);
        item.setCompoundDrawablesWithIntrinsicBounds(flag, null, null, null);

        return item;
    }
}
