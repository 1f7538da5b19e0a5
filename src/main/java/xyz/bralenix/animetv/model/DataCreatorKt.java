/*
 * Builds a fixed palette of six background/text colour pairs as ColorCategory objects and hands
 * out one at random; colours are parsed from hex strings with Android's Color.parseColor.
 */
package xyz.bralenix.animetv.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import kotlin.jvm.internal.Intrinsics;

public final class DataCreatorKt {
    public static final List<ColorCategory> createListColorCategory() {
        // The list is rebuilt on every call, including each call from randomCatColor.
        ArrayList list = new ArrayList();
        // Second value is the text colour: black for light backgrounds, white for dark ones.
        list.add(new ColorCategory(getColorFromString("#fcd230"), Color.BLACK));
        list.add(new ColorCategory(getColorFromString("#27e5fd"), Color.BLACK));
        list.add(new ColorCategory(getColorFromString("#4768fd"), Color.WHITE));
        list.add(new ColorCategory(getColorFromString("#202124"), Color.WHITE));
        list.add(new ColorCategory(getColorFromString("#e6e6e6"), Color.BLACK));
        list.add(new ColorCategory(getColorFromString("#31e7b6"), Color.BLACK));
        return list;
    }

    public static final int getColorFromString(String colorCode) {
        Intrinsics.checkNotNullParameter(colorCode, "colorCode");
        // parseColor throws IllegalArgumentException for a string it cannot parse, such as one
        // without the leading '#'.
        return Color.parseColor(colorCode);
    }

    public static final ColorCategory randomCatColor() {
        List<ColorCategory> list = createListColorCategory();
        // With six entries, nextInt(6) yields 0 to 5, so every pair can be picked and the list is
        // never empty.
        return list.get(new Random().nextInt(list.size()));
    }
}
