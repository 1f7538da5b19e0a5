/*
 * Captures the generic type List<? extends Anime> so Gson can deserialize anime lists.
 */
package xyz.bralenix.animetv.view.fragment.animehay;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import xyz.bralenix.animetv.model.Anime;

public final class AnimeListType extends TypeToken<List<? extends Anime>> {
}
