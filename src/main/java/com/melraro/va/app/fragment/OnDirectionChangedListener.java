package com.melraro.va.app.fragment;

/**
 * Told the direction (PTZCtrlPaneFragment.MyFramelayout.UP, DOWN, LEFT or RIGHT) that the PTZ pad
 * is pushed to.
 */
public interface OnDirectionChangedListener {
    /**
     * dir is one of the pad's byte constants, not an index.
     */
    boolean onDirectionChanged(byte dir);
}
