/*
 * RecyclerView adapter that draws one card per entity: its name, like count, description or a
 * fallback text, an avatar loaded through Picasso, and language badges. Each holder remembers the
 * entity it was last bound to. Its click listener, set once when the holder is created, uses that
 * entity to open the entity screen for a result through the fragment and then reports it to the
 * selection listener. updateEntity swaps an edited entity back into the same list by id.
 */
package com.raltetec.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.raltetec.model.Actor;
import com.raltetec.model.Entity;
import com.raltetec.model.Lang;
import com.raltetec.utils.ActorListener;
import com.raltetec.utils.AppUtils;
import com.raltetec.utils.CustomTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

class EntityListAdapter extends RecyclerView.Adapter<EntityListAdapter.EntityViewHolder> {
    /**
     * The caller's list is stored as given, so updateEntity writes into that same list.
     */
    private final ArrayList<Entity> entities;
    private final ActorListener selectionListener;
    private final Fragment fragment;

    class EntityViewHolder extends RecyclerView.ViewHolder {
        CircleImageView avatar;
        TextView nameView;
        TextView descriptionView;
        CustomTextView likesView;
        LinearLayout langsContainer;
        /**
         * Set on every bind and read only at click time, so a recycled holder opens the entity it
         * currently shows.
         */
        Actor actor;
        TextView statusView;

        EntityViewHolder(View convertView) {
            super(convertView);
            avatar = (CircleImageView) convertView.findViewById(R.id.user_item_img);
            nameView = (TextView) convertView.findViewById(R.id.user_item_nom);
            descriptionView = (TextView) convertView.findViewById(R.id.user_item_descr);
            likesView = (CustomTextView) convertView.findViewById(R.id.entite_item_likes);
            langsContainer = (LinearLayout) convertView.findViewById(R.id.user_item_langs);
            statusView = (TextView) convertView.findViewById(R.id.user_item_status);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context context = view.getContext();
                    Intent entityIntent = new Intent(context, EntityActivity.class);
                    entityIntent.putExtra("mActor", actor);
                    // Started from the fragment so the result comes back to the fragment's
                    // onActivityResult.
                    fragment.startActivityForResult(entityIntent, 12);
                    selectionListener.onActorChosen(actor);
                }
            });
        }
    }

    EntityListAdapter(Fragment fragment, ArrayList<Entity> entities, ActorListener selectionListener) {
        this.fragment = fragment;
        this.entities = entities;
        this.selectionListener = selectionListener;
    }

    void updateEntity(Entity entity) {
        // Linear search by id: only the first match is replaced, and an id that is not in the list
        // changes nothing.
        for (int i = 0; i < entities.size(); i++) {
            if (entities.get(i).getId().equals(entity.getId())) {
                entities.set(i, entity);
                // Redraws every row, not just the changed position.
                notifyDataSetChanged();
                return;
            }
        }
    }

    @Override
    public int getItemCount() {
        return entities.size();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(EntityViewHolder holder, int position) {
        final Context context = holder.avatar.getContext();
        final Entity entity = entities.get(position);
        holder.actor = entity;

        holder.nameView.setText(entity.toString());
        holder.likesView.setText(entity.getLikes().toString());

        String description = entity.getDescription();
        if (description.isEmpty()) {
            holder.descriptionView.setText(context.getString(R.string.no_description));
        } else {
            holder.descriptionView.setText(description);
        }

        String avatar = entity.getAvatar();
        if (avatar.isEmpty()) {
            holder.avatar.setImageResource(R.drawable.no_avatar_wi);
        } else {
            // The image URL gets a size query parameter holding 80dp converted to pixels by
            // dpToPx.
            Picasso.get().load(avatar + "?size=" + AppUtils.dpToPx(context, 80))
                    .noFade()
                    .into(holder.avatar);
        }

        // Status
        holder.statusView.setVisibility(View.GONE);


        // Langues
        holder.langsContainer.removeAllViews();
        // Badges are 24dp squares with a left margin of a quarter of that, 6dp.
        int dpSize = AppUtils.dpToPx(context, 24);
        final ArrayList<Lang> langs = entity.getLangs();
        for (int i = 0; i < langs.size(); i++) {
            Lang lang = langs.get(i);
            TextView langView = lang.createLabelView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpSize, dpSize);
            params.setMargins(dpSize / 4, 0, 0, 0);

            holder.langsContainer.addView(langView, params);

            // With four or more languages, the third badge becomes a "+" marker and the loop
            // stops, so five languages show two badges plus "+". Three or fewer languages all get
            // a badge.
            if (i == 2 && langs.size() >= 4) {
                langView.setBackgroundResource(R.drawable.yellow_circle_bg_b);
                langView.setText("+");
                break;
            }
        }
    }

    @Override
    public EntityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.entity_item, parent, false);
        return new EntityViewHolder(view);
    }
}
