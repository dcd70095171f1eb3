/*
 * Callback for a check control click, passing the control and item position.
 */
package com.melrozo.xjzshou.album.impl;

import android.widget.CompoundButton;

public interface OnCheckedClickListener {

    //传入选择指示器，用于获取选中状态
    void onCheckedClick(CompoundButton compoundButton, int position);
}
