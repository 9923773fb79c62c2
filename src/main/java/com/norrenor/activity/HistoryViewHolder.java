/*
 * Holds the three TextViews of one history row, so HistoryAdapter can refill a recycled row
 * without looking them up again.
 */
package com.norrenor.activity;

import android.widget.TextView;

class HistoryViewHolder{

	final HistoryAdapter adapter;
	TextView nameView;
	TextView timeView;
	TextView contentView;

	HistoryViewHolder(HistoryAdapter adapter){
		this.adapter=adapter;
	}
}
