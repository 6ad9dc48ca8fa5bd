/*
 * Row holder for a date label in the message list, inflated from messenger_date into its parent;
 * setDate shows the given text, or hides the label for an empty string while it keeps its space.
 */
package com.raltetec.messagerie;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltetec.app.R;

class DateHolder extends RecyclerView.ViewHolder {

	private final TextView dateLabel;

	DateHolder(ViewGroup parent) {
		super(LayoutInflater.from(parent.getContext()).inflate(R.layout.messenger_date, parent, false));
		dateLabel = (TextView) itemView.findViewById(R.id.msg_text);
	}

	void setDate(String date) {
		if (date.isEmpty()) {
			dateLabel.setVisibility(View.INVISIBLE);
		} else {
			dateLabel.setVisibility(View.VISIBLE);
			dateLabel.setText(date);
		}
	}
}
