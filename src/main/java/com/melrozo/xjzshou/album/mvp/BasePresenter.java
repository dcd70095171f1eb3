package com.melrozo.xjzshou.album.mvp;

import android.arch.lifecycle.LifecycleOwner;

/**
 * <p>Base presenter interface.</p>
 */
public interface BasePresenter extends LifecycleOwner, Bye {
}
