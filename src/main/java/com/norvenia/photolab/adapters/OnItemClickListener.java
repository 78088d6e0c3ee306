package com.norvenia.photolab.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Click on a list item: the holder that was clicked and the view that received the click.
 */
public interface OnItemClickListener {
    void onItemClick(RecyclerView.ViewHolder holder, View view);
}
