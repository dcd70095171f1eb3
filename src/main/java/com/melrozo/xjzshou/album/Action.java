/*
 * One-method callback type; T is whatever the album operation hands back.
 */
package com.melrozo.xjzshou.album;

/**
 * Receives the result of an album operation.
 */
public interface Action<T> {

    void onAction(T result);
}
