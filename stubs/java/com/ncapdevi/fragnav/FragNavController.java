package com.ncapdevi.fragnav;

import android.os.Bundle;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for FragNav's controller, written for this project: one root fragment per tab in a
 * container; switchTab shows the chosen root and hides the shown one. The first root is shown
 * on a fresh start; after a restore the fragment manager's own roots (found by tag) are kept.
 */
public class FragNavController {
    private static final String TAG_PREFIX = "fragnav_root_";

    private final FragmentManager fragmentManager;
    private final int containerId;
    /**
     * Each tab holds only its root here; FragNav keeps a stack per tab that pushFragment and
     * popFragment grow and shrink.
     */
    private final List<Fragment> roots;
    private final boolean[] added;
    private int currentIndex = -1;

    private FragNavController(Builder builder) {
        fragmentManager = builder.fragmentManager;
        containerId = builder.containerId;
        roots = new ArrayList<>(builder.rootFragments);
        added = new boolean[roots.size()];
        if (builder.savedInstanceState != null) {
            for (int i = 0; i < roots.size(); i++) {
                Fragment restored = fragmentManager.findFragmentByTag(TAG_PREFIX + i);
                if (restored != null) {
                    roots.set(i, restored);
                    added[i] = true;
                    if (!restored.isHidden()) {
                        currentIndex = i;
                    }
                }
            }
        }
        if (currentIndex < 0 && !roots.isEmpty()) {
            switchTab(0, null);
        }
    }

    /** Shows the root fragment at index, or does nothing if it is already shown. */
    public void switchTab(int index, @Nullable FragNavTransactionOptions options) {
        if (index < 0 || index >= roots.size()) {
            throw new IndexOutOfBoundsException("Can't switch to a tab that hasn't been initialized: " + index);
        }
        if (index == currentIndex) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (options != null) {
            transaction.setCustomAnimations(options.enterAnimation, options.exitAnimation);
        }
        if (currentIndex >= 0) {
            // Hiding keeps the previous root's view alive; FragNav's default strategy detaches it
            // instead, so its view is destroyed until that tab is shown again.
            transaction.hide(roots.get(currentIndex));
        }
        Fragment fragment = roots.get(index);
        if (added[index]) {
            transaction.show(fragment);
        } else {
            transaction.add(containerId, fragment, TAG_PREFIX + index);
            added[index] = true;
        }
        transaction.commit();
        currentIndex = index;
    }

    @Nullable
    public Fragment getCurrentFrag() {
        return currentIndex < 0 ? null : roots.get(currentIndex);
    }

    public static final class Builder {
        private final Bundle savedInstanceState;
        private final FragmentManager fragmentManager;
        private final int containerId;
        private List<Fragment> rootFragments = new ArrayList<>();

        public Builder(@Nullable Bundle savedInstanceState, FragmentManager fragmentManager, @IdRes int containerId) {
            this.savedInstanceState = savedInstanceState;
            this.fragmentManager = fragmentManager;
            this.containerId = containerId;
        }

        public Builder rootFragments(List<Fragment> rootFragments) {
            this.rootFragments = rootFragments;
            return this;
        }

        public FragNavController build() {
            return new FragNavController(this);
        }
    }
}
