package com.roughike.bottombar;

import androidx.annotation.IdRes;

/**
 * Stand-in for BottomBar's tab selection callback, written for this project.
 */
public interface OnTabSelectListener {
    void onTabSelected(@IdRes int tabId);
}
