/*
 * Long-click callback for an item, receiving the view and its position.
 */
package com.melrozo.xjzshou.album.impl;

import android.view.View;

public interface OnLongClickListener {

    boolean onLongClick(View view, int position);
}
