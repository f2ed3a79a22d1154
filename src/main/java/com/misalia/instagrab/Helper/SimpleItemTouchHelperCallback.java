/*
 * Lets an adapter react to touch gestures on list rows. ItemTouchHelper asks getMovementFlags
 * which gestures a row allows, then calls onMove while a row is dragged over another and onSwiped
 * once a row is swiped off. Both calls pass the rows' adapter positions on to the
 * ItemTouchHelperAdapter given at construction.
 */
package com.misalia.instagrab.Helper;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Hands a row dragged up or down to onItemMove, and a row swiped left or right to onItemDismiss.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {
    /**
     * Receives every move and dismiss; it is set once and never replaced.
     */
    private final ItemTouchHelperAdapter mAdapter;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        this.mAdapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag is allowed vertically and swipe horizontally; START and END follow the layout
        // direction, so in a left-to-right layout START is a left swipe.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // The adapter's answer is passed back: true tells ItemTouchHelper the row has moved to the
        // target's position.
        return mAdapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }
}
