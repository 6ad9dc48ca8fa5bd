/*
 * Shows networks as circular buttons with an icon loaded through Picasso and an optional name, and
 * lets the user toggle which network ids are selected. When selection is enabled and an add
 * listener is set, a trailing "+" cell calls that listener. Click handlers change selectedIds in
 * place and then redraw. disableSelection switches to a read-only view without toggles or the add
 * cell.
 */
package com.raltetec.utils;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.raltetec.app.R;
import com.raltetec.model.Network;

import java.util.ArrayList;

public class NetworkAdapter extends BaseAdapter {

    private View.OnClickListener addClickListener;
    private ArrayList<Network> networks = new ArrayList<>();
    /**
     * Holds boxed ids; contains and indexOf compare them with equals, so equal values match even
     * when they are different Integer objects.
     */
    private ArrayList<Integer> selectedIds = new ArrayList<>();
    private boolean selectable = true;
    private final boolean showText;

    public NetworkAdapter(ArrayList<Network> networks) {
        this.networks.addAll(networks);
        showText = true;
    }

    public NetworkAdapter(ArrayList<Network> networks, boolean showText) {
        this.networks.addAll(networks);
        this.showText = showText;
    }

    public ArrayList<Integer> getSelectedIds() {
        // Returns the live list, which later toggles keep changing.
        return this.selectedIds;
    }

    public void setAddClickListener(View.OnClickListener listener) {
        this.addClickListener = listener;
    }

    public void setSelectedIds(ArrayList<Integer> networkIds) {
        // Stores the caller's list itself, so later toggles change that list too.
        this.selectedIds = networkIds;
        notifyDataSetChanged();
    }

    public void disableSelection() {
        this.selectable = false;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Example: with three networks the count is 4, and position 3 is the add cell.
        if (selectable && addClickListener != null) {
            return networks.size() + 1;
        } else {
            return networks.size();
        }
    }

    @Override
    public Object getItem(int i) {
        // The add cell has no item, so null is returned for it.
        if (i >= networks.size()) {
            return null;
        }
        return networks.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The add cell reports id -1.
        if (i >= networks.size() && selectable) {
            return -1;
        } else {
            return networks.get(i).getId().longValue();
        }
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Context context = viewGroup.getContext();
        int iconSize = AppUtils.dpToPx(context, 64);

        AppCompatButton btn = null;
        ImageView icon = null;
        TextView label;
        LinearLayout item;

        Network network = null;
        if (i < networks.size()) {
            network = networks.get(i);
        }

        label = null;
        // A reused item holds a RelativeLayout with the button at index 0 and the icon at index 1,
        // and the label at index 1 of the item only when showText is set. The structure comes from
        // the creation branch below, and showText is final, so every cell has the same layout.
        if (view != null && view instanceof LinearLayout) {
            // Reuse recycled view
            item = (LinearLayout) view;
            ViewGroup labelGroup = (ViewGroup) item.getChildAt(0);
            btn = (AppCompatButton) labelGroup.getChildAt(0);
            icon = (ImageView) labelGroup.getChildAt(1);
            if (showText) {
                label = (TextView) item.getChildAt(1);
            }
        } else {
            // Create a new view
            RelativeLayout labelGroup = new RelativeLayout(context);

            // Add a + button
            btn = new AppCompatButton(context);
            // This background is replaced when the cell is bound below.
            btn.setBackgroundResource(R.drawable.yellow_circle_bg);
            btn.setLayoutParams(new ViewGroup.LayoutParams(iconSize, iconSize));

            // Add a network icon
            int imgSize = AppUtils.dpToPx(context, 38);
            icon = new ImageView(context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imgSize, imgSize);
            // The icon is centred over the button, and because it is added after the button it is
            // drawn on top.
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            icon.setLayoutParams(params);

            labelGroup.addView(btn);
            labelGroup.addView(icon);

            item = new LinearLayout(context);
            item.setGravity(Gravity.CENTER_HORIZONTAL);
            item.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params2.gravity = Gravity.CENTER_HORIZONTAL;
            item.addView(labelGroup, params2);

            if (showText) {
                label = new TextView(context);
                label.setPadding(0, AppUtils.dpToPx(context, 6), 0, 0);
                label.setGravity(Gravity.CENTER_HORIZONTAL);
                // A fixed 40dp label height gives every cell the same height whatever the name
                // length.
                LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, AppUtils.dpToPx(context, 40));
                item.addView(label, params3);
            }
        }

        if (network != null) {
            // Clears a "+" left on a button reused from the add cell.
            btn.setText("");
            if (selectable) {
                if (selectedIds.contains(network.getId())) {
                    btn.setBackgroundResource(R.drawable.selected_circle);
                } else {
                    btn.setBackgroundResource(R.drawable.not_selected_circle);
                }
            } else {
                btn.setBackgroundResource(R.drawable.default_circle);
            }
            if (selectable) {
                // The network id travels in the content description and is parsed back with
                // Integer.valueOf when the button is clicked.
                btn.setContentDescription(network.getId().toString());
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Integer id = Integer.valueOf(v.getContentDescription().toString());
                        // idx is an int, so remove(int) drops by position. Example: with [5, 7]
                        // selected, a click on 7 finds index 1 and leaves [5], while a click on 9
                        // appends it.
                        int idx = selectedIds.indexOf(id);
                        if (idx >= 0) {
                            selectedIds.remove(idx);
                        } else {
                            selectedIds.add(id);
                        }
                        notifyDataSetChanged();
                    }
                });
            } else {
                // Read-only: a recycled cell drops the toggle or add action it last had.
                btn.setOnClickListener(null);
            }
            // A network without an icon URL hides the image and shows the yellow background,
            // replacing the selected or unselected circle set above.
            if (network.getIcon().isEmpty()) {
                icon.setVisibility(View.GONE);
                btn.setBackgroundResource(R.drawable.yellow_circle_bg);
            } else {
                icon.setVisibility(View.VISIBLE);
                // Clears the image a recycled view showed while the new load is in flight. Picasso
                // cancels any earlier request aimed at the same ImageView.
                icon.setImageResource(0);
                Picasso.get().load(network.getIcon() + "?size=" + iconSize).into(icon);
            }
            if (label != null) {
                label.setText(network.getName());
            }
        } else {
            // The add cell: no icon, a "+" on the yellow circle, and the caller's add listener on
            // the button.
            icon.setVisibility(View.GONE);
            btn.setBackgroundResource(R.drawable.yellow_circle_bg);
            btn.setText("+");
            btn.setOnClickListener(addClickListener);
            if (label != null) {
                label.setText(R.string.add_network);
            }
        }

        return item;
    }
}
