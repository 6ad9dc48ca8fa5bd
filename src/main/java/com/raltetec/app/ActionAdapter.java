/*
 * Shows a list of Action items in a RecyclerView, one row per item with a title and an image, and
 * passes the tapped row's Action to the listener given at construction. onCreateViewHolder and
 * onBindViewHolder only forward to createHolder and bindHolder, casting the holder. Each holder
 * keeps the Action it was last bound to, so its click handler reports the current item rather than
 * the first one shown.
 */
package com.raltetec.app;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.raltetec.model.Action;

import java.util.ArrayList;

class ActionAdapter extends RecyclerView.Adapter {

    /**
     * Stored as given, so changes the caller makes to this list show up in getItemCount and later
     * binds.
     */
    private final ArrayList<Action> actions;
    private final OnActionClickListener listener;

    class ActionViewHolder extends RecyclerView.ViewHolder {

        private Action action;
        private ImageView avatarView;
        private TextView titleView;


        ActionViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.action_img);
            titleView = itemView.findViewById(R.id.action_titre);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A holder that has not been bound yet has no Action, so taps on it are
                    // ignored.
                    if (action == null) {
                        return;
                    }
                    listener.onActionClick(action);
                }
            });
        }
    }

    interface OnActionClickListener {
        void onActionClick(Action action);
    }


    ActionAdapter(ArrayList<Action> arr, OnActionClickListener mListener) {
        actions = arr;
        listener = mListener;
    }

    public ActionViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.action, parent, false);
        return new ActionViewHolder(view);
    }

    public void bindHolder(ActionViewHolder holder, int position) {
        Action action = actions.get(position);
        holder.action = action;
        holder.titleView.setText(action.getTitle());

        // The default avatar is set first because holders are reused: without it, a recycled row
        // would keep the previous item's image while Picasso loads, or for good when this item's
        // URL is empty.
        holder.avatarView.setImageResource(R.drawable.no_avatar_circle);
        String img = action.getImageUrl();
        if (!img.isEmpty()) {
            Picasso.get().load(img).into(holder.avatarView);
        }
    }

    @Override
    public int getItemCount() {
        return actions.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ActionViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
