/*
 * Adds nothing to its parent: the constructor passes the context and list straight through, so
 * every row behaves exactly as in ListViewAdapterWithViewHolder.
 */
package com.melrozo.xjzshou.adapter;

import android.content.Context;

import com.valterix.bean.ExampleBean;

import java.util.ArrayList;

/**
 * The course list adapter: the same adapter as ListViewAdapterWithViewHolder, under the name the
 * course lists use.
 */
public class ListViewAdapterWithViewHolder_course extends ListViewAdapterWithViewHolder {

    public ListViewAdapterWithViewHolder_course(Context context, ArrayList<ExampleBean> mDatas) {
        super(context, mDatas);
    }
}
