/*
 * List adapter that shows users as rows with an avatar, a first name and a coloured status badge,
 * and opens a user's profile on tap. getView reuses a recycled row when it is a LinearLayout,
 * otherwise it inflates a new one. It then rebinds the avatar, name, status text and click
 * listener for the row's user.
 */
package com.raltetec.app;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.raltetec.model.User;
import com.raltetec.utils.AppUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

class UserAdapter extends BaseAdapter {
    private final ArrayList<User> users;

    UserAdapter(ArrayList<User> users) {
        this.users = users;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int i) {
        return users.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Item ids are the users' ids, so they follow the users rather than the row positions.
        return users.get(i).getId();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LinearLayout item = (view != null && view instanceof LinearLayout)
                ? (LinearLayout) view
                : (LinearLayout) LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.entity_user_item, viewGroup, false);

        final User user = users.get(i);
        final Context context = viewGroup.getContext();
        CircleImageView img = (CircleImageView) item.findViewById(R.id.user_item_img);
        TextView prenom = (TextView) item.findViewById(R.id.user_item_prenom);
        TextView status = (TextView) item.findViewById(R.id.user_item_status);

        // Cancelling any load still headed for this recycled image and showing the default avatar
        // keeps a slow load for the previous user off this row; an empty avatar URL then keeps the
        // default.
        Picasso.get().cancelRequest(img);
        img.setImageResource(R.drawable.no_avatar_wi);
        String avatar = user.getAvatar();
        if (!avatar.isEmpty()) {
            Picasso.get().load(avatar + "?size=" + AppUtils.dpToPx(context, 64))
                    .noFade()
                    .into(img);
        }
        prenom.setText(user.getFirstName());
        String statusStr = user.getStatus();
        status.setText(statusStr);

        // The four known statuses each get a badge colour; any other value keeps whatever
        // background the reused row already had from its previous user.
        switch (statusStr) {
            case "WI":
                status.setBackgroundResource(R.drawable.orange_circle_bg);
                break;
            case "WO":
                status.setBackgroundResource(R.drawable.red_circle_bg);
                break;
            case "WIP":
                status.setBackgroundResource(R.drawable.blue_circle_bg);
                break;
            case "OFF":
                status.setBackgroundResource(R.drawable.gray_circle_bg);
                break;
        }

        // A new listener on each bind captures this row's user, so a recycled row opens the
        // profile it now shows; the screen is started with no result awaited.
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent userIntent = new Intent(view.getContext(), ProfileActivity.class);
                userIntent.putExtra("mActor", user);
                view.getContext().startActivity(userIntent);
            }
        });

        return item;
    }
}
