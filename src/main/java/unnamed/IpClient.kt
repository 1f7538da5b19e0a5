package unnamed

import com.google.gson.JsonObject
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call as ApiCall
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory as JsonConverterFactory
import retrofit2.http.GET as HttpGet

class IpClient {
    companion object {
        val instance = IpClient()

    }

    private var api : Api? = null

    interface Api {


        @HttpGet("/")
        fun fetchIp(
        ): ApiCall<JsonObject>

    }

    @Synchronized
    fun getApi(): Api {
        if (api == null) {
            var httpClient = OkHttpClient.Builder()
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.NONE
            httpClient.addInterceptor(logging)


            var retrofit = Retrofit.Builder().baseUrl("https://api.myip.com").addConverterFactory(
                JsonConverterFactory.create())
                .addCallAdapterFactory(CallAdapterFactories.create())
                .client(httpClient.build())
                .build()
            val service  = retrofit.create(Api::class.java)
            api = service
        }
        return api!!
    }


}
