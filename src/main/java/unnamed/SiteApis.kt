package unnamed

import java.lang.reflect.Type
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * The retrofit service of one scraped site: its requests carry the site's referer, origin,
 * cookies and user agent (BaseUrlInterceptor, UserAgentInterceptor); bodies are read as
 * ResponseBody, JSONObject or JSONArray.
 */
fun <T> createSiteApi(baseUrl: String, service: Class<T>): T {
    val client = HttpClients.newBuilder()
        .addInterceptor(BaseUrlInterceptor(baseUrl))
        .addInterceptor(UserAgentInterceptor(baseUrl))
        .build()
    return Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(OrgJsonConverterFactory)
        .client(client)
        .build()
        .create(service)
}

/** Reads org.json objects and arrays from response bodies and writes JSONObject request bodies. */
object OrgJsonConverterFactory : Converter.Factory() {
    private val JSON = "application/json; charset=UTF-8".toMediaType()

    override fun responseBodyConverter(
        type: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *>? = when (type) {
        JSONObject::class.java -> Converter<ResponseBody, JSONObject> { JSONObject(it.string()) }
        JSONArray::class.java -> Converter<ResponseBody, JSONArray> { JSONArray(it.string()) }
        else -> null
    }

    override fun requestBodyConverter(
        type: Type,
        parameterAnnotations: Array<out Annotation>,
        methodAnnotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<*, RequestBody>? =
        if (type == JSONObject::class.java) Converter<JSONObject, RequestBody> { it.toString().toRequestBody(JSON) }
        else null
}
