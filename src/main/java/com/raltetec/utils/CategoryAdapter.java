/*
 * Shows categories as yellow circles with a name below and lets the user pick them. Built from an
 * empty-state TextView, the grid holds only picked categories, plus a "+" cell while fewer than
 * three are picked. The "+" cell opens a dialog over the remaining categories, and tapping a
 * picked circle sends it back to that pool. Built from an id list, every category is shown and a
 * tap only toggles its id, with unpicked circles drawn grey. Every click handler edits selected,
 * selectedIds and allCategories, then calls notifyDataSetChanged.
 */
package com.raltetec.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.raltetec.app.R;
import com.raltetec.model.Category;

import java.util.ArrayList;

public class CategoryAdapter extends BaseAdapter {

    /**
     * Maximum number of cells. While fewer categories are picked, one extra "+" cell is added; -1
     * turns that cell off.
     */
    private int limit = 3;
    private ArrayList<Category> selected = new ArrayList<>();
    private final ArrayList<Category> allCategories;
    /**
     * Ids of picked categories. The grey rendering and the tap toggle read this list, not
     * selected.
     */
    private ArrayList<Integer> selectedIds = new ArrayList<>();
    /**
     * May be null. When set, it is shown only while no category is picked.
     */
    private final TextView emptyView;

    public CategoryAdapter(TextView emptyView) {
        allCategories = Category.getCategoryList();
        this.emptyView = emptyView;
    }

    /**
     * Browse-all mode: every category is a cell and selection lives only in selectedIds. A
     * non-null list is kept by reference, so toggles also reach the caller's list. With limit -1,
     * getCount never adds the "+" cell.
     */
    public CategoryAdapter(ArrayList<Integer> selectedIds) {
        allCategories = Category.getCategoryList();
        selected.addAll(allCategories);
        if(selectedIds != null)
            this.selectedIds = selectedIds;
        emptyView = null;
        limit = -1;
    }

    public ArrayList<Category> getSelected() {
        return selected;
    }

    public ArrayList<Integer> getSelectedIds() {
        return selectedIds;
    }

    @Override
    public int getCount() {
        // Example: with limit 3 and two picked there are 3 cells, the last being "+". With three
        // picked it stays 3 and the "+" goes away. With limit -1 it is never added.
        int count = getSelected().size();

        // La cellule d'ajout "+"
        if (count < limit)
            count++;

        return count;
    }

    @Override
    public Object getItem(int i) {
        // Positions past the picked list are the "+" cell, which has no item and the id -1.
        if(i >= selected.size())
            return null;
        return selected.get(i);
    }

    @Override
    public long getItemId(int i) {
        if(i >= selected.size())
            return -1;
        return selected.get(i).getId();
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        Context context = parent.getContext();
        Category category = null;

        if(i < selected.size())
            category = selected.get(i);

        int size = AppUtils.dpToPx(context, 64);
        FrameLayout circleWrapper = null;
        android.support.v7.widget.AppCompatButton circle = null;
        ImageView image = null;
        TextView text = null;
        LinearLayout layout = null;

        // A recycled view is reused only if it is the LinearLayout built below. Its children are
        // read back by position: the wrapper (button, then image), then the label.
        if (view != null && view instanceof LinearLayout) {
            layout = (LinearLayout) view;
            circleWrapper = (FrameLayout)layout.getChildAt(0);
            circle = (android.support.v7.widget.AppCompatButton) circleWrapper.getChildAt(0);
            image = (ImageView) circleWrapper.getChildAt(1);
            text = (TextView) layout.getChildAt(1);
        } else {
            circleWrapper = new FrameLayout(context);
            circle = new android.support.v7.widget.AppCompatButton(context);
            circle.setBackgroundResource(R.drawable.yellow_circle_bg);
            circle.setLayoutParams(new ViewGroup.LayoutParams(size, size));
            image = new ImageView(context);
            image.setLayoutParams(new ViewGroup.LayoutParams(size, size));
            circleWrapper.addView(circle);
            circleWrapper.addView(image);

            text = new TextView(context);
            text.setPadding(0, AppUtils.dpToPx(context, 6), 0, 0);
            text.setGravity(Gravity.CENTER_HORIZONTAL);
            layout = new LinearLayout(context);
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
            layout.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;

            layout.addView(circleWrapper, params);
            layout.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, AppUtils.dpToPx(context, 40)));
        }

        if (category != null) {
            circle.setText("");
            circle.setBackgroundResource(R.drawable.yellow_circle_bg);
            // The id travels in the content description so the shared listener can tell which
            // category was tapped, even on a recycled view.
            circle.setContentDescription(category.getId().toString());
            circle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Integer id = Integer.valueOf(view.getContentDescription().toString());
                    int idx = selectedIds.indexOf(id);
                    // Tapping a picked category unpicks it. In the limited mode it also leaves the
                    // grid and returns to allCategories, so the dialog offers it again. In
                    // browse-all mode only the id is dropped, so the circle turns grey.
                    if (idx >= 0) {
                        selectedIds.remove(idx);
                        if (limit > 0) {
                            for (int j = 0; j < selected.size(); j++) {
                                if (selected.get(j).getId().equals(id)) {
                                    allCategories.add(selected.get(j));
                                    selected.remove(j);
                                    break;
                                }
                            }
                        }
                    } else {
                        selectedIds.add(id);
                    }
                    notifyDataSetChanged();
                }
            });

            if (category.getIcon().isEmpty()) {
                image.setVisibility(View.GONE);
                circle.setBackgroundResource(R.drawable.yellow_circle_bg);
            } else {
                image.setVisibility(View.VISIBLE);
                // Clears an icon left by a recycled cell before the asynchronous load fills it.
                // The size query asks for an image as large as the 64dp circle after
                // AppUtils.dpToPx.
                image.setImageResource(0);
                Picasso.get().load(category.getIcon() + "?size=" + size).into(image);
            }

            text.setText(category.getName());

            // Categories whose id is not in selectedIds are drawn grey.
            AppUtils.applyGrayscale(circle, !selectedIds.contains(category.getId()));
        } else {
            // The "+" cell has a blank label and no icon.
            text.setText("");
            image.setVisibility(View.GONE);
            circle.setBackgroundResource(R.drawable.yellow_circle_bg);
            circle.setText("+");
            circle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                    // The dialog lists allCategories by their toString. Choosing one moves it from
                    // the pool into selected and adds its id to selectedIds, so it cannot be
                    // picked twice.
                    builder.setAdapter(new ArrayAdapter<Category>(view.getContext(), android.R.layout.simple_list_item_1, allCategories),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(which >= 0 && which < allCategories.size()) {
                                    selected.add(allCategories.get(which));
                                    selectedIds.add(allCategories.get(which).getId());
                                    allCategories.remove(which);

                                    notifyDataSetChanged();
                                }
                            }
                        });
                    builder.show();
                }
            });

            // Removes any grey filter a recycled category cell left on this button.
            AppUtils.applyGrayscale(circle, false);
        }

        return layout;
    }

    @Override
    public void notifyDataSetChanged() {
        // Updates the empty-state view before the grid redraws; it is shown only while selected is
        // empty.
        if(emptyView != null) {
            emptyView.setVisibility(selected.isEmpty() ? View.VISIBLE : View.GONE);
        }

        super.notifyDataSetChanged();
    }
}
