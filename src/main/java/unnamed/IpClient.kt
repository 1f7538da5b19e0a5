/*
 * Keeps one shared Retrofit client for an IP-lookup service whose root endpoint returns a JSON
 * object, built lazily by getApi.
 */
package unnamed

import com.google.gson.JsonObject
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

class IpClient {
    companion object {
        val instance = IpClient()

    }

    private var api : Api? = null

    interface Api {


        @GET("/")
        fun fetchIp(
        ): Call<JsonObject>

    }

    /**
     * Synchronized so concurrent first calls build only one Api; the logging interceptor is set to
     * NONE, so nothing is logged.
     */
    @Synchronized
    fun getApi(): Api {
        if (api == null) {
            var httpClient = OkHttpClient.Builder()
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.NONE
            httpClient.addInterceptor(logging)


            var retrofit = Retrofit.Builder().baseUrl("https://api.myip.com").addConverterFactory(
                GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(httpClient.build())
                .build()
            api = retrofit.create(Api::class.java)
        }
        return api!!
    }


}
