/*
 * Single-method predicate over one attribute value of type T.
 */
package com.melrozo.xjzshou.album;

/**
 * Decides whether a file with the given attribute (size, mime type, duration) is left out.
 */
public interface Filter<T> {

    boolean filter(T attributes);
}
