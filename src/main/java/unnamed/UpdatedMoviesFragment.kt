/*
 * Gives BaseListFragment the updated-movies listing path under AnimeHayClient.baseUrl;
 * onDestroyView adds no behaviour of its own.
 */
package unnamed

import okhttp3.ResponseBody
import xyz.bralenix.animetv.model.Anime

class UpdatedMoviesFragment : BaseListFragment<Anime, ResponseBody>() {
    override fun getListUrl(): String {
        return AnimeHayClient.baseUrl + "/phim-moi-cap-nhap"
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
