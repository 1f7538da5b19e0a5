/*
 * Helpers around the AnimeSource enum: look up a source by its exact name, give fixed lists of
 * sources, and pick the home screen for the current source. getHomeFragment and
 * getIndexCurrentSourceAnime both read the current source from SourcePreferences, so their results
 * follow whatever value is stored there.
 */
package xyz.bralenix.animetv.model;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import unnamed.Anime47HomeFragment;
import unnamed.AnimeHayHomeFragment;
import unnamed.AnimeTvnHomeFragment;
import unnamed.MyAnimeListHomeFragment;
import unnamed.SourcePreferences;
import unnamed.VuigheHomeFragment;

public final class AnimeSourceKt {
    public static final AnimeSource getAnimeSource(String nameSource) {
        Intrinsics.checkNotNullParameter(nameSource, "nameSource");
        // valueOf matches the constant name exactly and case-sensitively, and throws
        // IllegalArgumentException for an unknown name.
        return AnimeSource.valueOf(nameSource);
    }

    public static final List<AnimeSource> getAnimeSourceHaveUI() {
        return CollectionsKt.listOf(new AnimeSource[]{AnimeSource.ANIMEHAY, AnimeSource.ANIME47, AnimeSource.ANIMETVN, AnimeSource.VUIGHE, AnimeSource.MYANIMELIST});
    }

    public static final List<AnimeSource> getDefaultSourceSearch() {
        // A new ArrayList is built on each call, so a caller that changes the list does not affect
        // later calls.
        ArrayList list = new ArrayList();
        list.add(AnimeSource.ANIMEHAY);
        list.add(AnimeSource.ANIME47);
        list.add(AnimeSource.VUIGHE);
        return list;
    }

    public static final Fragment getHomeFragment() {
        AnimeSource source = SourcePreferences.getCurrentSource();
        if (source == AnimeSource.ANIMEHAY) {
            return new AnimeHayHomeFragment();
        }
        if (source == AnimeSource.VUIGHE) {
            return new VuigheHomeFragment();
        }
        if (source == AnimeSource.MYANIMELIST) {
            return new MyAnimeListHomeFragment();
        }
        if (source == AnimeSource.ANIMETVN) {
            return new AnimeTvnHomeFragment();
        }
        // ANIME47 gets its own fragment; any other value, including a source with no branch here,
        // falls back to the AnimeHay home screen.
        return source == AnimeSource.ANIME47 ? new Anime47HomeFragment() : new AnimeHayHomeFragment();
    }

    public static final int getIndexCurrentSourceAnime() {
        // The index follows the declaration order of values(), and is -1 when the stored source
        // matches no constant.
        return ArraysKt.indexOf(AnimeSource.values(), SourcePreferences.getCurrentSource());
    }
}
