package com.misalia.instagrab.Helper;

/**
 * What a list adapter does when SimpleItemTouchHelperCallback sees a row dragged or swiped.
 */
public interface ItemTouchHelperAdapter {
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
