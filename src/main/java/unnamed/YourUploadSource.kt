/*
 * Fetches a single direct video link from one upload host's page and delivers it to a Callback on
 * the main thread. getApi lazily builds one Retrofit Api, kept in the companion, with base URL,
 * user agent and logging interceptors. fetchLinks runs fetchLinkPlay on the IO scheduler. That
 * method scrapes the page, attaches the host's cookie and the page as referer, emits at most one
 * LinkPlay and then completes.
 */
package unnamed

import io.reactivex.ObservableEmitter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.logging.HttpLoggingInterceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Url
import xyz.bralenix.animetv.model.LinkPlay

class YourUploadSource {
  interface Api {
    @GET
    fun getPage(@Url url: String): Call<ResponseBody>
  }

  /**
   * Builds the client on the first call and caches it in the companion's api field; later calls
   * return that cached Api.
   */
  @Synchronized
  fun getApi(): Api {
    if (api == null) {
      val httpBuilder = OkHttpClient.Builder()
      "http://www.yourupload.com".also {
        httpBuilder.addInterceptor(BaseUrlInterceptor(it))
        httpBuilder.addInterceptor(UserAgentInterceptor(it))
      }

      val interceptor = HttpLoggingInterceptor()
      // The logging interceptor is installed but set to NONE, so nothing is logged until the level
      // is raised.
      interceptor.level = HttpLoggingInterceptor.Level.NONE
      httpBuilder.addInterceptor(interceptor)

      "http://www.yourupload.com".let { baseUrl ->
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .client(httpBuilder.build())
            .build()
            .run {
              api = create(Api::class.java)
            }
      }
    }
    return api!!
  }

  fun fetchLinks(link: String, label: String, quality: Int, callback: Callback) {
    Observable.create<List<LinkPlay>> { emitter ->
      fetchLinkPlay(link, label, quality, emitter)
    }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ list ->
          deliverLinks(callback, list)
        }, { e ->
          logError(e)
        })
  }

  companion object {
    private var api: Api? = null

    val instance: YourUploadSource = YourUploadSource()

    private fun fetchLinkPlay(link: String, label: String, quality: Int, emitter: ObservableEmitter<List<LinkPlay>>) {
      try {
        instance.getApi().getPage(link).execute()
            .body()!!.string().let { stringResponse ->
          stringResponse.findMatch("(?<=file: ')(https?[^']+)").let {
            if (it.length > 0) {
              CookieUtils.getCookie("http://www.yourupload.com").let { cookie ->
                LinkPlay(link = it, label = label, quality = quality, cookie = cookie, referer = link).let {
                  emitter.onNext(listOf(it))
                }
              }
            }
          }
        }
      } catch (e: Exception) {
        Logger.logError(e)
      }
      // onComplete runs even after a caught failure, so the stream ends without items instead of
      // with an error, and the callback is not invoked.
      emitter.onComplete()
    }

    private fun deliverLinks(callback: Callback, list: List<LinkPlay>) {
      callback.onLinksLoaded(list)
    }

    private fun logError(e: Throwable) {
      Logger.logError(Exception(e))
    }
  }
}
