/*
 * Callback reporting a click on an item view with its position.
 */
package com.melrozo.xjzshou.album.impl;

import android.view.View;

public interface OnItemClickListener {

    void onItemClick(View view,int position);
}
