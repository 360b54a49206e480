/*
 * Stand-in for kale CommonAdapter's AdapterItem: one item view of a CommonRcvAdapter.
 */
package kale.adapter.item;

import android.view.View;

public interface AdapterItem<T> {

    /** Layout inflated once for this item. */
    int getLayoutResId();

    /** Looks up the child views of the inflated root; called once. */
    void bindViews(View root);

    /** Sets up the views (listeners and the like); called once, after bindViews. */
    void setViews();

    /** Shows the data of one position; called on every bind. */
    void handleData(T t, int position);
}
