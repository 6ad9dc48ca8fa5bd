/*
 * Shows a list of Entity objects as RecyclerView rows. onCreateViewHolder inflates a row and wraps
 * it in an EntityViewHolder. onBindViewHolder fills that row's name, address and avatar and
 * records which entity the row now shows. The holder's click handler passes that recorded entity
 * to the EntityClickListener given to the constructor.
 */
package com.raltetec.app;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.raltetec.model.Entity;
import com.raltetec.utils.AppUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * Adapter to display a list of entities
 */
class EntityAdapter extends RecyclerView.Adapter<EntityAdapter.EntityViewHolder> {
    /**
     * Receives the Entity bound to the row that was tapped.
     */
    interface EntityClickListener {
        void onEntityClicked(Entity entity);
    }

    /**
     * Kept as the caller's own reference, not copied, so getItemCount and onBindViewHolder always
     * read its current contents.
     */
    private final ArrayList<Entity> entities;
    private final EntityClickListener listener;

    /**
     * Neither argument is checked; both are stored as given.
     */
    EntityAdapter(ArrayList<Entity> entities, EntityClickListener listner) {
        this.entities = entities;
        this.listener = listner;
    }

    @Override
    public EntityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.join_ett_item, parent, false);

        return new EntityViewHolder(v);
    }

    @Override
    public void onBindViewHolder(EntityViewHolder holder, int position) {
        Entity e = entities.get(position);
        // Recycled holders move between positions, so the click handler reads the entity stored
        // here rather than a position.
        holder.entity = e;

        holder.nameView.setText(e.toString());
        holder.addressView.setText(e.getAddress());

        // An empty avatar clears the image with resource 0, so a recycled row does not keep the
        // previous avatar. Otherwise Picasso loads the avatar URL with a size query of 50 dp
        // converted to pixels by AppUtils.toPx.
        if (e.getAvatar().isEmpty())
            holder.image.setImageResource(0);
        else
            Picasso.get()
                    .load(e.getAvatar() + "?size=" + AppUtils.toPx(holder.image.getContext(), 50))
                    .noFade()
                    .into(holder.image);
    }

    @Override
    public int getItemCount() {
        return entities.size();
    }

    class EntityViewHolder extends RecyclerView.ViewHolder {
        final CircleImageView image;
        final TextView nameView, addressView;
        /**
         * Null until the first bind; set again on every rebind.
         */
        Entity entity;

        EntityViewHolder(View itemView) {
            super(itemView);
            // Connect holder to view layout
            image = itemView.findViewById(R.id.ett_item_img);
            nameView = itemView.findViewById(R.id.ett_item_nom);
            addressView = itemView.findViewById(R.id.ett_item_adresse);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap before any bind has nothing to report, so it is ignored.
                    if (entity != null) listener.onEntityClicked(entity);
                }
            });
        }
    }
}
