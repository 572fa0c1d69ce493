package com.melraro.va.app.fragment;

/**
 * Told when the finger leaves the PTZ pad.
 */
public interface OnTouchEndListener {
    /**
     * Pairs with onDirectionChanged: a push is reported there, its end here.
     */
    boolean onTouchEnd();
}
