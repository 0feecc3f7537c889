package com.dalrofen.sanalistihdam;

/**
 * What VideoFrameLayout.Register takes.
 */
public interface IVideoFrameListener {
}
