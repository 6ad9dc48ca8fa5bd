/*
 * Row holder for a "user has left" event: it inflates messenger_user_left, and on bind it fills
 * the text view with the has_left_conversation format string applied to the user's display name.
 */
package com.raltetec.messagerie;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltetec.app.R;

import net.velvitro.instantmessage.BMessengerUser;

class LeftUserHolder extends RecyclerView.ViewHolder {
    private final TextView text;

    LeftUserHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.messenger_user_left, parent, false));
        text = (TextView) itemView.findViewById(R.id.msg_text);
    }

    void bind(BMessengerUser user) {
        Context context = text.getContext();
        // The single format argument comes from MessengerUtils.getDisplayName: the prenom
        // metadata, a space, then the first letter of nom followed by a dot when nom is non-empty.
        text.setText(String.format(context.getString(R.string.has_left_conversation), MessengerUtils.getDisplayName(user)));
    }
}
