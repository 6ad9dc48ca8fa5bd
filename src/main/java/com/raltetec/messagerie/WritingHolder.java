/*
 * Row holder for the typing indicator: it inflates messenger_writing and keeps the writing icon
 * and avatar as separate views so that MessageAdapter can animate each one on its own.
 */
package com.raltetec.messagerie;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.raltetec.app.R;

class WritingHolder extends RecyclerView.ViewHolder {
    final ImageView writingIcon;
    final ImageView avatar;

    WritingHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.messenger_writing, parent, false));
        writingIcon = (ImageView) itemView.findViewById(R.id.writing_icon);
        avatar = (ImageView) itemView.findViewById(R.id.msg_avatar);
    }
}
