package xyz.bralenix.animetv.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import kotlin.jvm.internal.Intrinsics;

public final class DataCreatorKt {
    public static final List<ColorCategory> createListColorCategory() {
        ArrayList list = new ArrayList();
        // Second value is the text colour: -16777216 is opaque black for light backgrounds, -1
        // opaque white for dark ones.
        list.add(new ColorCategory(getColorFromString("#fcd230"), -16777216));
        list.add(new ColorCategory(getColorFromString("#27e5fd"), -16777216));
        list.add(new ColorCategory(getColorFromString("#4768fd"), -1));
        list.add(new ColorCategory(getColorFromString("#202124"), -1));
        list.add(new ColorCategory(getColorFromString("#e6e6e6"), -16777216));
        list.add(new ColorCategory(getColorFromString("#31e7b6"), -16777216));
        return list;
    }

    public static final int getColorFromString(String colorCode) {
        Intrinsics.checkNotNullParameter(colorCode, "colorCode");
        // Throws IllegalArgumentException on a code Color cannot parse.
        return Color.parseColor(colorCode);
    }

    public static final ColorCategory randomCatColor() {
        List<ColorCategory> list = createListColorCategory();
        // nextInt(size) gives 0 to size-1; the list always has six entries.
        return list.get(new Random().nextInt(list.size()));
    }
}
