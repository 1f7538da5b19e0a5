/*
 * A list screen whose data is a JSON file bundled in the app's assets rather than a network
 * response. callApi wraps loadAnimeList in an RxJava Observable that reads "animehay.data", parses
 * it with Gson into Anime objects, emits the list once and completes. The other two overrides
 * supply the icon and text for the empty state.
 */
package xyz.bralenix.animetv.view.fragment.animehay;

import com.google.gson.Gson;

import java.io.InputStream;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import unnamed.BaseListFragment;
import unnamed.StreamUtils;

import xyz.bralenix.animetv.R;

public final class CnFragment extends BaseListFragment {
    // Reads the bundled anime list from the assets and emits it, then completes.
    public static final void loadAnimeList(CnFragment fragment, ObservableEmitter<List<Object>> emitter) {
        // Only the emitter is checked; requireContext throws IllegalStateException if the fragment
        // is not attached when the stream runs.
        Intrinsics.checkNotNullParameter(emitter, "it");
        try {
            InputStream stream = fragment.requireContext().getAssets().open("animehay.data");
            Intrinsics.checkNotNullExpressionValue(stream, "open(...)");
            String json = StreamUtils.readText(stream);
            // The TypeToken subclass keeps the full generic type, so Gson builds Anime objects
            // instead of generic maps.
            Object animeList = new Gson().fromJson(json, new AnimeListType().getType());
            emitter.onNext((List) animeList);
        } catch (Exception e) {
            // A missing asset or bad JSON is only logged: nothing is emitted, but onComplete still
            // runs, so subscribers see an empty, completed stream rather than an error.
            e.printStackTrace();
        }
        emitter.onComplete();
    }

    @Override
    public Observable<List<Object>> callApi() {
        // Observable.create is lazy, so the asset is read only when something subscribes.
        Observable<List<Object>> stream = Observable.create(emitter -> loadAnimeList(this, emitter));
        Intrinsics.checkNotNullExpressionValue(stream, "create(...)");
        return stream;
    }

    @Override
    public int getEmptyIcon() {
        return R.drawable.ic_hourglass_empty_black_48dp;
    }

    @Override
    public String getEmptyMessage() {
        String message = requireContext().getString(R.string.no_movie);
        Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
        return message;
    }
}
