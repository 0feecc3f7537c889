/*
 * A FrameLayout that watches each touch gesture on its way down to its children, recording where
 * it went down and clearing a click flag once the finger moves more than ten pixels on either
 * axis. It never consumes events itself; every event goes on to the normal FrameLayout dispatch.
 * Register stores a listener for later use.
 */
package com.dalrofen.sanalistihdam;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class VideoFrameLayout extends FrameLayout {
    private IVideoFrameListener mListener;
    /**
     * E.g. down at (100,100) and a move to (105,112): dx is 5 but dy is 12, which is over 10, so
     * the touch no longer counts as a click.
     */
    private final float SCROLL_THRESHOLD = 10;
    private boolean isOnClick;
    private float mDownX, mDownY;

    public VideoFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void Register(IVideoFrameListener listener) {
        this.mListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                mDownX = ev.getX();
                mDownY = ev.getY();
                isOnClick = true;
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // A move beyond the threshold turns the touch into a scroll
                if (isOnClick) {
                    if (Math.abs(mDownX - ev.getX()) > SCROLL_THRESHOLD || Math.abs(mDownY - ev.getY()) > SCROLL_THRESHOLD)
                        isOnClick = false;
                }
                break;
            }
        }

        return super.dispatchTouchEvent(ev);
    }
}
