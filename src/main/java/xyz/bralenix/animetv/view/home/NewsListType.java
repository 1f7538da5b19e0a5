/*
 * Captures List<? extends News> as a runtime type for Gson deserialization.
 */
package xyz.bralenix.animetv.view.home;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import xyz.bralenix.animetv.model.News;

public final class NewsListType extends TypeToken<List<? extends News>> {
}
