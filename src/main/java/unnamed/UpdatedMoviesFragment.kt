package unnamed

class UpdatedMoviesFragment : BaseFragment() {
    override fun getListUrl(): String {
        // The path is appended to the shared client's base URL.
        return AnimeHayClient.instance.baseUrl + "/phim-moi-cap-nhap"
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
