// Small stand-in for the AlertView library's click listener, written from the project's calls.
package com.bigkoo.alertview;

/**
 * Called with the AlertView and the button position: destructive items from 0, then the other
 * items; -1 for cancel.
 */
public interface OnItemClickListener {
    void onItemClick(Object o, int position);
}
