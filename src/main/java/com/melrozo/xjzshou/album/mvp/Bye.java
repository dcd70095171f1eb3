/*
 * Declares one callback, bye, with no arguments and no result.
 */
package com.melrozo.xjzshou.album.mvp;

/**
 * Something that can be closed on request.
 */
public interface Bye {

    void bye();
}
