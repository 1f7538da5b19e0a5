/*
 * List fragment whose only customization is the page URL, built under Site.baseUrl.
 */
package unnamed

import okhttp3.ResponseBody
import xyz.bralenix.animetv.model.Anime

class MostViewedFragment : BaseListFragment<Anime, ResponseBody>() {

    override fun getListUrl(): String {
        return "${Site.baseUrl}/danh-sach/xem-nhieu-trong-ngay.html"
    }
}
