/*
 * Shows language circles followed by a "+" cell, and keeps the caller's lists of all, shown and
 * selected languages in step with taps. A shown language displays its flag or, without one, its
 * code in capitals. Its background marks whether its code is in selectedCodes, and a tap toggles
 * that. The "+" cell opens a dialog of languages not yet shown; picking one adds it to shownLangs
 * and selects it. getSelectedIds turns the selected codes back into ids.
 */
package com.raltetec.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.raltetec.app.R;
import com.raltetec.model.Lang;

import java.util.ArrayList;

public class LangAdapter extends BaseAdapter {

    /**
     * The three lists are held by reference, so every change made here is seen by the caller.
     */
    private final ArrayList<Lang> allLangs;
    private final ArrayList<Lang> shownLangs;
    private final ArrayList<String> selectedCodes;

    public LangAdapter(ArrayList<Lang> allLangs, ArrayList<Lang> shownLangs, ArrayList<String> selectedCodes) {
        this.allLangs = allLangs;
        this.shownLangs = shownLangs;
        this.selectedCodes = selectedCodes;
    }

    /**
     * Removes the colour from the button background with a zero-saturation colour matrix; false
     * clears the filter.
     */
    private void applyGrayscale(Button view, boolean grey) {
        if (grey) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            view.getBackground().setColorFilter(filter);
        } else {
            view.getBackground().setColorFilter(null);
        }
    }

    public ArrayList<Integer> getSelectedIds() {
        // Ids follow the order of allLangs and include each language whose code is selected. A
        // null allLangs gives an empty list.
        ArrayList<Integer> selectedIds = new ArrayList<>();
        if(allLangs == null)
            return selectedIds;

        for (int i = 0; i < allLangs.size(); i++) {
            if (selectedCodes.contains(allLangs.get(i).getCode()))
                selectedIds.add(allLangs.get(i).getId());
        }

        return selectedIds;
    }

    @Override
    public int getCount() {
        // One cell per shown language plus the "+" cell, which is always present.
        return shownLangs.size() + 1;
    }

    @Override
    public Object getItem(int i) {
        if(i >= shownLangs.size())
            return null;
        return shownLangs.get(i);
    }

    @Override
    public long getItemId(int i) {
        if(i >= shownLangs.size())
            return -1;
        return shownLangs.get(i).getId();
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        Context context = parent.getContext();
        Lang lang = null;
        if(i < shownLangs.size())
            lang = shownLangs.get(i);

        Button btn = null;
        ImageView iv = null;
        RelativeLayout wrapper = null;
        // Reuses a recycled RelativeLayout built below and reads its button and flag image back by
        // child position.
        if (view != null && view instanceof RelativeLayout) {
            wrapper = (RelativeLayout) view;
            btn = (Button) wrapper.getChildAt(0);
            iv = (ImageView) wrapper.getChildAt(1);
        } else {
            wrapper = new RelativeLayout(context);
            btn = new Button(context);
            btn.setPadding(0, 0, 0, AppUtils.dpToPx(context, 2));
            int w = AppUtils.dpToPx(context, 40);
            btn.setLayoutParams(new ViewGroup.LayoutParams(w, w));
            int wiv = AppUtils.dpToPx(context, 36);
            iv = new ImageView(context);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(wiv, wiv);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            iv.setLayoutParams(layoutParams);
            wrapper.addView(btn);
            wrapper.addView(iv);
            // Each cell is a 40dp square, with the 36dp flag centred over the button.
            wrapper.setLayoutParams(new AbsListView.LayoutParams(w, w));
        }

        // Hidden by default so that a recycled cell never keeps a flag, either for a language
        // without one or for the "+" cell.
        iv.setVisibility(View.GONE);
        if(lang != null) {
            // A zero resource id means no flag exists, so the code is drawn as text instead; for
            // example, "fr" shows as "FR".
            int flagId = lang.getFlagResId(context);
            if (flagId != 0) {
                iv.setImageResource(flagId);
                btn.setText("");
                iv.setVisibility(View.VISIBLE);
            } else {
                btn.setTextColor(ContextCompat.getColor(context, R.color.yellow));
                btn.setText(lang.getCode().toUpperCase());
            }

            // The code kept in the content description tells the listener which language was
            // tapped.
            btn.setContentDescription(lang.getCode());
            btn.setBackgroundResource(selectedCodes.contains(lang.getCode()) ? R.drawable.selected_circle : R.drawable.not_selected_circle);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles the code in selectedCodes, then redraws so the background matches.
                    int idx = selectedCodes.indexOf(view.getContentDescription());
                    if (idx >= 0)
                        selectedCodes.remove(idx);
                    else
                        selectedCodes.add(view.getContentDescription().toString());
                    notifyDataSetChanged();
                }
            });
        }
        else {
            // Bouton "Ajouter une nouvelle"
            btn.setBackgroundResource(R.drawable.yellow_circle_bg);
            btn.setTextColor(Color.WHITE);
            btn.setText("+");
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On ajoute le dialog qui permet de sélectionner une langue
                    final ArrayList<Lang> available = new ArrayList<Lang>();
                    for(int i=0; i<allLangs.size(); i++) {
                        Lang l = allLangs.get(i);
                        if(!shownLangs.contains(l)) {
                            available.add(l);
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    builder.setAdapter(new LanguageAdapter(available),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Checks that the chosen index falls inside the available list
                                    // before using it.
                                    if(which >= 0 && which < available.size()) {
                                        shownLangs.add(available.get(which));
                                        selectedCodes.add(available.get(which).getCode());
                                        notifyDataSetChanged();
                                    }
                                }
                            });
                    builder.show();
                }
            });

            // Clears a grey filter that could remain on a recycled button.
            applyGrayscale(btn, false);
        }

        return wrapper;
    }
}
