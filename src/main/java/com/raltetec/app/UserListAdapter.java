/*
 * Binds a list of users to RecyclerView rows. Each row shows the name, the first entity for WIP
 * users, a description, an avatar, language badges and a coloured status badge. Each bind resets
 * every field it may have set before, because rows are recycled. Tapping a row opens
 * ProfileActivity for the user bound to it and then notifies the ActorListener. Taps on a row are
 * ignored for one second after an accepted tap.
 */
package com.raltetec.app;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.raltetec.model.Entity;
import com.raltetec.model.Lang;
import com.raltetec.model.User;
import com.raltetec.utils.ActorListener;
import com.raltetec.utils.AppUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

class UserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used only to reach the activity at tap time, so a detached fragment makes taps do nothing.
     */
    private final Fragment fragment;
    private final ArrayList<User> users;
    private final ActorListener listener;

    UserListAdapter(Fragment fragment, ArrayList<User> users, ActorListener listener) {
        this.fragment = fragment;
        this.users = users;
        this.listener = listener;
    }

    /**
     * There is one row type, so viewType is not used.
     */
    public UserViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_item, parent, false);
        return new UserViewHolder(view);
    }

    public void bindUser(UserViewHolder holder, int position) {
        Context context = holder.avatarView.getContext();
        User user = users.get(position);
        // Kept up to date on every bind, so a tap on a recycled row opens the user it currently
        // shows.
        holder.user = user;
        holder.nameView.setText(user.toString());
        String status = user.getStatus();
        // The entity line appears only for WIP users with at least one entity. Otherwise it is
        // hidden, so a recycled row does not keep an old entity name.
        if (status.equals("WIP") && user.hasEntities()) {
            ArrayList<Entity> entities = user.getEntities();
            holder.entityView.setText(entities.get(0).getName());
            holder.entityView.setVisibility(View.VISIBLE);
        } else {
            holder.entityView.setVisibility(View.GONE);
        }
        String description = user.getDescription();
        // An empty description shows the "no description" string instead.
        if (description.isEmpty()) {
            holder.descriptionView.setText(context.getString(R.string.no_description));
        } else {
            holder.descriptionView.setText(description);
        }

        if (user.getAvatar().isEmpty()) {
            // Cancels any load still pending for this recycled view, so an earlier user's avatar
            // cannot arrive after the placeholder is set.
            Picasso.get().cancelRequest(holder.avatarView);
            // Status WO gets its own placeholder, and every other status gets the default one.
            if (user.getStatus().equals("WO")) {
                holder.avatarView.setImageResource(R.drawable.no_avatar_wo);
            } else {
                holder.avatarView.setImageResource(R.drawable.no_avatar_wi);
            }

        } else {
            // Requests the avatar at 80 dp converted to pixels and skips the fade, so recycled
            // rows swap images straight away.
            Picasso.get()
                    .load(user.getAvatar() + "?size=" + AppUtils.dpToPx(context, 80))
                    .noFade()
                    .into(holder.avatarView);
        }

        // Old badges are removed first, so a recycled row does not accumulate languages from
        // earlier users.
        holder.langsContainer.removeAllViews();
        int badgeSize = AppUtils.dpToPx(context, 24);
        ArrayList<Lang> langs = user.getLangs();
        for (int i = 0; i < langs.size(); i++) {
            TextView textView = langs.get(i).createLabelView(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(badgeSize, badgeSize);
            // Each badge is a square of 24 dp, with a left margin of a quarter of that, using
            // integer division. For example, at 48 px the margin is 12 px.
            layoutParams.setMargins(badgeSize / 4, 0, 0, 0);
            holder.langsContainer.addView(textView, layoutParams);
        }

        // The status text is always shown. Any other status, such as OFF, gets the grey badge and no
        // border.
        holder.statusView.setVisibility(View.VISIBLE);
        holder.statusView.setText(status);
        switch (status) {
            case "WIP":
                holder.statusView.setBackgroundResource(R.drawable.blue_circle_bg);
                // Only WIP users get a 4 dp border. The other cases set 0 explicitly to clear a
                // border left by an earlier bind.
                holder.avatarView.setBorderWidth(AppUtils.dpToPx(context, 4));
                break;
            case "WI":
                holder.statusView.setBackgroundResource(R.drawable.orange_circle_bg);
                holder.avatarView.setBorderWidth(0);
                break;
            case "WO":
                holder.statusView.setBackgroundResource(R.drawable.red_circle_bg);
                holder.avatarView.setBorderWidth(0);
                break;
            default:
                holder.statusView.setBackgroundResource(R.drawable.gray_circle_bg);
                holder.avatarView.setBorderWidth(0);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindUser((UserViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    class UserViewHolder extends RecyclerView.ViewHolder {
        final CircleImageView avatarView;
        final TextView nameView;
        final TextView entityView;
        final TextView descriptionView;
        final LinearLayout langsContainer;
        final TextView statusView;
        User user;
        /**
         * Milliseconds from elapsedRealtime at the last accepted tap on this row. Starting at 0
         * lets the first tap through.
         */
        long lastClickTime = 0;

        UserViewHolder(final View v) {
            super(v);
            avatarView = v.findViewById(R.id.user_item_img);
            nameView = v.findViewById(R.id.user_item_nom);
            entityView = v.findViewById(R.id.user_item_entite);
            descriptionView = v.findViewById(R.id.user_item_descr);
            langsContainer = v.findViewById(R.id.user_item_langs);
            statusView = v.findViewById(R.id.user_item_status);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // preventing double click
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                        return;
                    }
                    // Only accepted taps move the mark. For example, after an accepted tap at 5000
                    // ms, a tap at 5600 ms is ignored and a tap at 6100 ms is accepted.
                    lastClickTime = SystemClock.elapsedRealtime();

                    FragmentActivity activity = fragment.getActivity();
                    // A tap while the fragment is detached still resets the one-second window, but
                    // opens nothing.
                    if (activity != null) {
                        ProfileActivity.start(activity, user, avatarView);
                        // The listener is told only after ProfileActivity has been started.
                        listener.onActorChosen(user);
                    }
                }
            });
        }
    }
}
