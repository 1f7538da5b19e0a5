package com.roughike.bottombar;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.annotation.XmlRes;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the BottomBar library (com.roughike.bottombar), written for this project: a row of
 * tabs read from an xml resource of the form
 * {@code <tabs><tab id="@+id/.." icon="@drawable/.." title="@string/.."/></tabs>}; one tab is
 * selected at a time and the select listener hears each newly selected tab id (and the current
 * one when it is set).
 */
public class BottomBar extends LinearLayout {
    private final List<BottomBarTab> tabs = new ArrayList<>();
    private final ShySettings shySettings = new ShySettings(this);
    private OnTabSelectListener onTabSelectListener;
    /**
     * This position is not saved with the view's state here, so a recreated bar starts on its
     * first tab; BottomBar saves and restores it.
     */
    private int currentTabPosition;

    public BottomBar(Context context) {
        this(context, null);
    }

    public BottomBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** Replaces the tabs with those of the xml resource and selects the first one. */
    public void setItems(@XmlRes int xmlRes) {
        removeAllViews();
        tabs.clear();
        currentTabPosition = 0;
        XmlResourceParser parser = getResources().getXml(xmlRes);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "tab".equals(parser.getName())) {
                    addTab(parser);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the tabs xml", e);
        } finally {
            parser.close();
        }
        if (!tabs.isEmpty()) {
            tabs.get(0).setSelectedState(true);
        }
    }

    /**
     * Only id, icon and title are read here; BottomBar also honours per-tab attributes such as
     * activeColor, inActiveColor and barColorWhenSelected.
     */
    private void addTab(XmlResourceParser parser) {
        int id = parser.getAttributeResourceValue(null, "id", NO_ID);
        int icon = parser.getAttributeResourceValue(null, "icon", 0);
        int titleRes = parser.getAttributeResourceValue(null, "title", 0);
        CharSequence title = titleRes != 0 ? getResources().getText(titleRes) : parser.getAttributeValue(null, "title");
        BottomBarTab tab = new BottomBarTab(getContext(), id, icon, title, tabs.size());
        tab.setOnClickListener(v -> selectTabAtPosition(((BottomBarTab) v).indexInBar));
        tabs.add(tab);
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        onTabSelectListener = listener;
        if (listener != null && !tabs.isEmpty()) {
            listener.onTabSelected(getCurrentTabId());
        }
    }

    public void selectTabAtPosition(int position) {
        if (position < 0 || position >= tabs.size()) {
            throw new IndexOutOfBoundsException("Can't select tab at position " + position
                    + ". This BottomBar has no items at that position.");
        }
        // Reselecting the current tab does nothing here; BottomBar also tells an
        // OnTabReselectListener.
        if (position == currentTabPosition) {
            return;
        }
        tabs.get(currentTabPosition).setSelectedState(false);
        tabs.get(position).setSelectedState(true);
        currentTabPosition = position;
        if (onTabSelectListener != null) {
            onTabSelectListener.onTabSelected(getCurrentTabId());
        }
    }

    public void selectTabWithId(@IdRes int tabId) {
        selectTabAtPosition(getTabWithId(tabId).indexInBar);
    }

    public BottomBarTab getTabWithId(@IdRes int tabId) {
        for (BottomBarTab tab : tabs) {
            if (tab.getId() == tabId) {
                return tab;
            }
        }
        throw new IllegalArgumentException("No tab with id " + tabId);
    }

    @IdRes
    public int getCurrentTabId() {
        return tabs.get(currentTabPosition).getId();
    }

    public ShySettings getShySettings() {
        return shySettings;
    }
}
