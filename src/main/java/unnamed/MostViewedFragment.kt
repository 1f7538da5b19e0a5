package unnamed

class MostViewedFragment : BaseListFragment() {

    override fun getListUrl(): String {
        // Relative page path resolved against the site's base URL.
        return "${Site.baseUrl}/danh-sach/xem-nhieu-trong-ngay.html"
    }
}
