/*
 * Touch callback for an item; returning true consumes the event.
 */
package com.melrozo.xjzshou.album.impl;

import android.view.MotionEvent;
import android.view.View;

public interface OnItemTouchListener {

    boolean OnItemTouch(View view, MotionEvent event,int position);
}
