package com.roughike.bottombar;

/**
 * Stand-in for BottomBar's shy settings, written for this project: hides the bar by sliding it
 * down by its height and shows it again.
 */
public class ShySettings {
    private final BottomBar bottomBar;

    ShySettings(BottomBar bottomBar) {
        this.bottomBar = bottomBar;
    }

    public void showBar() {
        bottomBar.animate().translationY(0f).start();
    }

    public void hideBar() {
        bottomBar.animate().translationY(bottomBar.getHeight()).start();
    }
}
